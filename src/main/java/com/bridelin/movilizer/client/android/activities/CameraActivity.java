/*
 * Runs a full-screen camera screen that shows the live preview between two button bars, lets the
 * user adjust flash, focus, zoom, brightness and resolution through a temporary seekbar, captures
 * a picture, and returns it to the caller. onCreate builds the layout and drops buttons for
 * features the camera lacks. Clicks go through onClick, and touches only swap button artwork. The
 * orientation monitor calls onUpright and onInverted to rotate the icons. A Timer posts a timeout
 * to uiHandler two seconds after an options seekbar opens. The CameraManager singleton holds the
 * camera state, and onPause and onResume close and reopen it.
 */
package com.bridelin.movilizer.client.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.orientation.Orientation;
import com.bridelin.movilizer.client.android.orientation.OrientationCallback;
import com.bridelin.movilizer.client.android.orientation.OrientationMonitor;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.multimedia.camera.CameraOptionSeekbar;
import com.bridelin.movilizer.client.android.ui.multimedia.camera.CameraSurfaceBorder;
import com.bridelin.movilizer.client.android.ui.multimedia.camera.CameraSurfaceView;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.timer.MessageTimerTask;

import java.util.Timer;

/**
 * Activity that is responsible for capturing images
 */
public final class CameraActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, OrientationCallback
{

    /**
     * The option buttons stay null when their feature is unsupported, so every later use checks
     * for null first.
     */
    private LinearLayout brightnessButton;
    private LinearLayout flashButton;
    private LinearLayout autoFocusButton;
    private ImageView flashButtonImage;
    private ImageView brightnessButtonImage;
    private ImageView autoFocusButtonImage;
    private LinearLayout captureButton;
    private ImageView captureButtonImage;
    private LinearLayout optionsView;
    private CameraOptionSeekbar optionsSeekbar;
    /**
     * Rebuilt on each scheduleOptionsTimer call and cancelled by cancelOptionsTimer; when it fires
     * it posts camera_options_timeout to uiHandler.
     */
    private MessageTimerTask timeoutTask;
    private Timer timer;
    /**
     * Side length of the square options view, set in onCreate to four fifths of the display
     * height.
     */
    private int optionsSize = 0;

    @Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Never set to true, so the method always returns false; Android then still runs the
		// view's own touch handling, which is what delivers the click to onClick.
		boolean isHandled = false;

		if (v.equals(captureButton))
		{
			switch (event.getAction())
			{
			// Shows the "_neg" pressed artwork while the finger is down and restores the normal
			// artwork on release. The same pattern repeats for every button below.
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.captureButtonImage,
						R.drawable.co_capture_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.captureButtonImage,
						R.drawable.co_capture);
				break;
			}
			// Forces a redraw so the swapped bitmap appears at once.
			this.captureButtonImage.invalidate();
		}
		else if (v.equals(this.imageOkButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.imageOkButtonImage,
						R.drawable.co_imageok_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.imageOkButtonImage,
						R.drawable.co_imageok);
				break;
			}
			this.imageOkButtonImage.invalidate();
		}
		else if (v.equals(this.recaptureButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.recaptureButtonImage,
						R.drawable.co_recapture_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.recaptureButtonImage,
						R.drawable.co_recapture);
				break;
			}
			this.recaptureButtonImage.invalidate();
		}
		else if (v.equals(this.flashButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.flashButtonImage,
						R.drawable.co_flash_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.flashButtonImage,
						R.drawable.co_flash);
				break;
			}
			this.flashButtonImage.invalidate();
		}
		else if (v.equals(this.autoFocusButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.autoFocusButtonImage,
						R.drawable.co_focus_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.autoFocusButtonImage,
						R.drawable.co_focus);
				break;
			}
			this.autoFocusButtonImage.invalidate();
		}
		else if (v.equals(this.resolutionButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.resolutionButtonImage,
						R.drawable.co_resolution_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.resolutionButtonImage,
						R.drawable.co_resolution);
				break;
			}
			this.resolutionButtonImage.invalidate();
		}
		else if (v.equals(this.zoomButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.zoomButtonImage,
						R.drawable.co_zoom_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.zoomButtonImage,
						R.drawable.co_zoom);
				break;
			}
			this.zoomButtonImage.invalidate();
		}
		else if (v.equals(this.brightnessButton))
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.setButtonImage(
						this.brightnessButtonImage,
						R.drawable.co_brightness_neg);
				break;
			case MotionEvent.ACTION_UP:
				this.setButtonImage(this.brightnessButtonImage,
						R.drawable.co_brightness);
				break;
			}
			this.brightnessButtonImage.invalidate();
		}

		return isHandled;
	}

	/**
	 * Decodes the drawable into a new Bitmap on every call, so each press and release allocates a
	 * fresh image.
	 */
	private void setButtonImage(ImageView imageButton, int drawableId)
	{
		imageButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				drawableId));
	}

	/**
	 * Left button bar
	 */
	private LinearLayout leftButtonBar;

	/**
	 * zoom button
	 */
	private LinearLayout zoomButton;

	/**
	 * resolution button
	 */
	private LinearLayout resolutionButton;

    /**
     * zoom button image
     */
    private ImageView zoomButtonImage;

    /**
     * resolution button image
     */
    private ImageView resolutionButtonImage;

	/**
	 * Width of the flash icon, used as the lower bound for the width of each button bar.
	 */
	private int minMargin;

	/**
	 * Camera preview dimensions, used with displaySize to work out how wide the side bars must be.
	 */
	private Camera.Size previewSize;

	/**
	 * Display dimensions
	 */
	private Size displaySize;

	/**
	 * Main frame layout
	 */
	private FrameLayout mainFrame;

	/**
	 * Field to enable ui inversion
	 */
	private boolean forceRotate = false;

	/**
	 * Spacer between the two button bars
	 */
	private LinearLayout spacer;

	/**
	 * Button bar for the right bar button
	 */
	private LinearLayout rightButtonBar;

	/**
	 * Layout holding the button bars
	 */
	private LinearLayout buttonsView;

	/**
	 * Camera surface view
	 */
	private CameraSurfaceView cameraView;
	/**
	 * Camera surface view border
	 */
	CameraSurfaceBorder viewfinder;

	/**
	 * Logic to handle Sensor rotation
	 */
	private OrientationMonitor orientationSensor;

	/**
	 * Flag for detecting equipped sensors
	 */
	private boolean hasSensor = false;

	/**
	 * Current orientation of the ui.
	 */
	Orientation orientation = Orientation.LANDSCAPE;
	
	private String flashText;
	private String autoFocusText;
	private String zoomText;
	private String brightnessText;
	private String resolutionText;

	/**
	 * Called by the orientation sensor; turns the ui to landscape
	 */
	@Override
	public void onUpright()
	{
		// Acts only on a real change, so repeated sensor reports do not restart the animation. An
		// open seekbar is told as well, so its contents turn with the buttons.
		if (!this.orientation.equals(Orientation.LANDSCAPE))
		{
			this.animateRotation(Orientation.LANDSCAPE);
			this.orientation = Orientation.LANDSCAPE;
            if(this.optionsSeekbar != null){
                this.optionsSeekbar.onUpright();
            }
		}
	}

	/**
	 * Called by the orientation sensor; turns the ui to portrait
	 */
	@Override
	public void onInverted()
	{
		if (!this.orientation.equals(Orientation.PORTRAIT))
		{
			this.animateRotation(Orientation.PORTRAIT);
			this.orientation = Orientation.PORTRAIT;
            if(this.optionsSeekbar != null){
                this.optionsSeekbar.onInverted();
            }
		}
	}

	/**
	 * Rotates the button images towards the given orientation
	 * 
	 * @param orientation
	 *            { enum: Orientation}
	 */
	private void animateRotation(Orientation orientation)
	{
		// Each branch shares one Animation instance across all button images, so they turn in step
		// over 250 ms at constant speed.
		if (orientation.equals(Orientation.PORTRAIT))
		{
			Animation rotateAnim = AnimationUtils.loadAnimation(this,
					R.anim.rotate_buttons);
			rotateAnim.setInterpolator(new LinearInterpolator());
			rotateAnim.setDuration(250);
			// Image fields are still null if onCreate finished early because the camera failed to
			// open.
			if (this.captureButtonImage != null)
			{
				this.captureButtonImage.startAnimation(rotateAnim);
			}
			if (this.flashButtonImage != null)
			{
				this.flashButtonImage.startAnimation(rotateAnim);
			}
			if (this.autoFocusButtonImage != null)
			{
				this.autoFocusButtonImage.startAnimation(rotateAnim);
			}
			if (this.zoomButtonImage != null)
			{
				this.zoomButtonImage.startAnimation(rotateAnim);
			}
			if (this.brightnessButtonImage != null)
			{
				this.brightnessButtonImage.startAnimation(rotateAnim);
			}
			if (this.resolutionButtonImage != null)
			{
				this.resolutionButtonImage.startAnimation(rotateAnim);
			}
			if (this.imageOkButtonImage != null)
			{
				this.imageOkButtonImage.startAnimation(rotateAnim);
			}
			if (this.recaptureButtonImage != null)
			{
				this.recaptureButtonImage.startAnimation(rotateAnim);
			}
		}
		else if (orientation.equals(Orientation.LANDSCAPE))
		{
			Animation rotateAnim = AnimationUtils.loadAnimation(this,
					R.anim.rotate_buttons_back);
			rotateAnim.setInterpolator(new LinearInterpolator());
			rotateAnim.setDuration(250);
			if (this.captureButtonImage != null)
			{
				this.captureButtonImage.startAnimation(rotateAnim);
			}
			if (this.flashButtonImage != null)
			{
				this.flashButtonImage.startAnimation(rotateAnim);
			}
			if (this.autoFocusButtonImage != null)
			{
				this.autoFocusButtonImage.startAnimation(rotateAnim);
			}
			if (this.zoomButtonImage != null)
			{
				this.zoomButtonImage.startAnimation(rotateAnim);
			}
			if (this.brightnessButtonImage != null)
			{
				this.brightnessButtonImage.startAnimation(rotateAnim);
			}
			if (this.resolutionButtonImage != null)
			{
				this.resolutionButtonImage.startAnimation(rotateAnim);
			}
			if (this.imageOkButtonImage != null)
			{
				this.imageOkButtonImage.startAnimation(rotateAnim);
			}
			if (this.recaptureButtonImage != null)
			{
				this.recaptureButtonImage.startAnimation(rotateAnim);
			}
		}
	}
	
	/**
	 * Safe to call when nothing is scheduled. A cancelled Timer cannot accept new tasks, which is
	 * why scheduleOptionsTimer always builds a new one.
	 */
	public final void cancelOptionsTimer(){
        if(this.timer != null){
        	this.timer.cancel();
        }
        if(this.timeoutTask != null){
        	this.timeoutTask.cancel();
        }
	}

	public final void scheduleOptionsTimer(){
        // Leaves capture mode on the viewfinder while a seekbar is shown. closeOptions turns it
        // back on.
        this.viewfinder.setCaptureMode(false);
		this.timeoutTask = new MessageTimerTask(this.uiHandler,
				R.id.camera_options_timeout);
		this.timer = new Timer();
		// Fires once, two seconds from now, on the Timer's own thread. The task is handed
		// uiHandler so that the timeout can be handled on the UI thread.
		this.timer.schedule(this.timeoutTask, 2000L);
	}

	/**
	 * Needs optionsView and viewfinder, which exist only after onCreate got past the camera check.
	 * Clearing optionsSeekbar also stops onUpright and onInverted from forwarding to a seekbar
	 * that is gone.
	 */
	public final void closeOptions(){
        if(this.optionsSeekbar != null){
                this.optionsSeekbar.setVisibility(View.GONE);
                this.optionsSeekbar = null;
        }
        this.optionsView.removeAllViews();
        this.viewfinder.setCaptureMode(true);
	}
	
	/**
	 * Handles clicks on the camera buttons and the options view
	 */
	@Override
	public void onClick(View view)
	{
		// Runs first on every click, so a pending timeout never fires after the user has moved on.
		// A seekbar that is reopened gets a fresh two-second window.
		this.cancelOptionsTimer();
		if (view.equals(this.captureButton))
		{
			/**
			 * capture the next frame
			 */
			if (!this.captureInProgress)
			{
				// The flag blocks a second capture until it is cleared again. Emptying both bars
				// hides every button while the picture is taken.
				this.closeOptions();
				this.captureInProgress = true;
				this.viewfinder.setCapturing(captureInProgress);
				this.viewfinder.setCaptureMode(true);
				this.viewfinder.invalidate();
				this.leftButtonBar.removeAllViews();
				this.rightButtonBar.removeAllViews();
				this.leftButtonBar.invalidate();
				this.rightButtonBar.invalidate();
				// With autofocus enabled, focusing is requested first and the result arrives at
				// uiHandler as auto_focus. Otherwise the picture is taken directly and the data
				// arrives as image_data.
				if (CameraManager.getInstance().isAutoFocusEnabled())
				{
					CameraManager.getInstance().requestAutoFocus(this.uiHandler, R.id.auto_focus);
				}
				else
				{
					CameraManager.getInstance().takePicture(this.uiHandler, R.id.image_data);
				}
			}
		}
		else if (view.equals(this.optionsView)){
			this.closeOptions();
		}
		else if (view.equals(this.flashButton))
		{
			/**
			 * open flash options
			 */
			this.closeOptions();
			// The seekbar maximum is the last valid index. For example, 3 supported flash modes
			// give a range of 0 to 2. Each option passes a different fifth argument: focus 0,
			// flash 1, zoom 2, brightness 3, resolution 4.
			int currentFlashOption = CameraManager.getInstance().getFlashModeIndex();
			int maxFlashOption = CameraManager.getInstance().getSupportedFlashModes().size();
			this.optionsSeekbar = new CameraOptionSeekbar(this , this.flashText, maxFlashOption -1, currentFlashOption, 1, this.orientation);
			this.optionsSeekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			this.optionsSeekbar.setOrientation(LinearLayout.VERTICAL);
			this.optionsSeekbar.setGravity(Gravity.CENTER);
			// The old seekbar is removed before the new one is added, so only one seekbar is ever
			// shown. The timeout then starts for it.
			this.optionsView.removeAllViews();
			this.optionsView.addView(this.optionsSeekbar);
			this.optionsView.invalidate();
			this.scheduleOptionsTimer();
		}
		else if (view.equals(this.autoFocusButton))
		{
			/**
			 * open focus options
			 */
			this.closeOptions();
            int currentAutoFocus = CameraManager.getInstance().getFocusModeIndex();
            // The focus maximum also comes from a count, so 1 is subtracted here as well.
            int maxAutoFocus = CameraManager.getInstance().getFocusModeCount();
            this.optionsSeekbar = new CameraOptionSeekbar(this , this.autoFocusText, maxAutoFocus -1, currentAutoFocus, 0, this.orientation);
            this.optionsSeekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            this.optionsSeekbar.setOrientation(LinearLayout.VERTICAL);
            this.optionsSeekbar.setGravity(Gravity.CENTER);
            this.optionsView.removeAllViews();
            this.optionsView.addView(this.optionsSeekbar);
            this.optionsView.invalidate();
			this.scheduleOptionsTimer();
		}
		else if (view.equals(this.zoomButton))
		{
			/**
			 * open zoom options
			 */
			this.closeOptions();
			int currentZoom = CameraManager.getInstance().getZoom();
			int maxZoom = CameraManager.getInstance().getMaxZoom();
			// Zoom and brightness pass their maximum value unchanged, because getMaxZoom and
			// getMaxBrightness return a top value rather than a count.
			this.optionsSeekbar = new CameraOptionSeekbar(this , this.zoomText, maxZoom, currentZoom, 2, this.orientation);
			this.optionsSeekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			this.optionsSeekbar.setOrientation(LinearLayout.VERTICAL);
			this.optionsSeekbar.setGravity(Gravity.CENTER);
			this.optionsView.removeAllViews();
			this.optionsView.addView(this.optionsSeekbar);
			this.optionsView.invalidate();
			this.scheduleOptionsTimer();
		}
		else if (view.equals(this.brightnessButton))
		{
			/**
			 * open brightness options
			 */
			this.closeOptions();
			int currentBrightness = CameraManager.getInstance().getBrightness();
			int maxBrightness = CameraManager.getInstance().getMaxBrightness();
			this.optionsSeekbar = new CameraOptionSeekbar(this , this.brightnessText, maxBrightness, currentBrightness, 3, this.orientation);
			this.optionsSeekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			this.optionsSeekbar.setOrientation(LinearLayout.VERTICAL);
			this.optionsSeekbar.setGravity(Gravity.CENTER);
			this.optionsView.removeAllViews();
			this.optionsView.addView(this.optionsSeekbar);
			this.optionsView.invalidate();
			this.scheduleOptionsTimer();
		}
		else if (view.equals(this.resolutionButton))
		{
			/**
			 * open resolution options
			 */
			this.closeOptions();
            int currentResolution = CameraManager.getInstance().getResolutionIndex();
            // Resolution works like flash: the size of the list minus one gives the top index.
            int maxResolution = CameraManager.getInstance().getSupportedResolutions().size();
            this.optionsSeekbar = new CameraOptionSeekbar(this , this.resolutionText, maxResolution -1, currentResolution, 4, this.orientation);
            this.optionsSeekbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            this.optionsSeekbar.setOrientation(LinearLayout.VERTICAL);
            this.optionsSeekbar.setGravity(Gravity.CENTER);
            this.optionsView.removeAllViews();
            this.optionsView.addView(this.optionsSeekbar);
            this.optionsView.invalidate();
            this.scheduleOptionsTimer();
		}
		else if (view.equals(this.recaptureButton))
		{
			/**
			 * go in capturing mode
			 */
			this.leftButtonBar.removeAllViews();
			if (this.flashButton != null)
			{
				this.leftButtonBar.addView(this.flashButton);
			}
			if (this.autoFocusButton != null)
			{
				this.leftButtonBar.addView(this.autoFocusButton);
			}
			if (this.zoomButton != null)
			{
				this.leftButtonBar.addView(this.zoomButton);
			}
			if (this.brightnessButton != null)
			{
				this.leftButtonBar.addView(this.brightnessButton);
			}
			if (this.resolutionButton != null)
			{
				this.leftButtonBar.addView(this.resolutionButton);
			}
			this.rightButtonBar.removeAllViews();
			this.rightButtonBar.addView(this.captureButton);
			this.leftButtonBar.invalidate();
			this.rightButtonBar.invalidate();
			// Stopping and then restarting the preview on the current surface brings the live
			// image back after the capture froze it.
			CameraManager.getInstance().stopPreview();
			CameraManager.getInstance().startPreview(this.cameraView.getSurfaceHolder());
			this.viewfinder.setCaptureMode(true);
		}
		else if (view.equals(this.imageOkButton) && this.imageData != null)
		{
			/*
			 * return activity with captured image
			 */
			Intent i = new Intent();
			// The caller reads the result from these extra keys: "imageData", "rotate" and
			// "imageFileName".
			i.putExtra("imageData", this.imageData);
			i.putExtra("rotate", this.imageRotated);
			i.putExtra("imageFileName", this.imageFileName);
			this.setResult(Activity.RESULT_OK, i);
			this.finish();
		}
	}

	/**
	 * Button for confirmation of the image
	 */
	private LinearLayout imageOkButton;
	/**
	 * Button for recapture of the image
	 */
	private LinearLayout recaptureButton;
	/**
	 * Button image for confirmation of the image
	 */
	private ImageView imageOkButtonImage;
	/**
	 * Button image for recapture of the image
	 */
	private ImageView recaptureButtonImage;

	/**
	 * Status flag for image capture
	 */
	boolean captureInProgress = false;

	/**
	 * true while the activity is paused
	 */
	private boolean paused = false;

	/**
	 * Image Data, returned from Camera
	 */
	String imageData = null;

	/**
	 * Whether the image has to be rotated
	 */
	boolean imageRotated = false;

	/**
	 * File name of the captured image
	 */
	String imageFileName = null;

	/**
	 * Handler for UI update events
	 */
	final Handler uiHandler = new CameraHandler(this);

	/**
	 * Metric values of the screen
	 */
	private DisplayMetrics displayMetrics;

	/**
	 * Size of left button bar
	 */
	private Size leftBarSize;

	/**
	 * Size of right button bar
	 */
	private Size rightBarSize;

	/**
	 * Size of spacer
	 */
	private Size spacerSize;

	/**
	 * Builds the camera preview, the button bars and the options view
	 */
	@Override
	public void onCreate(Bundle savedInstance)
	{
		// requestWindowFeature must run before setContentView, or Android rejects it.
		super.onCreate(savedInstance);
		Window window = this.getWindow();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.camera_activity);
		this.displayMetrics = new DisplayMetrics();
		Display screen = this.getWindowManager().getDefaultDisplay();
		screen.getMetrics(this.displayMetrics);

		// getOrientation returns the rotation constant, which is the same value getRotation
		// returns.
		int rotation = screen.getOrientation();
		// derive the ui orientation from the display rotation and the screen size
		switch (rotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// At rotation 0 or 180 a wider than tall screen means the device is naturally
			// landscape, so forceRotate is set. For example, 800x480 at ROTATION_0 gives LANDSCAPE
			// with forceRotate true. The 90/270 branch mirrors this. Unknown rotations keep the
			// LANDSCAPE default.
			if (displayMetrics.widthPixels > displayMetrics.heightPixels)
			{
				this.orientation = Orientation.LANDSCAPE;
                this.forceRotate = true;
			}
			else
			{
				this.orientation = Orientation.PORTRAIT;
			}
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			if (displayMetrics.heightPixels > displayMetrics.widthPixels)
			{
				this.orientation = Orientation.PORTRAIT;
                this.forceRotate = true;
			}
			else
			{
				this.orientation = Orientation.LANDSCAPE;
			}
			break;
		default:
			break;
		}

		// determine layout margins and button bar dimensions
		this.minMargin = BitmapLoader.getResourceSize(this.getBaseContext(),
				R.drawable.co_flash).getWidth();

		this.mainFrame = (FrameLayout) this.findViewById(R.id.CameraActivityMainFrameLayout);
		
		this.viewfinder = (CameraSurfaceBorder)this.findViewById(R.id.CameraActivityViewfinderView);

        // Fixed slot order: off, auto, on, torch, red-eye. Any extra the caller did not supply is
        // stored as null.
        String[] cameraOptionsFlashTexts = new String[5];
        String curText = this.getIntent().getStringExtra("cameraOptionsFlashOffText");
        cameraOptionsFlashTexts[0] = curText;
        curText = this.getIntent().getStringExtra("cameraOptionsFlashAutoText");
        cameraOptionsFlashTexts[1] = curText;
        curText = this.getIntent().getStringExtra("cameraOptionsFlashOnText");
        cameraOptionsFlashTexts[2] = curText;
        curText = this.getIntent().getStringExtra("cameraOptionsFlashTorchText");
        cameraOptionsFlashTexts[3] = curText;
        curText = this.getIntent().getStringExtra("cameraOptionsFlashRedEyeText");
        cameraOptionsFlashTexts[4] = curText;

        String[] cameraOptionsAutoFocusTexts = new String[2];
        curText = this.getIntent().getStringExtra("cameraOptionsAutoFocusOnText");
        cameraOptionsAutoFocusTexts[0] = curText;
        curText = this.getIntent().getStringExtra("cameraOptionsAutoFocusOffText");
        cameraOptionsAutoFocusTexts[1] = curText;

        this.cameraView = new CameraSurfaceView(this, cameraOptionsFlashTexts, cameraOptionsAutoFocusTexts);

		// If the camera did not open, the activity ends with error=true. The rest of setup is
		// skipped, and the fields stay null; onDestroy and cancelOptionsTimer tolerate that.
		if (!this.cameraView.isOpened())
		{
			Intent i = new Intent();
			i.putExtra("error", true);
			this.setResult(Activity.RESULT_CANCELED, i);
			this.finish();
		}
		else
		{
			// Added at index 0 so the preview sits below the viewfinder border and the button
			// overlay.
			this.mainFrame.addView(cameraView, 0);
	
			this.displaySize = CameraManager.getInstance().getScreenSize();
			this.previewSize = CameraManager.getInstance().getPreviewSize();
	
			this.buttonsView = (LinearLayout) this
					.findViewById(R.id.CameraActivityButtonsView);
	
			// determine relative size of the preview in comparison to surface view
			float distortion = (float) this.displaySize.getHeight()
					/ this.previewSize.height;
			Size previewDim = DensityUtils.scaleSize(this.previewSize.width, this.previewSize.height, distortion);
	
			// numbers for the layout
			int margin = (this.displaySize.getWidth() - previewDim.getWidth()) / 2;
			margin = margin < this.minMargin ? this.minMargin : margin;
	
			// sizes of the button bars and the spacer
			this.leftBarSize = new Size(
					margin, this.displaySize.getHeight());
			this.rightBarSize = new Size(
					margin, this.displaySize.getHeight());
			// The spacer takes what remains, so left bar, spacer and right bar together fill the
			// display width, for example 80 + 640 + 80 = 800.
			this.spacerSize = new Size(
					this.displaySize.getWidth() - 2 * margin,
					this.displaySize.getHeight());
	
			this.leftButtonBar = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.camera_view_left_button_bar, null);
			this.leftButtonBar.setLayoutParams(new LinearLayout.LayoutParams(this.leftBarSize
					.getWidth(), this.leftBarSize.getHeight()));
	
			this.leftButtonBar.setGravity(Gravity.LEFT);
			this.leftButtonBar.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

			if(CameraManager.getInstance().isTransparentMode()){
				this.leftButtonBar.setBackgroundColor(this.getResources().getColor(R.color.transparent));
			} else {
				this.leftButtonBar.setBackgroundResource(R.drawable.camera_view_gradient_left);
			}
	
			this.flashButton = (LinearLayout) this.leftButtonBar
					.findViewById(R.id.flashButton);
			this.flashButtonImage = (ImageView) this.leftButtonBar
					.findViewById(R.id.flashButtonImage);
			// Each option button is wired to both listeners only if the camera supports that
			// feature. Otherwise it is removed from the bar and its field is nulled, which the
			// click, touch and recapture code all test for.
			if (CameraManager.getInstance().isFlashSupported())
			{
				this.flashButton.setOnClickListener(this);
				this.flashButton.setOnTouchListener(this);
			}
			else
			{
				// remove button from layout
				this.leftButtonBar.removeView(this.flashButton);
				this.flashButton = null;
			}
			this.autoFocusButton = (LinearLayout) this.leftButtonBar
					.findViewById(R.id.autoFocusButton);
			this.autoFocusButtonImage = (ImageView) this.leftButtonBar
					.findViewById(R.id.autoFocusButtonImage);
			if (CameraManager.getInstance().isAutoFocusSupported())
			{
				this.autoFocusButton.setOnClickListener(this);
				this.autoFocusButton.setOnTouchListener(this);
			}
			else
			{
				// remove button from layout
				this.leftButtonBar.removeView(this.autoFocusButton);
				this.autoFocusButton = null;
			}
			this.zoomButton = (LinearLayout) this.leftButtonBar
					.findViewById(R.id.zoomButton);
			this.zoomButtonImage = (ImageView) this.leftButtonBar
					.findViewById(R.id.zoomButtonImage);
			if (CameraManager.getInstance().isZoomSupported())
			{
				this.zoomButton.setOnClickListener(this);
				this.zoomButton.setOnTouchListener(this);
			}
			else
			{
				// remove button from layout
				this.leftButtonBar.removeView(this.zoomButton);
				this.zoomButton = null;
			}
			this.brightnessButton = (LinearLayout) this.leftButtonBar
					.findViewById(R.id.brightnessButton);
			this.brightnessButtonImage = (ImageView) this.leftButtonBar
					.findViewById(R.id.brightnessButtonImage);
			if (CameraManager.getInstance().isBrightnessSupported())
			{
				this.brightnessButton.setOnClickListener(this);
				this.brightnessButton.setOnTouchListener(this);
			}
			else
			{
				// remove button from layout
				this.leftButtonBar.removeView(this.brightnessButton);
				this.brightnessButton = null;
			}
			this.resolutionButton = (LinearLayout) this.leftButtonBar
					.findViewById(R.id.resolutionButton);
			this.resolutionButtonImage = (ImageView) this.leftButtonBar
					.findViewById(R.id.resolutionButtonImage);
			if (CameraManager.getInstance().isResolutionSupported())
			{
				this.resolutionButton.setOnClickListener(this);
				this.resolutionButton.setOnTouchListener(this);
			}
			else
			{
				// remove button from layout
				this.leftButtonBar.removeView(this.resolutionButton);
				this.resolutionButton = null;
			}
	
			this.buttonsView.addView(this.leftButtonBar);
			this.spacer = new LinearLayout(this);
			this.spacer.setLayoutParams(new LinearLayout.LayoutParams(this.spacerSize
					.getWidth(), this.spacerSize.getHeight()));
			this.spacer.setBackgroundResource(R.color.transparent);
			this.buttonsView.addView(this.spacer);
	
			this.rightButtonBar = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.camera_view_right_button_bar, null);
			this.rightButtonBar.setLayoutParams(new LinearLayout.LayoutParams(
					this.rightBarSize.getWidth(), this.rightBarSize.getHeight()));
	
			this.rightButtonBar.setGravity(Gravity.RIGHT);
			this.rightButtonBar.setHorizontalGravity(Gravity.FILL_HORIZONTAL);

			if(CameraManager.getInstance().isTransparentMode()){
				this.rightButtonBar.setBackgroundColor(this.getResources().getColor(R.color.transparent));
			} else {
				this.rightButtonBar.setBackgroundResource(R.drawable.camera_view_gradient_right);
			}
	
			this.captureButton = (LinearLayout) this.rightButtonBar
					.findViewById(R.id.captureButton);
			this.captureButtonImage = (ImageView) this.rightButtonBar
					.findViewById(R.id.captureButtonImage);
			this.captureButton.setOnClickListener(this);
			this.captureButton.setOnTouchListener(this);
	
			this.imageOkButton = (LinearLayout) this.rightButtonBar
					.findViewById(R.id.imageOkButton);
			this.imageOkButtonImage = (ImageView) this.rightButtonBar
					.findViewById(R.id.imageOkButtonImage);
			this.imageOkButton.setOnClickListener(this);
			this.imageOkButton.setOnTouchListener(this);
	
			this.recaptureButton = (LinearLayout) this.rightButtonBar
					.findViewById(R.id.recaptureButton);
			this.recaptureButtonImage = (ImageView) this.rightButtonBar
					.findViewById(R.id.recaptureButtonImage);
			this.recaptureButton.setOnClickListener(this);
			this.recaptureButton.setOnTouchListener(this);
	
			// The inflated right bar contains capture, OK and recapture. It is emptied here and
			// given back only the capture button, while OK and recapture stay wired and kept in
			// their fields for later use.
			this.rightButtonBar.removeAllViewsInLayout();
			this.rightButtonBar.addView(this.captureButton);
			this.buttonsView.addView(this.rightButtonBar);
	
			// Created so cancelOptionsTimer has a Timer to cancel even before any options view has
			// been opened.
			this.timer = new Timer();
            // build options view
            this.optionsView = (LinearLayout)this.findViewById(R.id.CameraActivityOptionsViewContent);
            // For example, a display 480 px high gives a 384 x 384 options view.
            this.optionsSize = this.displaySize.getHeight() * 4 / 5;
            this.optionsView.setLayoutParams(new LinearLayout.LayoutParams(this.optionsSize, this.optionsSize));
	
			this.orientationSensor = new OrientationMonitor(this.getBaseContext());
			this.hasSensor = this.orientationSensor.isSensorAvailable();
	
			// The monitor starts only when a sensor exists. Without one, the orientation worked
			// out above stays fixed.
			if (this.hasSensor)
			{
				this.orientationSensor.start(this, this.forceRotate);
			}
			
			// These captions are read after the layout is built. They are first needed only when
			// an option button is clicked.
			this.flashText = this.getIntent().getStringExtra("cameraOptionsFlashText");
			this.autoFocusText = this.getIntent().getStringExtra("cameraOptionsAutoFocusText");
			this.zoomText = this.getIntent().getStringExtra("cameraOptionsZoomText");
			this.brightnessText = this.getIntent().getStringExtra("cameraOptionsBrightnessText");
			this.resolutionText = this.getIntent().getStringExtra("cameraOptionsResolutionText");
		}
	}

	// on destroy activity, cancel the options timer and stop the orientation sensor
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any pending options timeout. The sensor is stopped only if it was started in
		// onCreate.
		this.cancelOptionsTimer();
		if (this.hasSensor)
		{
			this.orientationSensor.stop();
		}
	}

	/**
	 * Pressing {@link KeyEvent#KEYCODE_BACK} cancels the activity without an error
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean success = false;
		// Only the back key is consumed. Other keys return false, so Android's default handling
		// still applies.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent();
			i.putExtra("error", false);
			this.setResult(Activity.RESULT_CANCELED, i);
			this.finish();
			success = true;
		}
		return success;
	}

	/**
	 * Stops the preview and releases the camera
	 */
	@Override
	protected void onPause()
	{
		// Releases the camera whenever the activity leaves the foreground. The flag tells onResume
		// to reopen it.
		super.onPause();
		CameraManager.getInstance().stopPreview();
		CameraManager.getInstance().closeCamera();
		this.paused = true;
	}

	/**
	 * Re-opens the camera after a pause
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Skipped on the first resume after onCreate, because paused is still false and the camera
		// was opened while building the preview view.
		if (this.paused)
		{
			try
			{
				CameraManager cameraManager = CameraManager.getInstance();
				Context baseContext = this.getBaseContext();
				// Passes null for the last two arguments. Any exception ends the activity with
				// error=true, and the early return leaves paused set.
				cameraManager.openCamera(baseContext, null, null);
			}
			catch (Exception e)
			{
				Intent i = new Intent();
				i.putExtra("error", true);
				this.setResult(Activity.RESULT_CANCELED, i);
				this.finish();
				return;
			}
			this.paused = false;
		}
	}

}
