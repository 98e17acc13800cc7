// Stand-in for Realm (not served here; its native code would not load on a JVM): an in-process store
// whose tables the checked-in proxies create, check, read and write, saved to a file on each commit.
package io.realm;

import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private static RealmConfiguration defaultConfiguration;
    /** The open files, by path, each shared by the Realm instances open on it. */
    private static final Map<String, Store> stores = new HashMap<String, Store>();

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Every Realm on one path shares this Store and its in-memory tables, so a write shows in
     * other instances before it is committed, unlike Realm, where each instance reads its own
     * committed version.
     */
    private static final class Store {
        final ImplicitTransaction transaction;
        final RealmSchema schema = new RealmSchema();
        final ReentrantLock writeLock = new ReentrantLock();
        int instances;

        /** Creates the tables a new file lacks, then checks each against its model. */
        Store(RealmConfiguration configuration) {
            transaction = new ImplicitTransaction(configuration.getPath());
            RealmProxyMediator mediator = configuration.getSchemaMediator();
            for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
                mediator.initTable(clazz, transaction);
            }
            transaction.commitAndContinueAsRead();
            for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
                schema.put(clazz, mediator.validateTable(clazz, transaction));
            }
        }
    }

    private final RealmConfiguration configuration;
    private final Store store;
    /** threadId */
    final long c;
    /** schema */
    final RealmSchema f;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (stores) {
            Store open = stores.get(configuration.getPath());
            if (open == null) {
                open = new Store(configuration);
                stores.put(configuration.getPath(), open);
            }
            open.instances++;
            store = open;
        }
        c = Thread.currentThread().getId();
        f = store.schema;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        // Each call makes a new instance, unlike Realm, which hands back the thread's cached
        // instance and counts its references.
        return new Realm(defaultConfiguration);
    }

    /** checkIfValid */
    void f() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (c != Thread.currentThread().getId()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    /** getPath */
    String g() {
        return configuration.getPath();
    }

    public boolean isClosed() {
        return closed;
    }

    /** getTable */
    Table c(Class<? extends RealmModel> clazz) {
        return store.transaction.b(configuration.getSchemaMediator().getTableName(clazz));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return a(clazz);
    }

    /** createObject: a primary key starts at 0, as an int field does. */
    <E extends RealmModel> E a(Class<E> clazz) {
        return a(clazz, 0);
    }

    /** createObject with the value of its primary key, which no other object may hold. */
    <E extends RealmModel> E a(Class<E> clazz, Object primaryKeyValue) {
        f();
        checkIfInTransaction();
        Table table = c(clazz);
        // Only a numeric key value passes this cast; a String key throws ClassCastException, while
        // Realm also takes String primary keys.
        return get(clazz, table.i(table.addEmptyRowWithPrimaryKey(((Number) primaryKeyValue).longValue())));
    }

    /** A proxy of clazz bound to row. */
    <E extends RealmModel> E get(Class<E> clazz, Row row) {
        E object = configuration.getSchemaMediator().newInstance(clazz, f.a(clazz));
        ProxyState proxyState = ((RealmObjectProxy) object).c();
        proxyState.a(this);
        proxyState.a(row);
        return object;
    }

    void checkIfInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Waits while another Realm on the same file is writing. */
    public void beginTransaction() {
        f();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    /** Saves the changes to the file. */
    public void commitTransaction() {
        f();
        checkIfInTransaction();
        store.transaction.commitAndContinueAsRead();
        inTransaction = false;
        store.writeLock.unlock();
    }

    /** Drops the changes since beginTransaction; objects created or read since then become invalid. */
    public void cancelTransaction() {
        f();
        checkIfInTransaction();
        // Rollback replaces every row object, so every proxy handed out earlier, even one read
        // before beginTransaction and in any instance on the file, stops being valid; in Realm
        // only objects created in the cancelled transaction do.
        store.transaction.rollbackAndContinueAsRead();
        inTransaction = false;
        store.writeLock.unlock();
    }

    /** Runs transaction inside a write transaction, which is cancelled if it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** An open write transaction is cancelled. The file stays loaded while other instances use it. */
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        synchronized (stores) {
            if (--store.instances == 0) {
                stores.remove(configuration.getPath());
            }
        }
    }
}
