/*
 * Hosts a SurfaceView for the camera preview. The camera is opened in the constructor through
 * CameraManager. The preview starts when the surface is created, and the camera is stopped and
 * closed when the surface is destroyed. onMeasure caches the preview size, which onLayout uses to
 * centre the child horizontally, scaled to the view's height.
 */
package com.bridelin.movilizer.client.android.ui.multimedia.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;

public class CameraSurfaceView extends ViewGroup
  implements SurfaceHolder.Callback
{
  private final SurfaceView surfaceView;
  private final SurfaceHolder surfaceHolder;
  private final Context context;
  /**
   * False if openCamera returned false or threw. It is reset once the surface is destroyed.
   */
  private boolean opened = false;
  private Camera.Size previewSize;

  public CameraSurfaceView(Context context, String[] permissions, String[] rationales)
  {
    super(context);

    this.context = context;

    this.surfaceView = new SurfaceView(context);
    addView(this.surfaceView);

    this.surfaceHolder = this.surfaceView.getHolder();
    this.surfaceHolder.addCallback(this);

    // Older Android versions need push buffers for the camera preview.
    this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    // Any exception from opening is treated as a failed open rather than passed on.
    try
    {
      this.opened = CameraManager.getInstance().openCamera(this.context, permissions, rationales);
    } catch (Exception ioe) {
      this.opened = false;
    }
  }

  public final boolean isOpened()
  {
    return this.opened;
  }

  public final SurfaceHolder getSurfaceHolder() {
    return this.surfaceHolder;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    View child = getChildAt(0);

    if (changed)
    {
      WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // The child is laid out only when this view's right edge matches the display width.
      int displayWidth = display.getWidth();

      // If the widths differ, or nothing changed, the child is not laid out again.
      if (right == displayWidth)
      {
        int width = right - left;
        int height = bottom - top;

        // Relies on previewSize set in onMeasure, which runs before layout. For example, a scaled
        // width of 960 in a 1280-wide view gives an xOffset of 160, so the child spans 160..1120.
        // A scaled width larger than the view makes the offset negative, and the child overhangs
        // both sides.
        float scale = (float) height / this.previewSize.height;

        int scaledChildWidth = DensityUtils.scaleSize(this.previewSize.width, this.previewSize.height, scale).getWidth();
        int xOffset = (width - scaledChildWidth) / 2;

        child.layout(xOffset, 0, width - xOffset, height);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    this.previewSize = CameraManager.getInstance().getPreviewSize();

    // The view reports only its suggested minimum size, resolved against the parent's specs. The
    // child SurfaceView is never measured here.
    setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
  {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    CameraManager.getInstance().startPreview(holder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The preview is stopped before the camera is closed.
    CameraManager.getInstance().stopPreview();
    CameraManager.getInstance().closeCamera();
    this.opened = false;
  }
}
