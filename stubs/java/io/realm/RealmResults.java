// Stand-in for Realm's RealmResults: the rows a query found, handed out as proxies.
package io.realm;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    /**
     * A fixed list, unlike Realm's RealmResults, which update live as the Realm changes.
     */
    private final List<Row> rows;

    RealmResults(Realm realm, Class<E> clazz, List<Row> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        realm.f();
        return realm.get(clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes the object at location from the Realm and from these results. */
    public void deleteFromRealm(int location) {
        realm.f();
        realm.checkIfInTransaction();
        Row row = rows.remove(location);
        row.b().remove(row.c());
    }
}
