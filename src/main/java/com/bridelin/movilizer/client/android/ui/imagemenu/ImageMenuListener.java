package com.bridelin.movilizer.client.android.ui.imagemenu;

/**
 * Interface for communication with a container of an {@link ImageMenuPreviewModeView}.
 *
 */
public interface ImageMenuListener {

    /**
     * Notifies the container that an item has been selected.
     *
     * @param item The item which has been selected.
     */
    abstract void onItemSelected(ImageMenuItem item);

    /**
     * Notifies the container that the selected item has been reselected.
     *
     * @param item The item which has been reselected.
     */
    abstract void onItemReselected(ImageMenuItem item);
}
