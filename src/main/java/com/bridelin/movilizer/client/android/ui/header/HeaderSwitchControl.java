package com.bridelin.movilizer.client.android.ui.header;

import android.graphics.Bitmap;

/**
 * Control class providing the assigned
 * switch view button of the header view.
 */
public interface HeaderSwitchControl {
    /**
     * Changes the background drawable of the switch
     * view button to the passed images.
     *
     * @param outImage Image displayed in its default state
     * @param inImage Image displayed when the button is pressed
     */
    void setSwitchViewImages(Bitmap outImage, Bitmap inImage);

    /**
     * Enables / disables the switch view button.
     *
     * @param enabled Desired state.
     */
    void setSwitchViewButtonEnabled(boolean enabled);

    /**
     * Assigns the passed listener to the switch view
     * button.
     *
     * @param listener Listener instance
     */
    void setSwitchViewButtonListener(SwitchViewListener listener);
}
