package com.bridelin.movilizer.client.android.screens;

/**
 * Receives key events from the main activity.
 */
public interface KeyEventListener {

    /**
     * This event is called for a key event.
     *
     * @return Returns true if this event was handled by this screen.
     */
    boolean onKeyEvent(final int keyCode);
}
