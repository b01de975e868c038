/*
 * Ends the double-tap window: the timer's message clears the activity's tapPending, so the next
 * release starts a fresh window.
 */
package com.bridelin.movilizer.client.android.activities;

import android.os.Handler;
import android.os.Message;

import com.bridelin.movilizer.client.android.demo.app.R;

final class FullSizeImageHandler extends Handler {

	private FullSizeImageActivity activity;

	FullSizeImageHandler(final FullSizeImageActivity activity) {
		super();

		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {

		if (msg.what == R.id.double_tap_timeout) {
			activity.tapPending = false;
		}
	}
}
