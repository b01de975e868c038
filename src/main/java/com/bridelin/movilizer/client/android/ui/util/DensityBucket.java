package com.bridelin.movilizer.client.android.ui.util;

/**
 * Density bucket.
 *
 */
public enum DensityBucket {

    LDPI,
    MDPI,
    TVDPI,
    HDPI,
    XHDPI,
    XXHDPI,
    UNSPECIFIED;

    /**
     * clones values.
     * @return array of {@link DensityBucket}
     */
    public static DensityBucket[] copyValues() {
        // Returns a new array, so callers may change it freely.
        return values().clone();
    }

}
