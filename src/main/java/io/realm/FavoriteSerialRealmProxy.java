/*
 * Maps FavoriteSerial objects onto rows of the "class_FavoriteSerial" table, which has five
 * columns: id, key, title, thumbnailImagePath and createdAt. validateTable checks an existing
 * table and returns a FavoriteSerialColumnInfo, and the constructor keeps that object so every
 * getter and setter can reach its column by index through proxyState. initTable builds the table
 * when it is absent. copyOrUpdate either rewrites the row that already has the same id or copies
 * into a new row, and it records the source-to-managed pairing in the caller's cache. equals and
 * hashCode identify a proxy by two strings and a row value read from proxyState, not by field
 * contents.
 */
package io.realm;

import com.talvoro.models.FavoriteSerial;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessors never touch the fields inherited from FavoriteSerial; they go through proxyState. A
 * proxy therefore needs its two c().a(...) calls, as copyOrUpdate makes them, before any getter or
 * setter is used.
 */
public class FavoriteSerialRealmProxy extends FavoriteSerial implements RealmObjectProxy, FavoriteSerialRealmProxyInterface {

    /**
     * Holds one column index per field, each obtained from a(...) with the class name and field
     * name. The same five name/index pairs are also gathered into a map and passed to a(Map) at
     * the end.
     */
    static final class FavoriteSerialColumnInfo extends ColumnInfo {

        public final long idIndex;
        public final long keyIndex;
        public final long titleIndex;
        public final long thumbnailImagePathIndex;
        public final long createdAtIndex;

        FavoriteSerialColumnInfo(String path, Table table) {
            // Sized for the five entries put below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(5);
            this.idIndex = a(path, table, "FavoriteSerial", "id");
            indicesMap.put("id", this.idIndex);

            this.keyIndex = a(path, table, "FavoriteSerial", "key");
            indicesMap.put("key", this.keyIndex);

            this.titleIndex = a(path, table, "FavoriteSerial", "title");
            indicesMap.put("title", this.titleIndex);

            this.thumbnailImagePathIndex = a(path, table, "FavoriteSerial",
                    "thumbnailImagePath");
            indicesMap.put("thumbnailImagePath", this.thumbnailImagePathIndex);

            this.createdAtIndex = a(path, table, "FavoriteSerial", "createdAt");
            indicesMap.put("createdAt", this.createdAtIndex);

            a(indicesMap);
        }
    }

    private final FavoriteSerialColumnInfo columnInfo;
    private final ProxyState<FavoriteSerial> proxyState;
    /**
     * Read-only list of the five field names, in the same order as the columns created by
     * initTable. Because it is wrapped as unmodifiable, code sharing this static list cannot add
     * or remove names.
     */
    private static final List<String> fieldNames;
    static {
        List<String> names = new ArrayList<String>();
        names.add("id");
        names.add("key");
        names.add("title");
        names.add("thumbnailImagePath");
        names.add("createdAt");
        fieldNames = Collections.unmodifiableList(names);
    }

    /**
     * The ColumnInfo argument must really be a FavoriteSerialColumnInfo, or this cast throws
     * ClassCastException.
     */
    FavoriteSerialRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (FavoriteSerialColumnInfo)columnInfo;
        this.proxyState = new ProxyState<FavoriteSerial>(FavoriteSerial.class, this);
    }

    @Override
    @SuppressWarnings("cast")
    public int realmGet$id() {
        // Every accessor in this class makes this proxyState.a().f() call before it reads or
        // writes a column.
        this.proxyState.a().f();
        return (int) this.proxyState.b().c(this.columnInfo.idIndex);
    }

    @Override
    public void realmSet$id(int value) {
        this.proxyState.a().f();
        this.proxyState.b().a(this.columnInfo.idIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$key() {
        this.proxyState.a().f();
        return (java.lang.String) this.proxyState.b().h(this.columnInfo.keyIndex);
    }

    /**
     * A null value takes the separate m() call and returns early, so the string overload of a(...)
     * is only ever passed non-null values. The title and thumbnailImagePath setters below follow
     * the same pattern.
     */
    @Override
    public void realmSet$key(String value) {
        this.proxyState.a().f();
        if (value == null) {
            this.proxyState.b().m(this.columnInfo.keyIndex);
            return;
        }
        this.proxyState.b().a(this.columnInfo.keyIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$title() {
        this.proxyState.a().f();
        return (java.lang.String) this.proxyState.b().h(this.columnInfo.titleIndex);
    }

    @Override
    public void realmSet$title(String value) {
        this.proxyState.a().f();
        if (value == null) {
            this.proxyState.b().m(this.columnInfo.titleIndex);
            return;
        }
        this.proxyState.b().a(this.columnInfo.titleIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$thumbnailImagePath() {
        this.proxyState.a().f();
        return (java.lang.String) this.proxyState.b().h(this.columnInfo.thumbnailImagePathIndex);
    }

    @Override
    public void realmSet$thumbnailImagePath(String value) {
        this.proxyState.a().f();
        if (value == null) {
            this.proxyState.b().m(this.columnInfo.thumbnailImagePathIndex);
            return;
        }
        this.proxyState.b().a(this.columnInfo.thumbnailImagePathIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public Date realmGet$createdAt() {
        this.proxyState.a().f();
        // The l() test comes first, so g() is only reached when l() is false, and the getter
        // returns null otherwise.
        if (this.proxyState.b().l(this.columnInfo.createdAtIndex)) {
            return null;
        }
        return (java.util.Date) this.proxyState.b().g(this.columnInfo.createdAtIndex);
    }

    @Override
    public void realmSet$createdAt(Date value) {
        this.proxyState.a().f();
        // Like the string setters, a null Date goes to m() and never reaches the Date overload of
        // a(...).
        if (value == null) {
            this.proxyState.b().m(this.columnInfo.createdAtIndex);
            return;
        }
        this.proxyState.b().a(this.columnInfo.createdAtIndex, value);
    }

    /**
     * Creates the table with its five columns when absent; only id is non-nullable. An existing
     * table is returned as is, and its schema is checked only by validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        // The same b("class_FavoriteSerial") call is used on both branches. Only the new-table
        // branch adds columns.
        if (!transaction.a("class_FavoriteSerial")) {
            table = transaction.b("class_FavoriteSerial");
            table.a(RealmFieldType.INTEGER, "id", false);
            table.a(RealmFieldType.STRING, "key", true);
            table.a(RealmFieldType.STRING, "title", true);
            table.a(RealmFieldType.STRING, "thumbnailImagePath", true);
            table.a(RealmFieldType.DATE, "createdAt", true);
            // Only "id" is passed to k(...) and b(String), and only after all five columns exist.
            // The id checks in validateTable test the same column.
            table.k(table.a("id"));
            table.b("id");
        } else {
            table = transaction.b("class_FavoriteSerial");
        }
        return table;
    }

    /**
     * The checks run in a fixed order and the first failure throws, so a file with several
     * problems reports only the first one. The count is checked before any name. For example, a
     * table holding the five expected fields plus one extra column fails with "expected 5 but was
     * 6".
     */
    public static FavoriteSerialColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_FavoriteSerial")) {
            throw new RealmMigrationNeededException(transaction.f(), "The FavoriteSerial class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_FavoriteSerial");
        if (table.b() != 5) {
            throw new RealmMigrationNeededException(transaction.f(), "Field count does not match - expected 5 but was " + table.b());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Reads positions 0 to 4 by name and type. Only the count check above guarantees that all
        // of them exist. Keying the map by name makes the later checks independent of column
        // order.
        for (long i = 0; i < 5; i++) {
          columnTypes.put(table.c(i), table.d(i));
        }

        // Built here because the nullability and id checks below need its indexes.
        final FavoriteSerialColumnInfo columnInfo = new FavoriteSerialColumnInfo(transaction.f(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'int' for field 'id' in existing Realm file.");
        }
        // This test throws IllegalStateException rather than RealmMigrationNeededException, so
        // callers catching only the migration exception will not catch it.
        if (table.b(columnInfo.idIndex) && table.o(columnInfo.idIndex) != -1) {
            throw new IllegalStateException("Cannot migrate an object with null value in field 'id'. Either maintain the same type for primary key field 'id', or remove the object with null value before migration.");
        }
        // Both id checks compare against the position returned by a("id"): first with the value
        // from d(), then through m(...).
        if (table.d() != table.a("id")) {
            throw new RealmMigrationNeededException(transaction.f(), "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.m(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.f(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        // Each of the four remaining fields is checked the same way: it must be present, it must
        // have the expected type, and b(index) must be true. Otherwise a
        // RealmMigrationNeededException names that field.
        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'key' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("key") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'String' for field 'key' in existing Realm file.");
        }
        if (!table.b(columnInfo.keyIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'key' is required. Either set @Required to field 'key' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("title")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'title' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("title") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'String' for field 'title' in existing Realm file.");
        }
        if (!table.b(columnInfo.titleIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'title' is required. Either set @Required to field 'title' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("thumbnailImagePath")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'thumbnailImagePath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("thumbnailImagePath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'String' for field 'thumbnailImagePath' in existing Realm file.");
        }
        if (!table.b(columnInfo.thumbnailImagePathIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'thumbnailImagePath' is required. Either set @Required to field 'thumbnailImagePath' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("createdAt")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'createdAt' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdAt") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'Date' for field 'createdAt' in existing Realm file.");
        }
        if (!table.b(columnInfo.createdAtIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'createdAt' is required. Either set @Required to field 'createdAt' or migrate using RealmObjectSchema.setNullable().");
        }
        // This is the object the constructor casts, so its indexes are the ones every accessor
        // uses.
        return columnInfo;
    }

    /**
     * Must match the name used in initTable and validateTable.
     */
    public static String getTableName() {
        return "class_FavoriteSerial";
    }

    /**
     * A proxy whose attached instance has a different c than realm.c is rejected. One attached to
     * an instance whose g() equals realm.g() is returned unchanged, with no copy and no cache
     * entry. With update true, the row is looked up by id. A result of -1 means no row matched, so
     * for example update=true with id 7 absent still ends in copy and inserts a new row.
     */
    public static FavoriteSerial copyOrUpdate(Realm realm, FavoriteSerial object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).c().a() != null && ((RealmObjectProxy)object).c().a().c != realm.c) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).c().a() != null && ((RealmObjectProxy)object).c().a().g().equals(realm.g())) {
            return object;
        }
        // Kept separate from update because a failed lookup clears canUpdate, while copy still
        // receives the caller's original update flag.
        boolean canUpdate = update;
        FavoriteSerialRealmProxy realmObject = null;
        if (canUpdate) {
            Table table = realm.c(FavoriteSerial.class);
            long rowIndex = table.c(table.d(), ((FavoriteSerialRealmProxyInterface) object).realmGet$id());
            if (rowIndex == -1) {
                canUpdate = false;
            } else {
                realmObject = new FavoriteSerialRealmProxy(realm.f.a(FavoriteSerial.class));
                ((RealmObjectProxy) realmObject).c().a(realm);
                ((RealmObjectProxy) realmObject).c().a(table.i(rowIndex));
                // The pairing is cached before any field is written, so the cache already holds
                // the managed proxy for this source object while update runs.
                cache.put(object, (RealmObjectProxy) realmObject);
            }
        }
        return canUpdate ? update(realm, realmObject, object, cache) : copy(realm, object, update, cache);
    }

    public static FavoriteSerial copy(Realm realm, FavoriteSerial newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // The id is handed to realm.a(...) when the object is created, before any other field is
        // set. The cache entry is then added before the five setters run.
        FavoriteSerial realmObject = realm.a(FavoriteSerial.class, ((FavoriteSerialRealmProxyInterface) newObject).realmGet$id());
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$id(((FavoriteSerialRealmProxyInterface) newObject).realmGet$id());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$key(((FavoriteSerialRealmProxyInterface) newObject).realmGet$key());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$title(((FavoriteSerialRealmProxyInterface) newObject).realmGet$title());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$thumbnailImagePath(((FavoriteSerialRealmProxyInterface) newObject).realmGet$thumbnailImagePath());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$createdAt(((FavoriteSerialRealmProxyInterface) newObject).realmGet$createdAt());
        return realmObject;
    }

    /**
     * The id is not written because the row was matched on that same id. The other four fields are
     * overwritten unconditionally, so a null in newObject reaches each setter's null branch. The
     * cache parameter is not read here.
     */
    static FavoriteSerial update(Realm realm, FavoriteSerial realmObject, FavoriteSerial newObject, Map<RealmModel, RealmObjectProxy> cache) {
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$key(((FavoriteSerialRealmProxyInterface) newObject).realmGet$key());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$title(((FavoriteSerialRealmProxyInterface) newObject).realmGet$title());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$thumbnailImagePath(((FavoriteSerialRealmProxyInterface) newObject).realmGet$thumbnailImagePath());
        ((FavoriteSerialRealmProxyInterface) realmObject).realmSet$createdAt(((FavoriteSerialRealmProxyInterface) newObject).realmGet$createdAt());
        return realmObject;
    }

    @Override
    public String toString() {
        // An object that fails RealmObject.isValid returns a fixed text without reading any
        // column.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("FavoriteSerial = [");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{key:");
        // Null strings are printed as the literal "null". For example, id 3, key "a" and all other
        // fields null produce "FavoriteSerial =
        // [{id:3},{key:a},{title:null},{thumbnailImagePath:null},{createdAt:null}]".
        stringBuilder.append(realmGet$key() != null ? realmGet$key() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(realmGet$title() != null ? realmGet$title() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thumbnailImagePath:");
        stringBuilder.append(realmGet$thumbnailImagePath() != null ? realmGet$thumbnailImagePath() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdAt:");
        // The (Object) cast gives both branches the type Object, so append(Object) is chosen and
        // the Date's own toString is printed.
        stringBuilder.append(realmGet$createdAt() != null ? (Object) realmGet$createdAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState c() {
        return proxyState;
    }

    /**
     * Combines the same three values that equals compares, so equal proxies get equal hashes. The
     * long row value is folded by XOR-ing its high and low halves. For example, with both strings
     * null and row 5, the result is 17·31·31 + 5 = 16342.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.a().g();
        String tableName = proxyState.b().b().j();
        long currentRow = proxyState.b().c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (currentRow ^ (currentRow >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() must match exactly, so a plain FavoriteSerial or a subclass never equals a
        // proxy even if its field values are the same.
        if (o == null || getClass() != o.getClass()) return false;

        FavoriteSerialRealmProxy aFavoriteSerial = (FavoriteSerialRealmProxy)o;

        String path = proxyState.a().g();
        String otherPath = aFavoriteSerial.proxyState.a().g();
        // Each string is compared null-safely: two nulls count as equal, and one null against a
        // non-null does not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        String tableName = proxyState.b().b().j();
        String otherTableName = aFavoriteSerial.proxyState.b().b().j();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;
        if (proxyState.b().c() != aFavoriteSerial.proxyState.b().c()) return false;

        return true;
    }

}
