/*
 * Static helpers that turn byte arrays into bitmaps in a chosen pixel format, turn bitmaps back
 * into PNG or JPEG bytes, and scale bitmaps. Decoders return null for null input and encoders
 * return an empty array; neither throws in that case.
 */
package com.bridelin.movilizer.client.android.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BitmapCodec {

	public static Bitmap scaleByFactor(final Bitmap bitmap, final float factor) {
		// Sizes are truncated toward zero: a 100x50 bitmap at factor 0.33 becomes 33x16.
		final int width = (int) (bitmap.getWidth() * factor);
		final int height = (int) (bitmap.getHeight() * factor);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap scaleToWidth(final Bitmap bitmap, final int width) {
		// The height uses the same ratio as the width, so the aspect is kept: 200x100 scaled to
		// width 50 gives factor 0.25 and height 25.
		final float factor = width / (float) bitmap.getWidth();
		final int height = (int) (factor * bitmap.getHeight());

		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap decodeRgb565(byte[] image, int sampleSize) {
		if (image == null) {
			return null;
		}
		Bitmap.Config config = Bitmap.Config.RGB_565;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		// sampleSize is handed to the decoder unchanged; a value of 4 yields about a quarter of
		// the width and height.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

	public static byte[] encodePng(final Bitmap image) {
		if (image!=null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// PNG is lossless, so the quality value 85 has no effect on the output here.
				image.compress(Bitmap.CompressFormat.PNG, 85, out);
				return out.toByteArray();
			}
			finally {
				try {
					out.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}
		return new byte[0];
	}
	
	public static Bitmap decodeArgb8888(byte[] image, int sampleSize) {
		if (image == null) {
			return null;
		}
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

	public static byte[] encodeJpeg(final Bitmap image) {
		if (image!=null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// Quality is fixed at 85 here; encodeJpegQuality takes it from the caller instead.
				image.compress(Bitmap.CompressFormat.JPEG, 85, out);
				return out.toByteArray();
			}
			finally {
				try {
					out.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}
		return new byte[0];
	}
	
	public static byte[] encodeJpegQuality(final Bitmap image, int quality) {
		if (image!=null) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				image.compress(Bitmap.CompressFormat.JPEG, quality, out);
				return out.toByteArray();
			}
			finally {
				try {
					out.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
		}
		return new byte[0];
	}

	public static Bitmap decodeArgb4444(byte[] image, int sampleSize) {
		if (image == null) {
			return null;
		}
		// ARGB_4444 keeps an alpha channel at 4 bits per channel and uses half the memory of
		// ARGB_8888; RGB_565 has no alpha.
		Bitmap.Config config = Bitmap.Config.ARGB_4444;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

}
