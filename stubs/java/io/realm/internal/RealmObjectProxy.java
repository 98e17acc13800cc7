// Stand-in for Realm's RealmObjectProxy: a model object bound to a row through its ProxyState.
package io.realm.internal;

import io.realm.ProxyState;

public interface RealmObjectProxy {
    ProxyState c();
}
