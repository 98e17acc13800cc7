// Stand-in for Realm's RealmObject: the base class of the stored models.
package io.realm;

import io.realm.internal.RealmObjectProxy;

/**
 * Realm's RealmObject also has instance isValid() and deleteFromRealm(); this stub has neither.
 */
public abstract class RealmObject implements RealmModel {

    /**
     * An object not managed by a Realm is always valid; a managed one while its Realm is open and
     * its row has not been deleted.
     */
    public static boolean isValid(RealmModel object) {
        if (object instanceof RealmObjectProxy) {
            ProxyState proxyState = ((RealmObjectProxy) object).c();
            return proxyState.a() != null && !proxyState.a().isClosed() && proxyState.b().isAttached();
        }
        return true;
    }
}
