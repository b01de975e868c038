/*
 * A viewfinder overlay drawn around CameraManager's framing rect. It masks everything outside the
 * rect, draws a two-pixel border and, in capture mode, four corner brackets around the view
 * centre. The setters only change fields, so the view must be invalidated before a change shows.
 */
package com.bridelin.movilizer.client.android.ui.multimedia.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.demo.app.R;

public final class CameraSurfaceBorder extends View
{
  /**
   * Picks the capturing colour instead of the normal frame colour for the border and brackets.
   */
  private boolean capturing = false;
  /**
   * Defaults to true, so the brackets are drawn until this is switched off.
   */
  private boolean captureMode = true;

  /**
   * The paint and rectangle are reused on every draw and reset before each use.
   */
  private final Paint paint = new Paint();
  private final Rect bounds = new Rect();
  private final int maskColor;
  private final int frameColor;
  private final int capturingColor;

  public CameraSurfaceBorder(Context context, AttributeSet attrs) {
    super(context, attrs);
    Resources resources = getResources();

    this.maskColor = resources.getColor(R.color.viewfinder_mask);
    this.frameColor = resources.getColor(R.color.viewfinder_frame);
    this.capturingColor = resources.getColor(R.color.viewfinder_frame_capturing);
  }

  @Override
  public final void onDraw(Canvas canvas) {
    Rect frame = CameraManager.getInstance().getFramingRect();

    int width = canvas.getWidth();
    int height = canvas.getHeight();

    this.paint.setColor(this.maskColor);

    // The four mask bands treat the frame's right and bottom edges as inclusive, hence the +1. For
    // frame (100,50)-(300,250) on 400x300, the bands are: top rows 0–49; left columns 0–99 and
    // right columns from 301, both over rows 50–250; bottom rows from 251.
    this.bounds.set(0, 0, width, frame.top);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(0, frame.top, frame.left, frame.bottom + 1);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(frame.right + 1, frame.top, width, frame.bottom + 1);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(0, frame.bottom + 1, width, height);
    canvas.drawRect(this.bounds, this.paint);

    if (this.capturing)
      this.paint.setColor(this.capturingColor);
    else {
      this.paint.setColor(this.frameColor);
    }

    // Each border side is two pixels thick and stays inside the inclusive frame edges. The paint
    // keeps this colour for the brackets below.
    this.bounds.set(frame.left, frame.top, frame.right + 1, frame.top + 2);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1);
    canvas.drawRect(this.bounds, this.paint);
    this.bounds.set(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1);
    canvas.drawRect(this.bounds, this.paint);

    if (this.captureMode)
    {
      // The brackets centre on the canvas, not on the frame, so they line up with the frame only
      // when the frame is centred.
      Point center = new Point(width / 2, height / 2);
      // Example: a 400x300 frame gives brackets at centre ±50 across and ±37 down, with arms 25
      // and 18 long.
      int focusHeight = frame.height() / 4;
      int focusWidth = frame.width() / 4;
      Point focus0 = new Point(center.x - focusWidth / 2, center.y - focusHeight / 2);
      Point focus1 = new Point(center.x - focusWidth / 2, center.y + focusHeight / 2);
      Point focus2 = new Point(center.x + focusWidth / 2, center.y - focusHeight / 2);
      Point focus3 = new Point(center.x + focusWidth / 2, center.y + focusHeight / 2);

      // Each corner gets a horizontal and a vertical arm pointing inward, each a quarter of that
      // bracket side long.
      canvas.drawLine(focus0.x, focus0.y, focus0.x + focusWidth / 4, focus0.y, this.paint);
      canvas.drawLine(focus0.x, focus0.y, focus0.x, focus0.y + focusHeight / 4, this.paint);
      canvas.drawLine(focus2.x, focus2.y, focus2.x - focusWidth / 4, focus2.y, this.paint);
      canvas.drawLine(focus2.x, focus2.y, focus2.x, focus2.y + focusHeight / 4, this.paint);
      canvas.drawLine(focus1.x, focus1.y, focus1.x, focus1.y - focusHeight / 4, this.paint);
      canvas.drawLine(focus1.x, focus1.y, focus1.x + focusWidth / 4, focus1.y, this.paint);
      canvas.drawLine(focus3.x, focus3.y, focus3.x - focusWidth / 4, focus3.y, this.paint);
      canvas.drawLine(focus3.x, focus3.y, focus3.x, focus3.y - focusHeight / 4, this.paint);
    }
  }

  public final void setCaptureMode(boolean mode) {
    this.captureMode = mode;
  }

  public final void setCapturing(boolean capturing) {
    this.capturing = capturing;
  }
}
