// Stand-in for the PartyTrack SDK: keeps the events and custom values it is sent.
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Track {

    private static final List<Integer> events = new ArrayList<>();
    private static final Map<String, String> values = new LinkedHashMap<>();

    public static synchronized void a(int eventId) {
        events.add(eventId);
    }

    public static synchronized void b(String name, String value) {
        values.put(name, value);
    }
}
