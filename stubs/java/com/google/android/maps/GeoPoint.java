/*
 * Stand-in for com.google.android.maps.GeoPoint of the old Google Maps add-on library (not served
 * by any registry here). Only what the project calls.
 */
package com.google.android.maps;

/**
 * A point on the map in microdegrees.
 */
public class GeoPoint {

    private final int latitudeE6;

    private final int longitudeE6;

    /**
     * @param latitudeE6 the latitude in microdegrees
     * @param longitudeE6 the longitude in microdegrees
     */
    public GeoPoint(final int latitudeE6, final int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /**
     * @return the latitude in microdegrees
     */
    public int getLatitudeE6() {
        return this.latitudeE6;
    }

    /**
     * @return the longitude in microdegrees
     */
    public int getLongitudeE6() {
        return this.longitudeE6;
    }
}
