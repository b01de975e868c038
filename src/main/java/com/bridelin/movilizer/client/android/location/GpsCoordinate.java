package com.bridelin.movilizer.client.android.location;

import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.common.ProtocolException;

/**
 * Class representing a GPS Coordinate Retrieved from the internal
 * GPS Device
 * 
 */
public final class GpsCoordinate {

    /**
     * Latitude
     */
    private Double latitude = null;

    /**
     * Longitude
     */
    private Double longitude = null;

    /**
     * Default Constructor
     */
    public GpsCoordinate() {
        // Both parts start unset, so toString() returns an empty string and the getters cannot be
        // used.
        latitude = null;
        longitude = null;
    }

    /**
     * Constructor which accepts already collected latitude and longitude values
     * @param lat Latitude
     * @param lon Longitude
     */
    public GpsCoordinate(Double lat, Double lon) {
        latitude = lat;
        longitude = lon;
    }

    /**
     * Constructor which accepts preformated Strings for Latitude
     * and Longitude
     * @param coord Preformated Coordinate (lat:long)
     * @param errorListener ErrorListener
     */
    public GpsCoordinate(String coord, ErrorListener errorListener) {
        // Expects exactly one colon, e.g. "48.1:11.5". With no colon or with extra colons, both
        // fields stay null and the listener is not called.
        String[] value = coord.split(":");
        if (value != null && value.length == 2) {
            try {
                latitude = Double.valueOf(value[0]);
                longitude = Double.valueOf(value[1]);
            } catch (NumberFormatException e) {
                latitude = null;
                longitude = null;

                if (errorListener != null) {
                    errorListener.onError(new ProtocolException((short) 290,
                            "Invalid GPS Coordinaate format: " + coord, (byte) 2));
                }
            }
        }
    }

    /**
     * Returns the Latitude of the current GPS Coordinate
     * @return Latitude
     */
    public final double getLatitude() {
        // Unboxes the field. A null latitude throws NullPointerException, so check toString() for
        // an empty string first.
        return latitude;
    }

    /**
     * Returns the Longitude of the current GPS Coordinate
     * @return Longitude
     */
    public final double getLongitude() {
        return longitude;
    }

    @Override
    public final String toString() {
        // Empty when either part is missing. Otherwise this gives the "lat:lon" form that the
        // string constructor parses.
        if (latitude == null || longitude == null) {
            return "";
        } else {
            return Double.toString(latitude) + ":" + Double.toString(longitude);
        }

    }
}
