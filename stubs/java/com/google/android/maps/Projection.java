/*
 * Stand-in for com.google.android.maps.Projection of the old Google Maps add-on library (not
 * served by any registry here). Only what the project calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns map points into screen pixels.
 */
public interface Projection {

    /**
     * @param in the map point
     * @param out the point to fill, or null for a new one
     * @return the pixel position of the map point in the view
     */
    Point toPixels(GeoPoint in, Point out);
}
