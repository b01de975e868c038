package com.bridelin.movilizer.client.android.ui.header;

/**
 * Listener interface to enable notification on
 * action button press.
 */
public interface SwitchViewListener {
    /**
     * Method invoked when the button was pressed.
     */
    public void onSwitchViewClicked();
}
