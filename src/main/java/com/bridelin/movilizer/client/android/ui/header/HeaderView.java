package com.bridelin.movilizer.client.android.ui.header;

/**
 * View class representing the header view of the
 * application.
 */
public interface HeaderView extends HeaderSwitchControl {
    /**
     * Assigns the passed string as the screen title.
     *
     * @param screenTitle
     */
    void setScreenTitle(String screenTitle);
}
