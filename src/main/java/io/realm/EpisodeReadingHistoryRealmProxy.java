/*
 * Binds EpisodeReadingHistory objects to a Realm table named class_EpisodeReadingHistory with six
 * columns: id, key, episodeNumber, shortTitle, title and createdAt. initTable creates that table
 * when it is absent, and validateTable checks an existing table column by column. validateTable
 * returns the column indices that every proxy accessor then uses. Each accessor reaches the stored
 * value through proxyState, which is shared by all six getter/setter pairs. copyOrUpdate and copy
 * move an object's six values into this Realm through the interface accessors. equals and hashCode
 * identify a proxy by Realm name, table name and the long from proxyState.b().c(), not by field
 * values.
 */
package io.realm;

import com.talvoro.models.EpisodeReadingHistory;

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

public class EpisodeReadingHistoryRealmProxy extends EpisodeReadingHistory implements RealmObjectProxy, EpisodeReadingHistoryRealmProxyInterface {

    /**
     * Holds one index per field, looked up once by name when the table is validated.
     */
    static final class EpisodeReadingHistoryColumnInfo extends ColumnInfo {

        /**
         * Each index is the long that a(...) returns for its field; the accessors pass it to
         * proxyState.b().
         */
        public final long idIndex;
        public final long keyIndex;
        public final long episodeNumberIndex;
        public final long shortTitleIndex;
        public final long titleIndex;
        public final long createdAtIndex;

        EpisodeReadingHistoryColumnInfo(String path, Table table) {
            // The map gets the same six name-to-index pairs as the fields, in the same order,
            // before it is handed to a(indicesMap).
            final Map<String, Long> indicesMap = new HashMap<String, Long>(6);
            this.idIndex = a(path, table, "EpisodeReadingHistory", "id");
            indicesMap.put("id", this.idIndex);
            this.keyIndex = a(path, table, "EpisodeReadingHistory", "key");
            indicesMap.put("key", this.keyIndex);
            this.episodeNumberIndex = a(path, table, "EpisodeReadingHistory", "episodeNumber");
            indicesMap.put("episodeNumber", this.episodeNumberIndex);
            this.shortTitleIndex = a(path, table, "EpisodeReadingHistory", "shortTitle");
            indicesMap.put("shortTitle", this.shortTitleIndex);
            this.titleIndex = a(path, table, "EpisodeReadingHistory", "title");
            indicesMap.put("title", this.titleIndex);
            this.createdAtIndex = a(path, table, "EpisodeReadingHistory", "createdAt");
            indicesMap.put("createdAt", this.createdAtIndex);

            a(indicesMap);
        }
    }

    /**
     * Lists the six field names in the same order as the column-info constructor and initTable.
     * The list is wrapped as unmodifiable, so any attempt to change it throws.
     */
    private static final List<String> fieldNames;
    static {
        List<String> names = new ArrayList<String>();
        names.add("id");
        names.add("key");
        names.add("episodeNumber");
        names.add("shortTitle");
        names.add("title");
        names.add("createdAt");
        fieldNames = Collections.unmodifiableList(names);
    }

    private final EpisodeReadingHistoryColumnInfo columnInfo;
    private final ProxyState proxyState;

    /**
     * The cast requires an EpisodeReadingHistoryColumnInfo; any other ColumnInfo throws a
     * ClassCastException here.
     */
    EpisodeReadingHistoryRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (EpisodeReadingHistoryColumnInfo) columnInfo;
        this.proxyState = new ProxyState<EpisodeReadingHistory>(EpisodeReadingHistory.class, this);
    }

    @Override
    public int realmGet$id() {
        // Every accessor makes this same call before touching columnInfo. The stored long is then
        // narrowed to int by the cast, so a value outside int range would wrap.
        proxyState.a().f();
        return (int) proxyState.b().c(columnInfo.idIndex);
    }

    @Override
    public void realmSet$id(int value) {
        proxyState.a().f();
        proxyState.b().a(columnInfo.idIndex, value);
    }

    @Override
    public String realmGet$key() {
        proxyState.a().f();
        return proxyState.b().h(columnInfo.keyIndex);
    }

    @Override
    public void realmSet$key(String value) {
        proxyState.a().f();
        // A null key goes to proxyState.b().m instead of the value overload, as in the other
        // String and Date setters. The int setters have no null path.
        if (value == null) {
            proxyState.b().m(columnInfo.keyIndex);
        } else {
            proxyState.b().a(columnInfo.keyIndex, value);
        }
    }

    @Override
    public int realmGet$episodeNumber() {
        proxyState.a().f();
        return (int) proxyState.b().c(columnInfo.episodeNumberIndex);
    }

    @Override
    public void realmSet$episodeNumber(int value) {
        proxyState.a().f();
        proxyState.b().a(columnInfo.episodeNumberIndex, value);
    }

    @Override
    public String realmGet$shortTitle() {
        proxyState.a().f();
        return proxyState.b().h(columnInfo.shortTitleIndex);
    }

    @Override
    public void realmSet$shortTitle(String value) {
        proxyState.a().f();
        if (value == null) {
            proxyState.b().m(columnInfo.shortTitleIndex);
        } else {
            proxyState.b().a(columnInfo.shortTitleIndex, value);
        }
    }

    @Override
    public String realmGet$title() {
        proxyState.a().f();
        return proxyState.b().h(columnInfo.titleIndex);
    }

    @Override
    public void realmSet$title(String value) {
        proxyState.a().f();
        if (value == null) {
            proxyState.b().m(columnInfo.titleIndex);
        } else {
            proxyState.b().a(columnInfo.titleIndex, value);
        }
    }

    @Override
    public Date realmGet$createdAt() {
        proxyState.a().f();
        // Unlike the String getters, which return h()'s result directly, the Date getter asks l()
        // first and returns null when it is true.
        if (proxyState.b().l(columnInfo.createdAtIndex)) {
            return null;
        }
        return proxyState.b().g(columnInfo.createdAtIndex);
    }

    @Override
    public void realmSet$createdAt(Date value) {
        proxyState.a().f();
        if (value == null) {
            proxyState.b().m(columnInfo.createdAtIndex);
        } else {
            proxyState.b().a(columnInfo.createdAtIndex, value);
        }
    }

    /**
     * When transaction.a reports the table absent, this creates it with six columns in fieldNames
     * order. The two int columns get false as the last argument, and the String and Date columns
     * get true. An existing table is returned without its columns being touched.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_EpisodeReadingHistory")) {
            Table table = transaction.b("class_EpisodeReadingHistory");
            table.a(RealmFieldType.INTEGER, "id", false);
            table.a(RealmFieldType.STRING, "key", true);
            table.a(RealmFieldType.INTEGER, "episodeNumber", false);
            table.a(RealmFieldType.STRING, "shortTitle", true);
            table.a(RealmFieldType.STRING, "title", true);
            table.a(RealmFieldType.DATE, "createdAt", true);
            // table.k is applied to id, key and createdAt, the same three fields that
            // validateTable checks with table.m.
            table.k(table.a("id"));
            table.k(table.a("key"));
            table.k(table.a("createdAt"));
            table.b("");
            return table;
        }
        return transaction.b("class_EpisodeReadingHistory");
    }

    /**
     * The checks run in order: table present, exactly six columns, then for each field its
     * presence, its RealmFieldType and table.b on its index. id, key and createdAt also get a
     * table.m check. The first failure throws RealmMigrationNeededException naming the field, and
     * only a table that passes every check yields its column info.
     */
    public static EpisodeReadingHistoryColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_EpisodeReadingHistory")) {
            throw new RealmMigrationNeededException(transaction.f(), "The EpisodeReadingHistory class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_EpisodeReadingHistory");
        // Any count other than 6 fails, so an extra column is rejected as well as a missing one.
        if (table.b() != 6) {
            throw new RealmMigrationNeededException(transaction.f(), "Field count does not match - expected 6 but was " + table.b());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Keys come from table.c(i) and are compared with field names below. Lookups are by name,
        // so the checks do not depend on column order.
        for (long i = 0; i < 6; i++) {
            columnTypes.put(table.c(i), table.d(i));
        }

        // The column info is built before the per-field checks, so its constructor runs even on a
        // table that then fails one of them.
        final EpisodeReadingHistoryColumnInfo columnInfo = new EpisodeReadingHistoryColumnInfo(transaction.f(), table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("id") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'int' for field 'id' in existing Realm file.");
        }
        // For id and episodeNumber a true result throws. For key, shortTitle, title and createdAt
        // a false result throws, matching the true/false split that initTable uses.
        if (table.b(columnInfo.idIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'id' does support null values in the existing Realm file. Use corresponding boxed type for field 'id' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!table.m(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.f(), "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'key' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("key") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'String' for field 'key' in existing Realm file.");
        }
        if (!table.b(columnInfo.keyIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'key' is required. Either set @Required to field 'key' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!table.m(table.a("key"))) {
            throw new RealmMigrationNeededException(transaction.f(), "Index not defined for field 'key' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("episodeNumber")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'episodeNumber' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("episodeNumber") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'int' for field 'episodeNumber' in existing Realm file.");
        }
        if (table.b(columnInfo.episodeNumberIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'episodeNumber' does support null values in the existing Realm file. Use corresponding boxed type for field 'episodeNumber' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("shortTitle")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'shortTitle' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("shortTitle") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'String' for field 'shortTitle' in existing Realm file.");
        }
        if (!table.b(columnInfo.shortTitleIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'shortTitle' is required. Either set @Required to field 'shortTitle' or migrate using RealmObjectSchema.setNullable().");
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
        if (!columnTypes.containsKey("createdAt")) {
            throw new RealmMigrationNeededException(transaction.f(), "Missing field 'createdAt' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("createdAt") != RealmFieldType.DATE) {
            throw new RealmMigrationNeededException(transaction.f(), "Invalid type 'Date' for field 'createdAt' in existing Realm file.");
        }
        if (!table.b(columnInfo.createdAtIndex)) {
            throw new RealmMigrationNeededException(transaction.f(), "Field 'createdAt' is required. Either set @Required to field 'createdAt' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!table.m(table.a("createdAt"))) {
            throw new RealmMigrationNeededException(transaction.f(), "Index not defined for field 'createdAt' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_EpisodeReadingHistory";
    }

    /**
     * A proxy whose Realm's c differs from realm.c is rejected with IllegalArgumentException. A
     * proxy whose Realm's g() equals realm.g() is returned as it is. Everything else, including
     * plain unmanaged objects, goes to copy.
     */
    public static EpisodeReadingHistory copyOrUpdate(Realm realm, EpisodeReadingHistory object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).c().a() != null && ((RealmObjectProxy)object).c().a().c != realm.c) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).c().a() != null && ((RealmObjectProxy)object).c().a().g().equals(realm.g())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * newObject is cast to EpisodeReadingHistoryRealmProxyInterface, so a class that does not
     * implement it throws a ClassCastException.
     */
    public static EpisodeReadingHistory copy(Realm realm, EpisodeReadingHistory newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        EpisodeReadingHistory realmObject = realm.a(EpisodeReadingHistory.class);
        // The source is mapped to its new object in cache before any field is copied. The six
        // values then go through the setters, so a null key, title, shortTitle or createdAt takes
        // each setter's null path.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$id(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$id());
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$key(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$key());
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$episodeNumber(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$episodeNumber());
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$shortTitle(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$shortTitle());
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$title(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$title());
        ((EpisodeReadingHistoryRealmProxyInterface) realmObject).realmSet$createdAt(((EpisodeReadingHistoryRealmProxyInterface) newObject).realmGet$createdAt());
        return realmObject;
    }

    @Override
    public String toString() {
        // A proxy that RealmObject.isValid rejects reads no fields at all. A valid one renders as,
        // for example, EpisodeReadingHistory =
        // [{id:3},{key:k},{episodeNumber:1},{shortTitle:null},{title:t},{createdAt:...}].
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("EpisodeReadingHistory = [");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{key:");
        stringBuilder.append(realmGet$key() != null ? realmGet$key() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{episodeNumber:");
        stringBuilder.append(realmGet$episodeNumber());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shortTitle:");
        stringBuilder.append(realmGet$shortTitle() != null ? realmGet$shortTitle() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(realmGet$title() != null ? realmGet$title() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{createdAt:");
        stringBuilder.append(realmGet$createdAt() != null ? realmGet$createdAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * copyOrUpdate calls this on incoming proxies to reach their Realm for its comparisons.
     */
    @Override
    public ProxyState c() {
        return proxyState;
    }

    /**
     * Uses the same three values that equals compares, so equal proxies hash alike. A null name
     * contributes 0. The result is ((17*31 + realmName hash)*31 + tableName hash)*31 + folded
     * rowIndex.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.a().g();
        String tableName = proxyState.b().b().j();
        long rowIndex = proxyState.b().c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the long's high 32 bits into its low 32 bits. For rowIndex 5 the high half is 0,
        // so this adds 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means a plain EpisodeReadingHistory never equals a proxy, even with
        // identical field values.
        if (o == null || getClass() != o.getClass()) return false;

        EpisodeReadingHistoryRealmProxy aEpisodeReadingHistory = (EpisodeReadingHistoryRealmProxy)o;

        String realmName = proxyState.a().g();
        String otherRealmName = aEpisodeReadingHistory.proxyState.a().g();
        // Two null names count as equal, and one null against one non-null does not.
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = proxyState.b().b().j();
        String otherTableName = aEpisodeReadingHistory.proxyState.b().b().j();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Field values are never compared; two proxies match only on Realm name, table name and
        // this long.
        if (proxyState.b().c() != aEpisodeReadingHistory.proxyState.b().c()) return false;

        return true;
    }

}
