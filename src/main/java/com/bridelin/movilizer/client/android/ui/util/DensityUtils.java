/*
 * Converts between dp and pixels using the ratio of densityDpi to DisplayMetrics.DENSITY_DEFAULT.
 * It also maps an activity's display density to a DensityBucket and scales a width and height by a
 * factor.
 */
package com.bridelin.movilizer.client.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public final class DensityUtils {

    /**
     * @param dp dp
     * @param context context
     * @return px size
     */
    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        // At densityDpi 320 the factor is 2.0, so 10 dp gives 20 px. Results below one pixel are
        // raised to 1.0, so 0.3 dp at densityDpi 160 returns 1.0.
        float d = r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float res = d * dp;
        return res < 1.0f ? 1.0f : res;
    }

    /**
     * @param px px
     * @param context context
     * @return dp size
     */
    public static float pxToDp(float px, Context context) {
        Resources r = context.getResources();
        float d = r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        // The inverse conversion, without the one-pixel floor.
        return px / d;
    }

    /**
     * @param activity activity
     * @return density
     */
    public static DensityBucket getDensityBucket(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float density = metrics.density;

        DensityBucket result;

        // Compares exact float values against the standard factors. Any value strictly between 1.0
        // and 1.5 counts as TVDPI, and anything unmatched, such as 2.625 or 4.0, returns MDPI.
        if (density == 0.75f) {
            result = DensityBucket.LDPI;
        } else if (density == 1.0f) {
            result = DensityBucket.MDPI;
        } else if ((density > 1.0f) && (density < 1.5f)) {
            result = DensityBucket.TVDPI;
        } else if (density == 1.5f) {
            result = DensityBucket.HDPI;
        } else if (density == 2.0f) {
            result = DensityBucket.XHDPI;
        } else if (density == 3f) {
            result = DensityBucket.XXHDPI;
        } else {
            return DensityBucket.MDPI;
        }

        return result;
    }

    /**
     * @param width original width
     * @param height original height
     * @param sMultiplier multiplier
     * @return resulting size
     */
    public static Size scaleSize(int width, int height, float sMultiplier) {
        // Each product is truncated toward zero, so 7 × 1.5 = 10.5 gives 10.
        return new Size((int) (width * sMultiplier), (int) (height * sMultiplier));
    }

}
