package com.bridelin.movilizer.client.android.ui.footer;

/**
 * Action button listener. Listen notifications for action button events
 *
 */
public interface ActionButtonListener {

	/**
	 * Action button pressed
	 */
	void onActionPressed();
}
