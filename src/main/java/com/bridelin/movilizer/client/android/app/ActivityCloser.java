package com.bridelin.movilizer.client.android.app;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Utility class to close an Android Activity.
 */
public final class ActivityCloser implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        Runnable {

    /** The activity. */
    private final Activity activity;

    /**
     * Constructor.
     * 
     * @param act the activity to use
     */
    public ActivityCloser(final Activity act) {
        // Every entry point finishes this activity: a dialog cancel, any button click, or running
        // it as a Runnable.
        this.activity = act;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    /**
     * On cancel.
     * 
     * @param dialog the dialog
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    /**
     * On click.
     * 
     * @param dialog the dialog
     * @param which the clicked button
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.finish();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    /**
     * Run.
     */
    @Override
    public final void run() {
        // As a Runnable it can be posted to a Handler to close the activity later.
        this.activity.finish();
    }

}
