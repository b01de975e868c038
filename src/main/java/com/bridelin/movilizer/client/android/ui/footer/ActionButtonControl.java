package com.bridelin.movilizer.client.android.ui.footer;

import android.graphics.Bitmap;

/**
 * Shared by the footer, title bar and toolbar, so callers can drive any action button the same
 * way.
 */
public interface ActionButtonControl {

	/**
	 * Enable/Disable to plugin reactivity for the action button
	 *
	 * @param enabled
	 */
	void setActionButtonEnabled(boolean enabled);

	/**
	 * Set the action listener
	 *
	 * @param listener
	 */
	void setActionButtonListener( ActionButtonListener listener);

	/**
	 * Set images for normal/pressed state of action button
	 *
	 * @param image
	 * @param pressedImage
	 */
	void setActionButtonImages(Bitmap image, Bitmap pressedImage);
}
