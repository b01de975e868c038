/*
 * A rotatable camera option row with a title, a value text, a seek bar and minus/plus buttons.
 * mode chooses the setting, matching SeekBarChangeHandler: 0 focus, 1 flash, 2 zoom, 3 exposure
 * and 4 picture size. Modes 0, 1 and 4 show a text value; modes 2 and 3 show the seek bar.
 * Progress changes reach CameraManager through SeekBarChangeHandler, and the buttons step progress
 * by one. Each button click pauses and restarts the activity's options timer.
 */
package com.bridelin.movilizer.client.android.ui.multimedia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.CameraActivity;
import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.orientation.Orientation;
import com.bridelin.movilizer.client.android.orientation.OrientationCallback;

public class CameraOptionSeekbar extends RotateLayout
  implements View.OnClickListener, View.OnTouchListener, OrientationCallback
{
  private final TextView title;
  /**
   * Package-private so SeekBarChangeHandler can rewrite it after each change.
   */
  final TextView valueView;
  private final SeekBar seekBar;
  private final LinearLayout minusButton;
  private final LinearLayout plusButton;
  private final ImageView minusIcon;
  private final ImageView plusIcon;
  /**
   * Also read by SeekBarChangeHandler to choose which CameraManager setter runs.
   */
  final int mode;
  /**
   * Cast from the constructor's context, so that context must be a CameraActivity or construction
   * throws ClassCastException.
   */
  final CameraActivity activity;

  public CameraOptionSeekbar(Context context, String titleText, int seekBarMax, int seekBarInitialValue, int mode, Orientation orientation)
  {
    super(context, orientation);

    this.mode = mode;
    this.activity = ((CameraActivity)context);

    // Inflating with this as root attaches the layout to this view, which is why findViewById on
    // this also finds buttonPadding.
    LinearLayout options = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.camera_option_seekbar, this);

    LinearLayout textLayout = (LinearLayout)options.findViewById(R.id.CameraOptionSeekbarMainLayout);

    this.title = ((TextView)options.findViewById(R.id.CameraOptionSeekbarText));
    this.title.setTextColor(context.getResources().getColor(R.color.camera_options_text));
    this.title.setShadowLayer(0.25F, 0.0F, -1.0F, context.getResources().getColor(R.color.camera_options_text_shadow));
    this.title.setText(titleText);

    this.valueView = ((TextView)options.findViewById(R.id.CameraOptionSeekbarValue));
    this.valueView.setTextColor(context.getResources().getColor(R.color.camera_options_valuetext));
    this.valueView.setShadowLayer(0.25F, 0.0F, -1.0F, context.getResources().getColor(R.color.camera_options_valuetext_shadow));

    // Sets the starting value text. Modes 2 and 3 get none, because they show the seek bar
    // instead.
    switch (this.mode)
    {
    case 0:
      this.valueView.setText(CameraManager.getInstance().getFocusModeName());
      break;
    case 1:
      this.valueView.setText(CameraManager.getInstance().getFlashModeName());
      break;
    case 4:
      Camera.Size size = CameraManager.getInstance().getPictureSize();
      // Landscape shows width x height and portrait swaps them, so a 1600x1200 size reads "1200 x
      // 1600". Any other orientation leaves the text unset.
      if (orientation.equals(Orientation.LANDSCAPE)) {
        this.valueView.setText(size.width + " x " + size.height);
      } else {
        if (!orientation.equals(Orientation.PORTRAIT))
          break;
        this.valueView.setText(size.height + " x " + size.width);
      }
      break;
    case 2:
    case 3:
    }
    LinearLayout seekbarPadding = (LinearLayout)options.findViewById(R.id.CameraOptionSeekbarSeekbarLayout);

    this.seekBar = ((SeekBar)options.findViewById(R.id.CameraOptionSeekbarSeekbar));

    // With -1 the bar keeps its inflated max and progress and gets no change listener, so neither
    // dragging nor the buttons reach CameraManager.
    if (seekBarMax != -1) {
      this.seekBar.setMax(seekBarMax);
      this.seekBar.setProgress(seekBarInitialValue);
      this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(this));
    }

    LinearLayout buttonPadding = (LinearLayout)findViewById(R.id.CameraOptionSeekbarButtonView);

    this.minusButton = ((LinearLayout)options.findViewById(R.id.CameraOptionSeekbarMinusButton));
    this.plusButton = ((LinearLayout)options.findViewById(R.id.CameraOptionSeekbarPlusButton));

    this.minusIcon = ((ImageView)options.findViewById(R.id.CameraOptionSeekbarMinusButtonImage));
    this.plusIcon = ((ImageView)options.findViewById(R.id.CameraOptionSeekbarPlusButtonImage));

    this.minusButton.setOnClickListener(this);
    this.minusButton.setOnTouchListener(this);

    this.plusButton.setOnClickListener(this);
    this.plusButton.setOnTouchListener(this);

    // Empties the inflated main layout so its views can be added below directly to this layout, in
    // an order that depends on the mode.
    textLayout.removeAllViews();

    switch (this.mode)
    {
    case 0:
    case 1:
      addView(this.title);
      addView(this.valueView);
      // The buttons appear only for a positive max, so -1 or 0 gives a row with text only.
      if (seekBarMax > 0)
        addView(buttonPadding);
      break;
    case 4:
      addView(this.title);
      addView(this.valueView);
      if (seekBarMax > 0)
        addView(buttonPadding);
      break;
    // Zoom and exposure always get the seek bar and buttons, with no value text.
    case 2:
    case 3:
      addView(this.title);
      addView(seekbarPadding);
      addView(buttonPadding);
    }
  }

  /**
   * Decodes the resource afresh on every call, including each touch down and up.
   */
  private void setButtonImage(ImageView button, int image)
  {
    Bitmap pixmap = BitmapFactory.decodeResource(getResources(), image);

    button.setImageBitmap(pixmap);
  }

  @Override
  public final void onUpright()
  {
    super.onUpright();
    // Mirrors the constructor's landscape case: width x height.
    if (this.mode == 4) {
      Camera.Size size = CameraManager.getInstance().getPictureSize();
      this.valueView.setText(size.width + " x " + size.height);
      this.valueView.invalidate();
    }
  }

  @Override
  public final void onInverted()
  {
    super.onInverted();
    // Mirrors the constructor's portrait case: height x width.
    if (this.mode == 4) {
      Camera.Size size = CameraManager.getInstance().getPictureSize();
      this.valueView.setText(size.height + " x " + size.width);
      this.valueView.invalidate();
    }
  }

  @Override
  public void onClick(View view)
  {
    // Cancelling first and rescheduling after the change keeps the options visible while the user
    // taps repeatedly.
    this.activity.cancelOptionsTimer();
    int progress = this.seekBar.getProgress();
    // Progress is clamped to 0..max, so minus at 0 or plus at max does nothing. A successful
    // setProgress fires the change listener, which applies the value to the camera.
    if (view.equals(this.minusButton)) {
      if (progress - 1 >= 0)
        this.seekBar.setProgress(--progress);
    }
    else if ((view.equals(this.plusButton)) && 
      (progress + 1 <= this.seekBar.getMax())) {
      this.seekBar.setProgress(++progress);
    }

    this.activity.scheduleOptionsTimer();
    invalidate();
  }

  /**
   * Down shows the pressed icon, up the normal one, and other actions change nothing. Returns
   * false so the click still reaches onClick.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    if (view.equals(this.minusButton))
    {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setButtonImage(this.minusIcon, R.drawable.co_minus_neg);
        break;
      case MotionEvent.ACTION_UP:
        setButtonImage(this.minusIcon, R.drawable.co_minus);
        break;
      }
      // Invalidated on every action, even ones that change no icon.
      this.minusButton.invalidate();
    }
    else if (view.equals(this.plusButton))
    {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setButtonImage(this.plusIcon, R.drawable.co_plus_neg);
        break;
      case MotionEvent.ACTION_UP:
        setButtonImage(this.plusIcon, R.drawable.co_plus);
      }
      this.plusButton.invalidate();
    }
    return false;
  }
}
