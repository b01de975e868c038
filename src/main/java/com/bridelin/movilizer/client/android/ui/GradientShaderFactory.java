/*
 * Supplies a vertical gradient shader for a ShapeDrawable. Each resize builds a new gradient from
 * the top edge to the bottom edge, using the two colors fixed at construction.
 */
package com.bridelin.movilizer.client.android.ui;

import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
    private int startColor = 0;
    private int endColor = 0;

    GradientShaderFactory(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public final Shader resize(int width, int height) {
        Point center1 = new Point(0, 0);
        Point center2 = new Point(0, height);
        // With null positions the three colors are spaced evenly, so the gradient reaches endColor
        // at mid-height and stays solid below.
        return new LinearGradient(center1.x, center1.y, center2.x,
                center2.y, new int[] { startColor,
                        endColor, endColor }, null, Shader.TileMode.REPEAT);
    }
}
