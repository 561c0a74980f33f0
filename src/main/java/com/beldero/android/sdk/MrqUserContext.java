/*
 * Holds a user's properties, tag sets per key and events, which the SDK places into each
 * context-update request. The getters return read-only views of the stored collections, so later
 * changes by the constructor's caller still show through.
 */
package com.beldero.android.sdk;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MrqUserContext {

    private final Map<String, String> properties;
    private final Map<String, Set<String>> tags;
    private final Collection<MrqEvent> events;

    public MrqUserContext(
            Map<String, String> properties,
            Map<String, Set<String>> tags,
            Collection<MrqEvent> events) {
        this.properties = properties;
        this.tags = tags;
        this.events = events;
    }

    /**
     * Collections.unmodifiableMap rejects null, so a null map passed to the constructor makes this
     * getter throw NullPointerException.
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public Map<String, Set<String>> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public Collection<MrqEvent> getEvents() {
        return Collections.unmodifiableCollection(events);
    }
}
