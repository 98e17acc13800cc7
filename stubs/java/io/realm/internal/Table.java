// Stand-in for Realm's Table: typed columns and rows kept in memory, saved by ImplicitTransaction.
package io.realm.internal;

import io.realm.RealmFieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Table implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final long NO_MATCH = -1;
    public static final long NO_PRIMARY_KEY = -2;

    static final class Column implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        final RealmFieldType type;
        final boolean nullable;
        boolean indexed;

        Column(String name, RealmFieldType type, boolean nullable) {
            this.name = name;
            this.type = type;
            this.nullable = nullable;
        }
    }

    private final String name;
    final List<Column> columns = new ArrayList<Column>();
    final List<Row> rows = new ArrayList<Row>();
    private long primaryKey = NO_PRIMARY_KEY;

    Table(String name) {
        this.name = name;
    }

    public String j() {
        return name;
    }

    /** addColumn: existing rows get the column's default value. */
    public long a(RealmFieldType type, String name, boolean isNullable) {
        Column column = new Column(name, type, isNullable);
        columns.add(column);
        for (Row row : rows) {
            row.cells.add(defaultValue(column));
        }
        return columns.size() - 1;
    }

    static Object defaultValue(Column column) {
        // Only a non-nullable INTEGER gets a non-null default; a non-nullable STRING or DATE cell
        // starts null, which Realm never holds in a required column.
        return column.type == RealmFieldType.INTEGER && !column.nullable ? Long.valueOf(0) : null;
    }

    /** getColumnIndex */
    public long a(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equals(columnName)) {
                return i;
            }
        }
        return NO_MATCH;
    }

    /** getColumnCount */
    public long b() {
        return columns.size();
    }

    /** getColumnName */
    public String c(long columnIndex) {
        return columns.get((int) columnIndex).name;
    }

    /** getColumnType */
    public RealmFieldType d(long columnIndex) {
        return columns.get((int) columnIndex).type;
    }

    /** isColumnNullable */
    public boolean b(long columnIndex) {
        return columns.get((int) columnIndex).nullable;
    }

    /** addSearchIndex */
    public void k(long columnIndex) {
        // This only sets a flag; findFirst still scans every row, whereas Realm's search index
        // speeds up lookups on the column.
        columns.get((int) columnIndex).indexed = true;
    }

    /** hasSearchIndex */
    public boolean m(long columnIndex) {
        return columns.get((int) columnIndex).indexed;
    }

    /** setPrimaryKey: an empty name means none. */
    public void b(String columnName) {
        primaryKey = columnName.isEmpty() ? NO_PRIMARY_KEY : a(columnName);
    }

    /** getPrimaryKey */
    public long d() {
        return primaryKey;
    }

    /** findFirstLong */
    public long c(long columnIndex, long value) {
        return findFirst(columnIndex, value);
    }

    /** findFirstNull */
    public long o(long columnIndex) {
        return findFirst(columnIndex, null);
    }

    long findFirst(long columnIndex, Object value) {
        for (int i = 0; i < rows.size(); i++) {
            if (Objects.equals(rows.get(i).cells.get((int) columnIndex), value)) {
                return i;
            }
        }
        return NO_MATCH;
    }

    /** getUncheckedRow */
    public Row i(long rowIndex) {
        return rows.get((int) rowIndex);
    }

    public long size() {
        return rows.size();
    }

    /**
     * Adds a row of default values. A primary key column takes the given value, which no other row
     * may hold.
     */
    public long addEmptyRowWithPrimaryKey(long primaryKeyValue) {
        Row row = new Row(this);
        if (primaryKey != NO_PRIMARY_KEY) {
            row.a(primaryKey, primaryKeyValue);
        }
        rows.add(row);
        return rows.size() - 1;
    }

    public void remove(long rowIndex) {
        rows.remove((int) rowIndex);
    }
}
