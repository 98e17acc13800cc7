// Stand-in for Realm's ColumnInfo: the column index of each field of a model.
package io.realm.internal;

import io.realm.exceptions.RealmMigrationNeededException;

import java.util.Map;

/**
 * Resolves field names to column indices, throwing RealmMigrationNeededException when a table
 * lacks the column.
 */
public abstract class ColumnInfo {

    private Map<String, Long> indicesMap;

    /** getValidColumnIndex */
    protected final long a(String realmPath, Table table, String className, String columnName) {
        long columnIndex = table.a(columnName);
        if (columnIndex == Table.NO_MATCH) {
            throw new RealmMigrationNeededException(realmPath, "Field '" + columnName + "' not found for type " + className);
        }
        return columnIndex;
    }

    /** setIndicesMap */
    protected final void a(Map<String, Long> indicesMap) {
        this.indicesMap = indicesMap;
    }

    public Map<String, Long> getIndicesMap() {
        return indicesMap;
    }
}
