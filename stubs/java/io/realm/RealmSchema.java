// Stand-in for Realm's RealmSchema: the column indices of each model's table in one Realm file.
package io.realm;

import io.realm.internal.ColumnInfo;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<Class<? extends RealmModel>, ColumnInfo> columnIndices = new HashMap<Class<? extends RealmModel>, ColumnInfo>();

    /** getColumnInfo */
    public ColumnInfo a(Class<? extends RealmModel> clazz) {
        return columnIndices.get(clazz);
    }

    void put(Class<? extends RealmModel> clazz, ColumnInfo columnInfo) {
        columnIndices.put(clazz, columnInfo);
    }
}
