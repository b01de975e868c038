package com.bridelin.movilizer.client.android.screens;

import com.bridelin.movilizer.client.android.ui.commons.ProgressDialog;

/**
 * Display message to app user in a progress dialog.
 */
final class MessageDisplayRunnable implements Runnable {
    private String message;
    private ScreenManager screenManager;

    /**
     * Creates a new instance of a runnable that displays a message
     * to the application user.
     *
     * @param storage the screen manager that holds the progress dialog
     * @param message the message to be displayed
     */
    MessageDisplayRunnable(final ScreenManager storage, final String message) {
        this.screenManager = storage;
        this.message = message;
    }

    @Override
    public final void run() {
        // An open dialog only has its title changed, so repeated messages reuse one dialog.
        // ScreenManager.run cancels it and clears the field when the next screen opens.
        if (screenManager.dialog != null && screenManager.dialog.isShowing()) {
            screenManager.dialog.updateTitle(message);
        } else {
            screenManager.dialog = ProgressDialog.create(screenManager.app.getActivity(),
                screenManager.dialogMaxWidth, message, null, null);
        }
    }
}
