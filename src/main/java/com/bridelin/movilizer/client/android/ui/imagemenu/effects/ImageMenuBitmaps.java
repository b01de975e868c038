/*
 * Builds framed bitmaps for the image menu and computes centring offsets. withRoundedFrame copies
 * an image onto a rounded, theme-coloured background with a slightly darker outline.
 * lowerColorContrast supplies the darker outline channels.
 */
package com.bridelin.movilizer.client.android.ui.imagemenu.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;

/**
 * Utility functions used by Movilizer classes.
 */
public final class ImageMenuBitmaps {

	/**
	 * Centres an item of itemSize on the point perMille thousandths along baseSize; integer
	 * division truncates. Example: 500, 200, 40 gives 100 - 20 = 80.
	 */
	public static int computeOffset(int perMille, int baseSize, int itemSize) {
		return (perMille * baseSize) / 1000 - (itemSize / 2);
	}

	/**
	 * Returns a new ARGB_8888 bitmap the same size as the input, or null for a null input. A null
	 * theme throws when its color is read.
	 */
	public static Bitmap withRoundedFrame(Bitmap initialBitmap, Theme portalTheme) {
		if (initialBitmap == null)
			return null;
		Bitmap bitmapNew = Bitmap.createBitmap(initialBitmap.getWidth(),
				initialBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapNew);

		Paint paint = new Paint();
		// Both corner radii are 3 pixels, applied to the fill and to the outline.
		int rx = 3;
		int ry = 3;
		int color = ViewStyles.stripAlpha(portalTheme.getColor6());
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		// Each outline channel is the fill channel darkened by 16, so the outline is one shade
		// darker than the fill.
		int redLine = lowerColorContrast(red);
		int greenLine = lowerColorContrast(green);
		int blueLine = lowerColorContrast(blue);

		// Draw the fill
		paint.setColor(Color.rgb(red, green, blue));
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL);
		canvas.drawRoundRect(new RectF(0, 0, initialBitmap.getWidth(),
				initialBitmap.getHeight()), rx, ry, paint);

		// Draw the line
		paint.setColor(Color.rgb(redLine, greenLine, blueLine));
		// The same paint is reused, so only its color and style change between the fill and the
		// outline.
		paint.setStyle(Style.STROKE);
		canvas.drawRoundRect(new RectF(0, 0, initialBitmap.getWidth(),
				initialBitmap.getHeight()), rx, ry, paint);

		// Draw the initial Bitmap
		canvas.drawBitmap(initialBitmap, new Matrix(), paint);

		// The source is drawn last at the origin, so wherever it is opaque it covers the fill and
		// outline.
		return bitmapNew;
	}

	/**
	 * Subtracts 16 from one 0–255 channel and floors at 0. For example, 200 gives 184, while 16
	 * and 10 both give 0.
	 */
	private static int lowerColorContrast(int originalColor) {
		if (originalColor > 0x0010)
			return originalColor - 0x0010;
		return 0x0000;
	}
}
