/*
 * Stand-in for com.google.android.maps.MapActivity of the old Google Maps add-on library (not
 * served by any registry here). Only what the project calls.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity showing a {@link MapView}.
 */
public abstract class MapActivity extends Activity {

    /**
     * @return whether the activity shows a route
     */
    protected abstract boolean isRouteDisplayed();
}
