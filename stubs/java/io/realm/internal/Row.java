// Stand-in for Realm's Row: one row of a Table, read and written by the proxies' accessors.
package io.realm.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Table table;
    final List<Object> cells = new ArrayList<Object>();

    Row(Table table) {
        this.table = table;
        for (Table.Column column : table.columns) {
            cells.add(Table.defaultValue(column));
        }
    }

    /** getTable */
    public Table b() {
        return table;
    }

    /** getIndex */
    public long c() {
        return table.rows.indexOf(this);
    }

    public boolean isAttached() {
        return table.rows.contains(this);
    }

    /** getLong */
    public long c(long columnIndex) {
        return (Long) cells.get((int) columnIndex);
    }

    /** getString */
    public String h(long columnIndex) {
        return (String) cells.get((int) columnIndex);
    }

    /** getDate */
    public Date g(long columnIndex) {
        return new Date(((Date) cells.get((int) columnIndex)).getTime());
    }

    /** isNull */
    public boolean l(long columnIndex) {
        return cells.get((int) columnIndex) == null;
    }

    /** setLong: a primary key value must not be held by another row. */
    public void a(long columnIndex, long value) {
        if (columnIndex == table.d()) {
            long found = table.findFirst(columnIndex, value);
            if (found != Table.NO_MATCH && table.i(found) != this) {
                throw new IllegalArgumentException("Primary key value already exists: " + value);
            }
        }
        cells.set((int) columnIndex, value);
    }

    /** setString */
    public void a(long columnIndex, String value) {
        // There is no nullable check here, so null is stored even in a column that is not
        // nullable, and no primary key uniqueness check; Realm refuses both.
        cells.set((int) columnIndex, value);
    }

    /** setDate */
    public void a(long columnIndex, Date value) {
        cells.set((int) columnIndex, new Date(value.getTime()));
    }

    /** setNull */
    public void m(long columnIndex) {
        if (!table.b(columnIndex)) {
            throw new IllegalArgumentException("Field '" + table.c(columnIndex) + "' is not nullable.");
        }
        cells.set((int) columnIndex, null);
    }
}
