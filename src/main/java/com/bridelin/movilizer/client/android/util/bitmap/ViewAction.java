package com.bridelin.movilizer.client.android.util.bitmap;

import android.graphics.Bitmap;

/**
 * Holds a bitmap shown by a view so that its memory can be given back when the view goes away.
 */
public final class ViewAction {

	private Bitmap bitmap;

	/**
	 * @param bitmap the bitmap to hold; may be null
	 */
	public ViewAction(final Bitmap bitmap) {
		super();
		this.bitmap = bitmap;
	}

	/**
	 * Recycles the held bitmap unless it is already recycled.
	 */
	public void recycle() {
		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap.recycle();
		}
	}

	/**
	 * Recycles the held bitmap and drops the reference to it.
	 */
	public void release() {
		recycle();
		this.bitmap = null;
	}
}
