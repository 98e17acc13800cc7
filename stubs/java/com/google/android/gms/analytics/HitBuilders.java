// Stand-in for Google Analytics' HitBuilders: builds a hit as a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each hit as a map keyed by bare parameter names such as "t", "ec" and "ev", unlike Google
 * Analytics, whose hit keys carry a leading "&".
 */
public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("t", "event");
        }

        /** Category. */
        public EventBuilder a(String category) {
            hit.put("ec", category);
            return this;
        }

        /** Action. */
        public EventBuilder b(String action) {
            hit.put("ea", action);
            return this;
        }

        /** Label. */
        public EventBuilder c(String label) {
            hit.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("ev", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
