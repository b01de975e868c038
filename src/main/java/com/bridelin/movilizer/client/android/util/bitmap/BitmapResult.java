package com.bridelin.movilizer.client.android.util.bitmap;

import android.graphics.Bitmap;

/**
 * Status: 0 ok, 1 data too long, 2 too many pixels, 3 unsupported format,
 * 4 no data, 5 decoding failed, 6 out of memory.
 */
public final class BitmapResult {

	private final Bitmap bitmap;
	private final int status;
	
	
	/**
	 * BitmapLoader passes a non-null bitmap only with status 0. Every other status comes with a
	 * null bitmap.
	 */
	public BitmapResult(Bitmap bitmap, int status) {
		super();
		this.bitmap = bitmap;
		this.status = status;
	}


	/**
	 * @return the bitmap
	 */
	public final Bitmap getBitmap() {
		return bitmap;
	}


	/**
	 * @return the status
	 */
	public final int getStatus() {
		return status;
	}

}
