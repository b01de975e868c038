/*
 * An int counter that starts at zero; increment raises it by one and getCount reads it.
 */
package com.bridelin.movilizer.client.android.ui.util;

public final class Counter {

    private int count = 0;

    /**
     * Increments counter.
     */
    public final void increment() {
        count++;
    }

    /**
     * Returns counter.
     * @return counter
     */
    public final int getCount() {
        return count;
    }

}
