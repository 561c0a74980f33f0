/*
 * Turns an Android Location into the values a context update carries. fromLocation is the only way
 * to make one, since the constructor is private. Fields are set once and read through getters.
 */
package com.beldero.android.sdk;

import android.location.Location;

import java.util.Date;

/**
 * <p>
 * Immutable object class that represents a location fix of the device, sent in a context update.
 * </p>
 * <p>
 * A null value stands for a value the fix does not have, not for a value that does not matter.
 * </p>
 * 
 */
class MrqDeviceLocation {

    /**
     * Boxed types let absent values be null; fromLocation always sets latitude and longitude,
     * since a Location always has them.
     */
    private final Double latitude;
    private final Double longitude;
    private final Double altitude;
    private final Float direction;
    private final Float speed;
    private final Float horizontalAccuracy;
    private final Date timestamp;

    private MrqDeviceLocation(Double latitude, Double longitude, Double altitude, Float direction, Float speed,
            Float horizontalAccuracy, Date timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.direction = direction;
        this.speed = speed;
        this.horizontalAccuracy = horizontalAccuracy;
        this.timestamp = timestamp;
    }

    /**
     * Takes the values of an Android location fix; the bearing is the direction.
     */
    public static MrqDeviceLocation fromLocation(Location location) {
        // Altitude, bearing, speed and accuracy are boxed only when the fix reports having them
        // and are null otherwise, so a fix without a bearing gives a null direction rather than 0.
        // The time, milliseconds since the epoch, is wrapped in a Date. MrqSdkTest's fix() sets
        // only provider, position and time, so those four come out null.
        return new MrqDeviceLocation(
                location.getLatitude(),
                location.getLongitude(),
                location.hasAltitude() ? Double.valueOf(location.getAltitude()) : null,
                location.hasBearing() ? Float.valueOf(location.getBearing()) : null,
                location.hasSpeed() ? Float.valueOf(location.getSpeed()) : null,
                location.hasAccuracy() ? Float.valueOf(location.getAccuracy()) : null,
                new Date(location.getTime()));
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public Float getDirection() {
        return direction;
    }

    public Float getSpeed() {
        return speed;
    }

    public Float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
