// Stand-in for Realm's RealmQuery: picks the rows of a model's table whose fields hold given values.
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Row> rows = new ArrayList<Row>();

    RealmQuery(Realm realm, Class<E> clazz) {
        realm.f();
        this.realm = realm;
        this.clazz = clazz;
        Table table = realm.c(clazz);
        // The rows are taken when the query is made, so a row added before findAll is not found,
        // unlike Realm, which runs the query in findAll.
        for (long i = 0; i < table.size(); i++) {
            rows.add(table.i(i));
        }
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Long columnIndex = realm.f.a(clazz).getIndicesMap().get(fieldName);
        if (columnIndex == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        for (Iterator<Row> it = rows.iterator(); it.hasNext(); ) {
            Row row = it.next();
            boolean matches = value == null ? row.l(columnIndex) : !row.l(columnIndex) && row.c(columnIndex) == value;
            if (!matches) {
                it.remove();
            }
        }
        return this;
    }

    public RealmResults<E> findAll() {
        realm.f();
        return new RealmResults<E>(realm, clazz, new ArrayList<Row>(rows));
    }
}
