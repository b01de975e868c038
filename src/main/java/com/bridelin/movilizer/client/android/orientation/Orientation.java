package com.bridelin.movilizer.client.android.orientation;

/**
 * Orientation enum to signal the screen orientation.
 */
public enum Orientation {
    /**
     * Enum value for landscape orientation.
     */
    LANDSCAPE,

    /**
     * Enum value for portrait orientation.
     */
    PORTRAIT,
}
