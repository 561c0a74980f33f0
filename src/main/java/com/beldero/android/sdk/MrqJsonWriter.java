/*
 * Writes a context update request into an Android JsonWriter as one JSON object holding the client
 * and push ids, device, location, user context and a timestamp. The public write drives two kinds
 * of private overload: those taking a name write the key and then the value, while those taking
 * only an object write just the value, so their caller must write the key first. Every part
 * becomes a JSON null when absent, except the push id, apid and gcmId, whose keys are dropped when
 * null. Dates are formatted as ISO-8601 in GMT by a per-thread formatter.
 */
package com.beldero.android.sdk;

import android.util.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class MrqJsonWriter {

    /**
     * Z emits a numeric offset, which with the GMT zone set below is always +0000.
     */
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance, built on first use.
     */
    private static ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_FORMAT);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter;
        }
    };

    private final JsonWriter writer;

    public MrqJsonWriter(JsonWriter writer) {
        this.writer = writer;
    }

    /**
     * Writes a complete top-level object, so the writer must not be inside an open object when
     * this is called. Nothing is flushed or closed here.
     */
    public void write(MrqContextUpdateRequest request) throws IOException {
        writer.beginObject();
        write("mrqCID", request.getClientId());
        // The push id key is dropped when null, unlike mrqCID, which is written as a JSON null.
        if (request.getPushId() != null) {
            write("mrqPID", request.getPushId());
        }

        writer.name("device");
        write(request.getDevice());

        writer.name("location");
        write(request.getLocation());

        writer.name("userContext");
        write(request.getUserContext());

        // The timestamp is the moment of writing, not of building the request, so writing the same
        // request twice gives different values.
        write("timestamp", new Date());
        writer.endObject();
    }

    private void write(String name, Date date) throws IOException {
        writer.name(name);
        if (date == null) {
            writer.nullValue();
        } else {
            writer.value(formatter.get().format(date));
        }
    }

    private void write(String name, String value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    private void write(String name, Float value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    private void write(String name, Double value) throws IOException {
        writer.name(name);
        if (value == null) {
            writer.nullValue();
        } else {
            writer.value(value);
        }
    }

    /**
     * Writes only the value; the caller must already have written the events key. Null events
     * become a JSON null, and a null element becomes a null array entry.
     */
    private void writeEvents(Collection<MrqEvent> events) throws IOException {
        if (events == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (MrqEvent event : events) {
                write(event);
            }
            writer.endArray();
        }
    }

    /**
     * Each entry becomes a string field of a nested object. A null value is written as a JSON
     * null, so its key is kept.
     */
    private void writeMap(String name, Map<String, String> map) throws IOException {
        writer.name(name);
        if (map == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                writer.name(entry.getKey());
                if (entry.getValue() == null) {
                    writer.nullValue();
                } else {
                    writer.value(entry.getValue());
                }
            }
            writer.endObject();
        }
    }

    /**
     * Each key maps to a JSON array of its set, for example {"a":["x","y"]}; the order follows the
     * maps' and sets' own iteration order.
     */
    private void writeMultiMap(String name, Map<String, Set<String>> multiMap) throws IOException {
        writer.name(name);
        if (multiMap == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            for (Map.Entry<String, Set<String>> entry : multiMap.entrySet()) {
                write(entry.getKey(), entry.getValue());
            }
            writer.endObject();
        }
    }

    private void write(String name, Set<String> set) throws IOException {
        writer.name(name);
        if (set == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (String value : set) {
                if (value == null) {
                    writer.nullValue();
                } else {
                    writer.value(value);
                }
            }
            writer.endArray();
        }
    }

    private void write(MrqEvent event) throws IOException {
        if (event == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            writer.name("type");
            write(event.getType());
            write("start", event.getStart());
            write("end", event.getEnd());
            writer.name("location");
            write(event.getLocation());
            writer.name("address");
            write(event.getAddress());
            writeMap("properties", event.getProperties());
            writer.endObject();
        }
    }

    /**
     * Emits the constant's name, such as "FLIGHT", as a bare string value.
     */
    private void write(MrqEventType type) throws IOException {
        writer.value(type.name());
    }

    /**
     * Each field goes through a name-value overload, so its key is always present, holding either
     * the value or a JSON null.
     */
    private void write(MrqDeviceLocation location) throws IOException {
        if (location == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            write("lat", location.getLatitude());
            write("lng", location.getLongitude());
            write("altitude", location.getAltitude());
            write("direction", location.getDirection());
            write("speed", location.getSpeed());
            write("timestamp", location.getTimestamp());
            write("hAccuracy", location.getHorizontalAccuracy());
            writer.endObject();
        }
    }

    private void write(MrqAddress address) throws IOException {
        if (address == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            write("street1", address.getStreet1());
            write("street2", address.getStreet2());
            write("street3", address.getStreet3());
            write("city", address.getCity());
            write("region", address.getRegion());
            write("postalCode", address.getPostalCode());
            write("country", address.getCountry());
            writer.endObject();
        }
    }

    /**
     * mrqVersion comes from the class constant rather than the instance, and dateTime is the
     * current time at writing, not when the device was captured.
     */
    private void write(MrqDevice device) throws IOException {
        if (device == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            write("make", device.getMake());
            write("model", device.getModel());
            write("os", device.getOs());
            write("osVersion", device.getOsVersion());
            write("screenResolution", device.getScreenResolution());
            write("screenScale", device.getScreenScale());
            write("mrqVersion", MrqDevice.getMrqVersion());
            write("mrqDID", device.getDeviceId());
            write("dateTime", new Date());
            write("timezoneId", device.getTimezoneId());
            write("androidId", device.getAndroidId());
            // Unlike the other device fields, the push ids are left out entirely when null instead
            // of being written as null.
            if (device.getApid() != null) {
                write("apid", device.getApid());
            }
            if (device.getGcmId() != null) {
                write("gcmId", device.getGcmId());
            }
            writer.endObject();
        }
    }

    private void write(MrqGeoLocation geoLocation) throws IOException {
        if (geoLocation == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            write("lat", geoLocation.getLatitude());
            write("lng", geoLocation.getLongitude());
            writer.endObject();
        }
    }

    /**
     * Properties, tags and events are each written under their keys even when null, giving JSON
     * null values.
     */
    private void write(MrqUserContext userContext) throws IOException {
        if (userContext == null) {
            writer.nullValue();
        } else {
            writer.beginObject();
            writeMap("properties", userContext.getProperties());
            writeMultiMap("tags", userContext.getTags());
            writer.name("events");
            writeEvents(userContext.getEvents());
            writer.endObject();
        }
    }
}
