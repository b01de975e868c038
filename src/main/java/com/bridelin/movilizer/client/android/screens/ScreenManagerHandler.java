package com.bridelin.movilizer.client.android.screens;

import android.os.Handler;
import android.os.Message;

/**
 * A message handler that forwards notification messages to the main activity.
 */
final class ScreenManagerHandler extends Handler {
    private ScreenManager screenManager;

    /**
     * Create new instance for the given screen manager.
     *
     * @param screenManager the screen manager whose activity shows the messages
     */
    ScreenManagerHandler(final ScreenManager screenManager) {
        super();
        this.screenManager = screenManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // obj is always a non-null String, because showPrompt is the only sender and filters out
        // null.
        String message = (String) msg.obj;
        screenManager.activity.showNotification(message);
    }
}
