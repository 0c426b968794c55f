package com.brinedor.weather.location;

/** A saved position; also the "data" of a Wi-Fi lookup answer. */
public class LocationPoint {
    /**
     * These field names must match the keys of the lookup answer's data object.
     */
    private double lat;
    private double lon;

    public LocationPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}
