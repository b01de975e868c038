/*
 * Stand-in for com.google.android.maps.MapView of the old Google Maps add-on library (not served
 * by any registry here). Only what the project calls. It draws no map tiles: a plain background
 * with the overlays on top, placed by a simple equirectangular projection around the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with overlays.
 */
public class MapView extends View {

    /** The centre of the map. */
    GeoPoint center = new GeoPoint(0, 0);

    /** The zoom level. */
    int zoom = 1;

    private boolean builtInZoomControls;

    private boolean satellite;

    private boolean streetView;

    private boolean traffic;

    private final List<Overlay> overlays = new ArrayList<Overlay>();

    private final MapController controller = new MapController(this);

    private final ZoomButtonsController zoomButtons = new ZoomButtonsController(this);

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(final GeoPoint in, final Point out) {
            final Point p = out != null ? out : new Point();
            // 256 pixels show the whole world at zoom 0; each level doubles that.
            final double pixelsPerDegree = 256.0 * Math.pow(2, MapView.this.zoom) / 360.0;
            p.x = (int) (getWidth() / 2 + (in.getLongitudeE6() - MapView.this.center.getLongitudeE6()) / 1E6
                    * pixelsPerDegree);
            p.y = (int) (getHeight() / 2 - (in.getLatitudeE6() - MapView.this.center.getLatitudeE6()) / 1E6
                    * pixelsPerDegree);
            return p;
        }
    };

    /**
     * @param context the context
     * @param attrs the layout attributes
     */
    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param on whether the zoom buttons show when the map is touched
     */
    public void setBuiltInZoomControls(final boolean on) {
        this.builtInZoomControls = on;
    }

    /**
     * @return the zoom buttons
     */
    public ZoomButtonsController getZoomButtonsController() {
        return this.zoomButtons;
    }

    /**
     * @param on whether satellite images show
     */
    public void setSatellite(final boolean on) {
        this.satellite = on;
    }

    /**
     * @param on whether street view lines show
     */
    public void setStreetView(final boolean on) {
        this.streetView = on;
    }

    /**
     * @param on whether traffic shows
     */
    public void setTraffic(final boolean on) {
        this.traffic = on;
    }

    /**
     * @return whether traffic shows
     */
    public boolean isTraffic() {
        return this.traffic;
    }

    /**
     * @return the controller moving this map
     */
    public MapController getController() {
        return this.controller;
    }

    /**
     * @return the overlays, drawn in order
     */
    public List<Overlay> getOverlays() {
        return this.overlays;
    }

    /**
     * @return the projection of map points to pixels
     */
    public Projection getProjection() {
        return this.projection;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.builtInZoomControls) {
            this.zoomButtons.setVisible(true);
        }
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(this.satellite ? Color.DKGRAY : Color.LTGRAY);
        for (final Overlay overlay : this.overlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
