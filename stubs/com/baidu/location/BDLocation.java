/** Stand-in for the Baidu location SDK's location fix (small working replacement, not the vendor's code). */
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String addrStr;
    private final String street;
    private final String streetNumber;

    public BDLocation(double latitude, double longitude, String addrStr, String street, String streetNumber) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
        this.street = street;
        this.streetNumber = streetNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The full address text; null when no address was asked for. */
    public String getAddrStr() {
        return addrStr;
    }

    public String getStreet() {
        return street;
    }

    /** May be null. */
    public String getStreetNumber() {
        return streetNumber;
    }
}
