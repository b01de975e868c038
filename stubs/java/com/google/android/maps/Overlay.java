/*
 * Stand-in for com.google.android.maps.Overlay of the old Google Maps add-on library (not served
 * by any registry here). Only what the project calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map.
 */
public abstract class Overlay {

    /**
     * Draws the overlay.
     * 
     * @param canvas the canvas to draw on
     * @param mapView the map the overlay lies on
     * @param shadow true for the shadow pass
     */
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
    }
}
