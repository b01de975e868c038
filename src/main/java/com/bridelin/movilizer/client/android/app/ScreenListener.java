package com.bridelin.movilizer.client.android.app;

/**
 * Listener for screen events.
 */
public interface ScreenListener {
}
