/*
 * Declares getter/setter pairs for the six EpisodeReadingHistory fields;
 * EpisodeReadingHistoryRealmProxy implements them, and its copy method moves values between
 * objects through them.
 */
package io.realm;

import java.util.Date;

public interface EpisodeReadingHistoryRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$key();
    public void realmSet$key(String value);
    public int realmGet$episodeNumber();
    public void realmSet$episodeNumber(int value);
    public String realmGet$shortTitle();
    public void realmSet$shortTitle(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
}
