package com.bridelin.movilizer.client.android.ui.footer;

import android.graphics.Bitmap;

/**
 * Adds back and ok navigation on top of the action button control. Their clicks are reported
 * through NavigationListener.
 */
public interface FooterControl extends ActionButtonControl {

	/**
	 * Hide ok button
	 */
	void hideOkButton();
	/**
	 * Set back button text and images
	 *
	 * @param text
	 * @param image
	 * @param pressedImage
	 */
	void setBackButton(String text, Bitmap image, Bitmap pressedImage);

	/**
	 * Set ok button text and images
	 *
	 * @param text
	 * @param image
	 * @param pressedImage
	 */
	void setOkButton(String text, Bitmap image, Bitmap pressedImage);

	/**
	 * Set navigation listener
	 * @param l
	 */
	void setNavigationListener(NavigationListener l);
}
