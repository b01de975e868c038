/*
 * Decodes image bytes into bitmaps under fixed limits and reports the outcome as a BitmapResult,
 * whose status says why no bitmap came back. The three decode methods share one gate: empty data
 * gives 4, an unreadable size gives 3, 10,000,000 pixels or more gives 2, 768,000 bytes or more
 * gives 1, a null decode gives 5 and an OutOfMemoryError gives 6. They differ only in pixel format
 * and scaling.
 */
package com.bridelin.movilizer.client.android.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.bridelin.util.ArrayUtils;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;
import com.bridelin.movilizer.client.android.ui.util.Size;

/**
 * UTILITY CLASS TO LOAD AND RESIZE BITMAPS
 */
public final class BitmapLoader {

	/**
	 * If either side is smaller than the constraint, the bitmap is drawn centered on a transparent
	 * bitmap of exactly the constraint size, and the input is recycled, so callers must use only
	 * the returned bitmap. Example: 80x60 into 100x100 gives offsets 10 and 20. A side larger than
	 * its constraint gets a negative offset and is cut evenly at both ends.
	 */
	public static Bitmap padToSize(final ImageSize constraints, Bitmap bitmap) {
        if ((bitmap.getWidth() < constraints.getWidth()) || (bitmap.getHeight() < constraints.getHeight())) {
            final float tx = (constraints.getWidth() - bitmap.getWidth()) / 2.0f;
            final float ty = (constraints.getHeight() - bitmap.getHeight()) / 2.0f;
            // create padded bitmap
            Bitmap resized = Bitmap.createBitmap(constraints.getWidth(), constraints.getHeight(), Bitmap.Config.ARGB_8888);
            resized.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(resized);
            canvas.drawBitmap(bitmap, tx, ty, null);
            // release old bitmap
            bitmap.recycle();
            bitmap = resized;
        }
        return bitmap;
	}

	public static ImageSize getResourceSize(final Context context, final int resourceId) {
		final Bitmap.Config config = Bitmap.Config.ARGB_8888;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inSampleSize = 1;
		// Only the bounds are decoded, so no pixel memory is allocated and only outWidth and
		// outHeight are filled.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		return new ImageSize(options.outWidth, options.outHeight, 0);
	}
	
	public static final BitmapResult decodeByMode(byte[] image, int mode) {
		if (ArrayUtils.isEmpty(image)) {
			return new BitmapResult(null, 4);
		}
	    try {
			final ImageSize constraints = ImageDecoder.readSize(image);
	        // The size header is read first, so the pixel and byte limits are checked before any
	        // full decode.
	        if (constraints==null) {
				return new BitmapResult(null, 3);
	        }
			else if (constraints.getPixelCount() < 10000000) {
				if (image.length < 768000) {
					// the mode is not used, always decoded as ARGB_8888
					Bitmap bitmap = BitmapCodec.decodeArgb8888(image, 1);

					return bitmap!=null ? new BitmapResult(bitmap, 0)
								: new BitmapResult(null, 5);
				}
				return new BitmapResult(null, 1);
			}
			return new BitmapResult(null, 2);
	    } catch (OutOfMemoryError e) {
	    	return new BitmapResult(null, 6);
	    }
	}
	
	public static final BitmapResult decodeScaled(byte[] image, int mode, int scaleFactor) {
		if (ArrayUtils.isEmpty(image)) {
			return new BitmapResult(null, 4);
		}
	    try {
			final ImageSize constraints = ImageDecoder.readSize(image);
	        if (constraints==null) {
				return new BitmapResult(null, 3);
	        }
			else if (constraints.getPixelCount() < 10000000) {
				if (image.length < 768000) {
					Bitmap bitmap = null;
					
					// scale down 
					int sampleSize = constraints.getWidth() / scaleFactor;
					if (sampleSize<1) {
						sampleSize = 1;
					}
					
					// 1: ARGB_4444, 2: ARGB_8888, otherwise RGB_565
					switch (mode) {
					case 1:
						bitmap = BitmapCodec.decodeArgb4444(image, sampleSize);
						break;
					case 2:
						bitmap = BitmapCodec.decodeArgb8888(image, sampleSize);
						break;
					default:
						bitmap = BitmapCodec.decodeRgb565(image, sampleSize);
					}

					return bitmap!=null ? new BitmapResult(bitmap, 0)
								: new BitmapResult(null, 5);
				}
				return new BitmapResult(null, 1);
			}
			return new BitmapResult(null, 2);
	    } catch (OutOfMemoryError e) {
	    	return new BitmapResult(null, 6);
	    }
	}
	
	public static final BitmapResult decodeFitted(byte[] image, Size max) {
		if (ArrayUtils.isEmpty(image)) {
			return new BitmapResult(null, 4);
		}
	    try {
			final ImageSize constraints = ImageDecoder.readSize(image);
	        if (constraints==null) {
				return new BitmapResult(null, 3);
	        }
			else if (constraints.getPixelCount() < 10000000) {
				if (image.length < 768000) {
					Bitmap bitmap = null;
					
					// scale down 
					int sx = constraints.getWidth() / max.getWidth();
					int sy = constraints.getHeight() / max.getHeight();
					int sampleSize = sx;
					if (sy > sampleSize ) {
						sampleSize = sy;
					}
					if (sampleSize>1) {
						bitmap = BitmapCodec.decodeRgb565(image, sampleSize);
					}
					else {
						bitmap = BitmapCodec.decodeRgb565(image, 1);
					}
					if (bitmap!=null) {
						// scale down to max
						float scaleX = (float) max.getWidth() / bitmap.getWidth();
						float scaleY = (float) max.getHeight() / bitmap.getHeight();
						float ratio = scaleX;
						if (!(scaleX < scaleY)) {
							ratio = scaleY;
						}
						if (ratio<1.0f && ratio>0.0f) {
							Bitmap scaledBitmap = BitmapCodec.scaleByFactor(bitmap, ratio);
							// plain bitmap is no more needed
							bitmap.recycle();
							bitmap = scaledBitmap;
						}
					}

					return bitmap!=null ? new BitmapResult(bitmap, 0)
								: new BitmapResult(null, 5);
				}
				return new BitmapResult(null, 1);
			}
			return new BitmapResult(null, 2);
	    } catch (OutOfMemoryError e) {
	    	return new BitmapResult(null, 6);
	    }
	}
	
}
