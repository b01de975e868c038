/*
 * A LinearLayout that draws normally in LANDSCAPE and rotated by -90 degrees in PORTRAIT, and maps
 * touches back into the unrotated layout. onUpright and onInverted switch between the two states.
 * Subclasses read orientation to choose how to present their content.
 */
package com.bridelin.movilizer.client.android.ui.multimedia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.orientation.Orientation;
import com.bridelin.movilizer.client.android.orientation.OrientationCallback;

public class RotateLayout extends LinearLayout
  implements OrientationCallback
{
  private final Matrix matrix = new Matrix();
  private final Matrix inverseMatrix = new Matrix();
  private final float[] touchPoints = new float[2];
  protected Orientation orientation = Orientation.LANDSCAPE;

  public RotateLayout(Context context, Orientation orientation)
  {
    super(context);
    // The inverse, a +90 rotation, is used only to map touch points.
    this.matrix.postRotate(-90.0F);
    this.matrix.invert(this.inverseMatrix);

    this.orientation = orientation;
  }

  @Override
  public void onUpright()
  {
    this.orientation = Orientation.LANDSCAPE;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Any orientation other than LANDSCAPE or PORTRAIT draws no children.
    if (this.orientation.equals(Orientation.LANDSCAPE))
    {
      super.dispatchDraw(canvas);
    } else {
      if (!this.orientation.equals(Orientation.PORTRAIT)) {
        return;
      }
      Rect rect = canvas.getClipBounds();

      canvas.save();
      // The pivot uses the width for both coordinates. A clip 200 wide pivots at (100,100).
      canvas.rotate(-90.0F, rect.width() / 2, rect.width() / 2);
      super.dispatchDraw(canvas);
      canvas.restore();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    boolean ans = true;

    if (this.orientation.equals(Orientation.LANDSCAPE)) {
      ans = super.dispatchTouchEvent(event);
    } else {
      this.touchPoints[0] = event.getX();
      this.touchPoints[1] = event.getY();
      // The inverse rotation turns (x,y) into (-y,x), and adding the width gives (width - y, x).
      // For a 200-wide view, a touch at (30,50) becomes (150,30).
      this.inverseMatrix.mapPoints(this.touchPoints);
      event.setLocation(getWidth() + this.touchPoints[0], this.touchPoints[1]);
      ans = super.dispatchTouchEvent(event);

      // Redraws after every rotated touch so pressed states show. Every non-landscape orientation
      // takes this path, not only PORTRAIT.
      invalidate();
    }

    return ans;
  }

  @Override
  public void onInverted()
  {
    this.orientation = Orientation.PORTRAIT;
  }
}
