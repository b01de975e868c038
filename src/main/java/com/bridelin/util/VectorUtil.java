package com.bridelin.util;

import java.util.Vector;

/**
 * Helpers for Vectors.
 */
public final class VectorUtil {

    private VectorUtil() {
    }

    /**
     * Adds each value as a Long to target; null adds nothing.
     */
    public static void addLongs(final long[] values, final Vector target) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                target.addElement(new Long(values[i]));
            }
        }
    }
}
