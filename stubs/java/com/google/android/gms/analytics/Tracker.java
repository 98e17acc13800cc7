// Stand-in for Google Analytics' Tracker: keeps the screen name and the hits it is sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        hit.put("screen", screenName);
        hits.add(hit);
    }
}
