// Stand-in for the GrowthPush SDK: it keeps the tags it is given instead of sending them.
package com.growthpush;

import java.util.HashMap;
import java.util.Map;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();
    private final Map<String, String> tags = new HashMap<>();

    /** The single instance. */
    public static GrowthPush a() {
        return instance;
    }

    /** Sets a tag of the user. */
    public void b(String name, String value) {
        // The tag is only kept in memory; the SDK sends tags to its server.
        tags.put(name, value);
    }
}
