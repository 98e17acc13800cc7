/*
 * The getter and setter pairs for FavoriteSerial's five fields, through which
 * FavoriteSerialRealmProxy's copy, update and toString read and write values of objects cast to
 * this type.
 */
package io.realm;

import java.util.Date;

public interface FavoriteSerialRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$thumbnailImagePath();
    public void realmSet$thumbnailImagePath(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
}
