/*
 * Receives the upright and inverted signals raised by the orientation listener.
 */
package com.bridelin.movilizer.client.android.orientation;

public interface OrientationCallback {
    public void onUpright();

    public void onInverted();
}
