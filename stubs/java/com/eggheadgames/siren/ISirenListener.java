// Stand-in for Siren's ISirenListener: what a version check tells its caller.
package com.eggheadgames.siren;

public interface ISirenListener {
    /** An update is needed and is announced to the user. */
    void a();

    /** The user chose to update. */
    void b();

    /** The user skipped this version. */
    void c();

    /** The user dismissed the announcement. */
    void d();

    /** An update is available whose alert type is NONE; the message tells of it. */
    void a(String message);

    /** The check failed. */
    void a(Exception exception);
}
