// Stand-in for Realm's ProxyState: the Realm and the row a proxy reads and writes.
package io.realm;

import io.realm.internal.Row;

public final class ProxyState<E extends RealmModel> {

    private final Class<? extends RealmModel> clazz;
    private final E model;
    private Realm realm;
    private Row row;

    public ProxyState(Class<? extends RealmModel> clazz, E model) {
        this.clazz = clazz;
        this.model = model;
    }

    public Realm a() {
        return realm;
    }

    public void a(Realm realm) {
        this.realm = realm;
    }

    public Row b() {
        return row;
    }

    public void a(Row row) {
        this.row = row;
    }
}
