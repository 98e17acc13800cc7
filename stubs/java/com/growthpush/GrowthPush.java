// Stand-in for the GrowthPush SDK: keeps the user tags it is sent.
package com.growthpush;

import java.util.LinkedHashMap;
import java.util.Map;

public class GrowthPush {

    private static final GrowthPush instance = new GrowthPush();

    private final Map<String, String> tags = new LinkedHashMap<>();

    public static GrowthPush a() {
        return instance;
    }

    public synchronized void b(String name, String value) {
        tags.put(name, value);
    }
}
