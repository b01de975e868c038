/*
 * Shows a stored JPEG full screen and lets the user pan it with one finger or pinch-zoom it with
 * two. The image bytes come from a temp file, are downsampled by an integer factor and are decoded
 * to RGB565. Touches drive a matrix applied to the ImageView. A release starts a 200 ms timer
 * whose message, via FullSizeImageHandler, clears tapPending. A second tap-like release inside
 * that window closes the activity.
 */
package com.bridelin.movilizer.client.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.android.util.file.FileStorage;
import com.bridelin.movilizer.client.android.util.timer.MessageTimerTask;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.util.ImageDecoder;
import com.bridelin.util.ImageSize;

import java.util.Timer;

public class FullSizeImageActivity extends Activity implements OnTouchListener {

    /**
     * Read only when the launching intent sets the fullSizeImageStored extra.
     */
    public static String TEMP_FILE_NAME = "FullSizeImageTemp.jpg";
	private LinearLayout buttonLayout;
	private ImageView imageView;

	private Bitmap bitmap = null;

	/**
	 * True from a tap release until the 200 ms timeout message clears it; a non-zoom release while
	 * true closes the screen.
	 */
	boolean tapPending = false;

	/**
	 * Each gesture rebuilds matrix from the savedMatrix snapshot taken at its start, so move
	 * events don't compound.
	 */
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();

	// Images with a larger side are downsampled when decoded
	private static final int MAX_IMAGE_SIZE = 1000;

	// We can be in one of 3 modes
	private static final int NONE = 0;
	/**
	 * ACTION_DOWN always enters DRAG, so a short drag followed by release is still treated as a
	 * tap.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int touchMode = NONE;

	// For dragging and zooming
	private final PointF startPoint = new PointF();
	private final PointF midPoint = new PointF();
	/**
	 * Finger distance at pinch start; the zoom scale is each new distance divided by it.
	 */
	private float oldDist = 1.f;

	private MessageTimerTask timerTask;
	private Timer timer;

	private final Handler handler;

	private void showLoadError() {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Image could not be loaded!");
		dialog.setMessage("Press OK to return.");
		dialog.setPositiveButton("OK", new OkClickListener(this));
		dialog.show();
	}

	public FullSizeImageActivity() {

		super();

		// The Handler is built in the constructor, so it binds to the thread creating the activity
		// and timer messages arrive there.
		handler = new FullSizeImageHandler(this);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		byte[] imageData;
		final Bundle extras;

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.movelet_image_screen_fullsize_imageview);

		imageView = (ImageView) findViewById(R.id.FullSizeImageView);
		buttonLayout = (LinearLayout) findViewById(R.id.FullSizeImageViewLayout);

		imageData = null;
		extras = getIntent().getExtras();
		
		if (extras.getBoolean("fullSizeImageStored")) {
			imageData = FileStorage.readFile(getBaseContext(), TEMP_FILE_NAME);
		}

		if (imageData != null) {
			try {
				final ImageSize imageSize = ImageDecoder.readSize(imageData);

				// limit memory usage
				int sampleSize = 1;
				// Integer division floors the factor: a 2592x1944 image gives 2592 / 1000 = 2, and
				// anything up to 1999 px gives 1 and decodes at full size.
				int maxSize = Math.max(imageSize.getWidth(), imageSize.getHeight());
				if (maxSize > MAX_IMAGE_SIZE) {
					sampleSize = maxSize / MAX_IMAGE_SIZE;
				}

				bitmap = BitmapCodec.decodeRgb565(imageData, sampleSize);

				imageView.setImageBitmap(bitmap);

				imageView.setOnTouchListener(this);

				// Returning skips the load-error dialog at the end.
				return;
			} catch (final OutOfMemoryError e) {
				// A memory failure shows its own error and returns, so the generic load dialog is
				// not shown too.
				ActivityHelper.showMemoryError("Image data too large.", this);
				System.gc();
				return;
			} catch (final Exception e) {
				// ignore
			}
		}

		// Reached when no file was stored, the read gave null, or decoding threw.
		showLoadError();
	}

	@Override
	protected void onDestroy() {

		buttonLayout.removeAllViewsInLayout();

		if (timer != null) {
			timer.cancel();
		}

		// recycle frees the pixel memory now; nulling it prevents a second recycle from another
		// exit path.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			buttonLayout.removeAllViewsInLayout();
			buttonLayout.invalidate();
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private static float spacing(final MotionEvent event) {

		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);

		// Euclidean distance of pointers 0 and 1, e.g. offsets 30 and 40 give 50.
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				savedMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = DRAG;

				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				oldDist = spacing(event);
				// Pinches starting closer than 10 px stay in DRAG, since a tiny oldDist would make
				// the scale jump.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);

					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);

					touchMode = ZOOM;
				}

				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				// A second release inside the 200 ms window closes the view unless that gesture
				// was a zoom.
				if (tapPending) {
					switch (touchMode) {
						case NONE:
						case DRAG:
							buttonLayout.removeAllViewsInLayout();
							buttonLayout.invalidate();
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
							finish();
							break;
						case ZOOM:
							tapPending = false;
							break;
					}
				} else {
					if (touchMode != ZOOM) {
						timerTask = new MessageTimerTask(handler, R.id.double_tap_timeout);

						// Cancelling the old timer keeps only one timeout pending.
						if (timer != null) {
							timer.cancel();
						}
						timer = new Timer();
						timer.schedule(timerTask, 200);

						tapPending = true;
					} else {
						tapPending = false;
					}
				}

				touchMode = NONE;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (touchMode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				} else if (touchMode == ZOOM) {
					final float newDist = spacing(event);
					// Example: fingers moving from 100 to 150 px apart give scale 1.5 around the
					// starting midpoint.
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						final float scale = newDist / oldDist;
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}

				break;
			}
		}

		// Returning true consumes the event, so the view keeps receiving the move and up events of
		// this gesture.
		imageView.setImageMatrix(matrix);

		return true;
	}
}
