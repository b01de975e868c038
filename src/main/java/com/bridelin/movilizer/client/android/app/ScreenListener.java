package com.bridelin.movilizer.client.android.app;

/**
 * Listener for screen events.
 */
public interface ScreenListener {
    /**
     * Called when the activity showing the screen leaves the foreground.
     */
    void onPause();

    /**
     * Called when the activity showing the screen returns to the foreground.
     */
    void onResume();
}
