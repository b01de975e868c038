package com.bridelin.movilizer.client.android.ui.util;

/**
 * Width and height pair with no setters, so it stays fixed after construction.
 */
public final class Size {

    private int width;

    private int height;

    /**
     * @param aWidth width
     * @param aHeight height
     */
    public Size(int aWidth, int aHeight) {
        this.width = aWidth;
        this.height = aHeight;
    }

    /**
     * @return width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * @return height
     */
    public final int getHeight() {
        return height;
    }
}
