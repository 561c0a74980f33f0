/*
 * Describes one real-world event for the user context. MrqJsonWriter writes its type name, its
 * start and end as ISO-8601 text in GMT, its location, its address and its properties, writing
 * JSON null for any part that is null.
 */
package com.beldero.android.sdk;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * <p>
 * Represents an event, an object in the real world with start and end dates, an optional location, and a free-form map
 * of relevant strings.
 * </p>
 * <p>
 * In BeldeRo, an event is an object in the real world that exists in 4 dimensions, time and space. Some examples
 * include flights, accommodations, professional sporting events, concerts, etc, all for specific times, at specific
 * places. Events are <strong>not</strong> emails, SMS, or app-specific meta-events like sign on, sign out, navigated to
 * page, etc.
 * </p>
 * 
 * 
 */
public class MrqEvent {

    private final MrqEventType type;
    private final Date start, end;
    private final MrqGeoLocation location;
    private final MrqAddress address;
    private final Map<String, String> properties;

    /**
     * Stores all arguments as the same references passed in, with no null checks, so the caller's
     * dates and map remain shared with this object.
     */
    public MrqEvent(MrqEventType type, Date start, Date end, MrqGeoLocation location, MrqAddress address, 
    		Map<String, String> properties) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.location = location;
        this.address = address;
        this.properties = properties;
    }

    public MrqEventType getType() {
        return type;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public MrqGeoLocation getLocation() {
        return location;
    }
    
    public MrqAddress getAddress() {
    	return address;
    }

    /**
     * Wraps the map in a read-only view on each call, so callers cannot change it through this
     * getter, yet changes made through the original map still show. A null map stays null.
     */
    public Map<String, String> getProperties() {
        return properties == null ? null : Collections.unmodifiableMap(properties);
    }
}
