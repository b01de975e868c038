/*
 * Builds a two-color linear gradient each time the drawable reports new bounds, so the gradient
 * spans the drawable's full width or height.
 */
package com.bridelin.movilizer.client.android.ui.util;

import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

final class GradientShaderFactory extends ShapeDrawable.ShaderFactory
{
  private byte orientation;
  private int startColor;
  private int endColor;

  GradientShaderFactory(byte orientation, int startColor, int endColor)
  {
    this.orientation = orientation;
    this.startColor = startColor;
    this.endColor = endColor;
  }

  @Override
  public final Shader resize(int width, int height)
  {
    Point p1 = null;
    Point p2 = null;
    // Orientation 1 runs from left to right across the width, for example x 0 to 200 on a
    // 200-pixel-wide view. Any other value runs from top to bottom.
    if (this.orientation == 1) {
      p1 = new Point(0, 0);
      p2 = new Point(width, 0);
    }
    else {
      p1 = new Point(0, 0);
      p2 = new Point(0, height);
    }

    return new LinearGradient(p1.x, p1.y, p2.x, p2.y, new int[] { this.startColor, this.endColor }, null, Shader.TileMode.REPEAT);
  }
}
