package com.almeren.client.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stores the agent's own events (daemon steps, activity, zone model) so the sync sends them.
 * Until getInstance has been called, and while disabled, events are dropped.
 */
class EventLogger {

    private static EventLogger instance;
    /**
     * Static, so disabling applies to every caller and also holds before any instance exists. It
     * is read without synchronization.
     */
    private static boolean enabled = true;

    private final AgentSession session;

    private EventLogger(AgentSession session) {
        this.session = session;
    }

    /**
     * The first session is kept; sessions passed on later calls are ignored.
     */
    public static synchronized EventLogger getInstance(AgentSession session) {
        if (instance == null) {
            instance = new EventLogger(session);
        }
        return instance;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void logEvent(String type, String value) {
        // An agent event carries its text as a single "value" attribute.
        store("agent", type, Collections.singletonMap("value", value));
    }

    public static void logModelEvents(Map<String, String> values) {
        store("model", "model", values);
    }

    public static void logModelEventDefault(String key, String value) {
        logModelEvents(Collections.singletonMap(key, value));
    }

    private static void store(String role, String type, Map<String, String> values) {
        // Read once into a local, so the null check and the use see the same reference.
        EventLogger logger = instance;
        if (enabled && logger != null) {
            AgentStore store = AgentStore.getInstance(logger.session.getContext());
            // Goes through insertLocationEvent, so events are dropped until the EULA is confirmed
            // and the user is registered.
            store.insertLocationEvent(createEvent(store, role, type, values));
        }
    }

    /**
     * An event of the given role and type for this app and subject, stamped now, with one
     * attribute per map entry.
     */
    static Event createEvent(AgentStore store, String role, String type, Map<String, String> values) {
        Event event = new Event();
        event.setAppKey(store.getAppKey());
        // May be null before a subject key has been cached.
        event.setSubjectKey(store.getLastCachedSubjectKey());
        event.setEventRole(role);
        event.setEventType(type);
        event.setTime(System.currentTimeMillis());
        List<Attribute> attributes = new ArrayList<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // The map's iteration order sets the attribute order; a singletonMap gives exactly one
            // attribute.
            attributes.add(new Attribute(entry.getKey(), entry.getValue()));
        }
        event.setAttributes(attributes);
        return event;
    }
}
