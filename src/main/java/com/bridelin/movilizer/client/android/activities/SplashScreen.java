/*
 * Hands itself and MovilizerClientMain41 to the inherited startSplash after the base onCreate has
 * run.
 */
package com.bridelin.movilizer.client.android.activities;

import android.os.Bundle;

import com.bridelin.movilizer.client.android.app.MovilizerClientMain41;

public class SplashScreen extends AbstractSplashScreen {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {

		super.onCreate(icicle);

		startSplash(this, MovilizerClientMain41.class);
	}
}
