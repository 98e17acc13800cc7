// Stand-in for the PartyTrack SDK: it keeps the events and parameters it is given instead of sending them.
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Track {
    private static final List<Integer> events = new ArrayList<>();
    private static final Map<String, String> params = new HashMap<>();

    /** Records an event by its id. */
    public static void a(int eventId) {
        events.add(eventId);
    }

    /** Sets a parameter sent with the following events. */
    public static void b(String name, String value) {
        params.put(name, value);
    }
}
