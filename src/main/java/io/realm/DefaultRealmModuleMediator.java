/*
 * Schema dispatcher for the Realm that holds FavoriteSerial and EpisodeReadingHistory. Every
 * per-class call compares the class it is given and forwards to that class's proxy for table
 * set-up, validation, the table name or a new object. The same two classes must appear in
 * MODEL_CLASSES and in every branch, because a class missing from a branch falls through to the
 * IllegalArgumentException.
 */
package io.realm;

import com.talvoro.models.EpisodeReadingHistory;
import com.talvoro.models.FavoriteSerial;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands each model class of the app to its proxy.
 */
class DefaultRealmModuleMediator extends RealmProxyMediator {

    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // LinkedHashSet keeps insertion order, so iteration over the schema always sees
        // FavoriteSerial first. The set is then wrapped read-only, so callers cannot change it.
        Set<Class<? extends RealmModel>> modelClasses = new LinkedHashSet<Class<? extends RealmModel>>();
        modelClasses.add(FavoriteSerial.class);
        modelClasses.add(EpisodeReadingHistory.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public Table initTable(Class<? extends RealmModel> clazz, ImplicitTransaction transaction) {
        // The test is equals on the exact Class, so a subclass such as a proxy class falls through
        // to the exception.
        if (clazz.equals(FavoriteSerial.class)) {
            return FavoriteSerialRealmProxy.initTable(transaction);
        } else if (clazz.equals(EpisodeReadingHistory.class)) {
            return EpisodeReadingHistoryRealmProxy.initTable(transaction);
        }
        // This line is reached only for classes outside this schema, and the message names the
        // class.
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public ColumnInfo validateTable(Class<? extends RealmModel> clazz, ImplicitTransaction transaction) {
        if (clazz.equals(FavoriteSerial.class)) {
            return FavoriteSerialRealmProxy.validateTable(transaction);
        } else if (clazz.equals(EpisodeReadingHistory.class)) {
            return EpisodeReadingHistoryRealmProxy.validateTable(transaction);
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        if (clazz.equals(FavoriteSerial.class)) {
            return FavoriteSerialRealmProxy.getTableName();
        } else if (clazz.equals(EpisodeReadingHistory.class)) {
            return EpisodeReadingHistoryRealmProxy.getTableName();
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        if (clazz.equals(FavoriteSerial.class)) {
            // The column info goes straight to the proxy. clazz.cast only confirms the type the
            // caller asked for.
            return clazz.cast(new FavoriteSerialRealmProxy(columnInfo));
        } else if (clazz.equals(EpisodeReadingHistory.class)) {
            return clazz.cast(new EpisodeReadingHistoryRealmProxy(columnInfo));
        }
        throw getMissingProxyClassException(clazz);
    }

    private static IllegalArgumentException getMissingProxyClassException(Class<? extends RealmModel> clazz) {
        return new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }
}
