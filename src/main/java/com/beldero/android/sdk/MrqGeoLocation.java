/*
 * Holds a latitude and longitude as boxed Doubles, stored as given, so either may be null.
 */
package com.beldero.android.sdk;

/**
 * <p>
 * Immutable object class that represents a point on the earth, such as where an event takes place.
 * </p>
 * 
 */
public class MrqGeoLocation {

    private final Double latitude;
    private final Double longitude;

    public MrqGeoLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
