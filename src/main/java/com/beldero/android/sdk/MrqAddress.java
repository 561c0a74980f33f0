/*
 * Holds the seven parts of a postal address as strings set once in the constructor and read back
 * through getters. MrqEvent takes one as the place of an event.
 */
package com.beldero.android.sdk;

/**
 * <p>
 * Immutable object class that represents a postal address, such as where an event takes place.
 * </p>
 * <p>
 * A null value stands for a part of the address that is not known.
 * </p>
 * 
 */
public class MrqAddress {

    private final String street1;
    private final String street2;
    private final String street3;
    private final String city;
    private final String region;
    private final String postalCode;
    private final String country;

    /**
     * The argument order is street lines one to three, then city, region, postal code and country.
     * Every argument is stored as given with no check, as in ExampleApplication, which passes null
     * for street lines two and three.
     */
    public MrqAddress(String street1, String street2, String street3, String city, String region,
            String postalCode, String country) {
        this.street1 = street1;
        this.street2 = street2;
        this.street3 = street3;
        this.city = city;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getStreet3() {
        return street3;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }
}
