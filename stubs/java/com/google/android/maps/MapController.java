/*
 * Stand-in for com.google.android.maps.MapController of the old Google Maps add-on library (not
 * served by any registry here). Only what the project calls.
 */
package com.google.android.maps;

/**
 * Moves and zooms a {@link MapView}.
 */
public class MapController {

    private final MapView mapView;

    MapController(final MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on a point.
     * 
     * @param point the new centre
     */
    public void animateTo(final GeoPoint point) {
        this.mapView.center = point;
        this.mapView.invalidate();
    }

    /**
     * @param zoomLevel the zoom level, 1 to 21
     * @return the zoom level set
     */
    public int setZoom(final int zoomLevel) {
        this.mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        this.mapView.invalidate();
        return this.mapView.zoom;
    }

    /**
     * @return true if the zoom level changed
     */
    public boolean zoomIn() {
        final int old = this.mapView.zoom;
        return setZoom(old + 1) != old;
    }

    /**
     * @return true if the zoom level changed
     */
    public boolean zoomOut() {
        final int old = this.mapView.zoom;
        return setZoom(old - 1) != old;
    }
}
