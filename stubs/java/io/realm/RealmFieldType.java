// Stand-in for Realm's RealmFieldType: the column types the checked-in proxies create.
package io.realm;

/**
 * Realm's enum has many more types, such as BOOLEAN and DOUBLE.
 */
public enum RealmFieldType {
    INTEGER,
    STRING,
    DATE
}
