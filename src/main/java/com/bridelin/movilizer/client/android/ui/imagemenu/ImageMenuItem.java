package com.bridelin.movilizer.client.android.ui.imagemenu;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * A class that represents a single hot spot of an {@link ImageMenuPreviewModeView}
 * with a graphical representation.
 *
 */
public final class ImageMenuItem {
    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;
    private int x;
    private int y;
    /**
     * The click radius for this item.
     */
    private int hitRadius;
    /**
     * Null until setPosition is called, so isHit can only be used after a view has laid the item
     * out.
     */
    private Point position;
    /**
     * the menu id.
     */
    private final int itemId;
    /**
     * Whether the item is selected.
     */
    private boolean selected;

    /**
     * If <code>true</code> then normalBitmap is shown even when the item is selected.
     */
    private final boolean hideSelectedBitmap;

    /**
     * Constructor.
     *
     * @param normalBitmap       The normal bitmap to use.
     * @param selectedBitmap     The bitmap to show when selected.
     * @param x                  The normal bitmap at the pixel coordinates x=x.
     * @param y                  The normal bitmap at the pixel coordinates y=y.
     * @param hitRadius          The click radius for this item.
     * @param itemId             The id which is returned when the item is selected.
     * @param isSelected         Whether the item is currently selected.
     * @param hideSelectedBitmap if <code>true</code> then normalBitmap is shown even when the item is selected.
     */
    public ImageMenuItem(Bitmap normalBitmap, Bitmap selectedBitmap, int x, int y, int hitRadius, int itemId, boolean isSelected, boolean hideSelectedBitmap) {
        this.normalBitmap = normalBitmap;
        this.selectedBitmap = selectedBitmap;
        this.x = x;
        this.y = y;
        this.hitRadius = hitRadius;
        this.itemId = itemId;
        this.selected = isSelected;
        this.hideSelectedBitmap = hideSelectedBitmap;
    }

    /**
     * The views overwrite x and y with the computed top-left drawing offsets.
     */
    public final void setX(int x) {
        this.x = x;
    }

    /**
     * This replaces the previous centre; isHit measures from this point.
     */
    public final void setPosition(int centerX, int centerY) {
        this.position = new Point(centerX, centerY);
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isSelected() {
        return selected;
    }

    /**
     * Checks whether to coordinates are within this elements click radius.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @return The result of the check (true, if coordinates are hit).
     */
    public final boolean isHit(double x, double y) {
        // Euclidean distance, and the edge counts as a hit. For example, centre (56,56) with
        // radius 32: a touch at (80,80) is about 33.9 away, so it misses.
        double distance = Math.sqrt(Math.pow(x - position.x, 2.0) + Math.pow(y - position.y, 2.0));
        return distance <= hitRadius;
    }

    /**
     * Returns the current bitmap according to the ImageMenuItem's state.
     *
     * @return The bitmap.
     */
    public final Bitmap getBitmap() {
        // selectedBitmap is shown only while selected and not hidden; otherwise normalBitmap is
        // shown.
        return selected && !hideSelectedBitmap ? selectedBitmap : normalBitmap;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final void setHitRadius(int hitRadius) {
        this.hitRadius = hitRadius;
    }

    public final int getY() {
        return y;
    }

    public final int getItemId() {
        return itemId;
    }
}
