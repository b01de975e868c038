/*
 * Applies seek bar progress to the camera setting chosen by the owner's mode, and refreshes the
 * owner's value text with what CameraManager returns. Releasing the bar closes the activity's
 * options.
 */
package com.bridelin.movilizer.client.android.ui.multimedia.camera;

import android.hardware.Camera;
import android.widget.SeekBar;

import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.orientation.Orientation;

final class SeekBarChangeHandler
  implements SeekBar.OnSeekBarChangeListener
{
  private CameraOptionSeekbar owner;

  SeekBarChangeHandler(CameraOptionSeekbar caller)
  {
    this.owner = caller;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // fromUser is ignored, so progress set by the plus and minus buttons is applied as well.
    switch (this.owner.mode)
    {
    case 0:
      String focus = CameraManager.getInstance().setFocusMode(progress);
      this.owner.valueView.setText(focus);
      break;
    case 1:
      String flash;
      // Progress 1 turns flash off, and any other value turns it on.
      switch (progress) {
      case 1:
        flash = CameraManager.getInstance().setFlash(false);
        break;
      default:
        flash = CameraManager.getInstance().setFlash(true);
      }
      this.owner.valueView.setText(flash);
      break;
    case 2:
      CameraManager.getInstance().setZoom(progress);
      break;
    case 3:
      CameraManager.getInstance().setExposure(progress);
      break;
    case 4:
      Camera.Size size = CameraManager.getInstance().setPictureSize(progress);
      // Same orientation rule as the owner's constructor: landscape shows width x height, portrait
      // swaps them, and any other orientation leaves the text unchanged.
      if (this.owner.orientation.equals(Orientation.LANDSCAPE)) {
        this.owner.valueView.setText(size.width + " x " + size.height);
      } else {
        if (!this.owner.orientation.equals(Orientation.PORTRAIT))
          break;
        this.owner.valueView.setText(size.height + " x " + size.width);
      }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    // Fires only when a drag ends, not when the buttons change progress.
    this.owner.activity.closeOptions();
  }
}
