package com.bridelin.movilizer.client.android.activities;

import android.content.Intent;

/**
 * The timer thread
 */

final class SplashTimer extends Thread {

	private AbstractSplashScreen nextContext;

	private Class targetClass;

	// Reference of the splash screen activity
	private AbstractSplashScreen splash;

	/**
	 * splash is the activity finished and used to start the next one. nextContext only supplies
	 * the package context for the intent.
	 */
	SplashTimer(final AbstractSplashScreen splash, final AbstractSplashScreen nextContext, final Class targetClass) {

		this.splash = splash;
		this.nextContext = nextContext;
		this.targetClass = targetClass;
	}

	// Entry point for the timer thread
	@Override
	public final void run() {

		// Runs on its own thread, so the 2.5 s wait does not block the UI. An interrupt ends the
		// wait early and still starts the app.
		try {

			// Here we only want a timeout, so we call wait() with a
			// timeout
			synchronized (this) {
				// Let's see for two and a half seconds...
				this.wait(2500);
			}

		}
		catch (final InterruptedException ie) {
			// an interruption only ends the wait early
		}

		// Close the splash screen
		splash.finish();

		// ..and start the application
		final Intent intent = new Intent();
		intent.setClass(nextContext, targetClass);
		splash.startActivity(intent);
	}
}
