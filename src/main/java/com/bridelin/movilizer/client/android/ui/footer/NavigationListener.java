package com.bridelin.movilizer.client.android.ui.footer;

/**
 * Navigation Listener. Listen to notifications for back and ok navigation
 *
 */
public interface NavigationListener {

	/**
	 * Notifies that the Ok navigation will be performed
	 */
	void onOkPressed();

	/**
	 * Notifies that the Back navigation will be performed
	 */
	void onBackPressed();
}
