/*
 * Shows a camera picture as the answer to a question and lets the user take a new one. The
 * constructor builds the layout for the display mode, then decodes any stored blob from the record
 * and shows it with its file size. Capture starts from the action button, or starts at once when
 * the question has no label text and no stored image was shown. onPictureTaken hides the preview,
 * shows a progress dialog and posts the file path and rotate flag to processingHandler.
 * processCapturedImage and deliverResult are static, take the view as a parameter, and set
 * imageData and refresh the screen; getAnswer then packs imageData with the record's first entry.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.activities.FullSizeImageActivity;
import com.bridelin.movilizer.client.android.activities.callbacks.ActivityResultTag;
import com.bridelin.movilizer.client.android.activities.callbacks.CameraCallback;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.config.settings.ClientSettings;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.media.camera.CameraManager;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.commons.ProgressDialog;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapCodec;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;
import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;
import com.bridelin.movilizer.client.android.util.file.FileStorage;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BlobRecord;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;
import com.bridelin.util.ArrayUtils;
import com.bridelin.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CaptureImageScreenView extends QuestionScreenView implements View.OnClickListener, CameraCallback,
		ActivityResultTag, ActionButtonListener {

	/**
	 * Cast of the screen record; it supplies the stored blob, the caption, the label text and the
	 * key and text used in getAnswer.
	 */
	private final BlobRecord model;
	/**
	 * Encoded picture bytes for both the answer and the size text; null means there is no picture.
	 * processCapturedImage replaces them with the re-encoded capture.
	 */
	byte[] imageData = null;
	private String imageName = null;
	/**
	 * Grows by one wrapped bitmap each time displayResult shows a decoded image.
	 */
	final List<ViewAction> images = new ArrayList<ViewAction>();
	TextView statusText;
	private Handler resetHandler;
	private Handler processingHandler;
	ViewGroup contentLayout;
	ProgressDialog progressDialog;
	ImageView imageView;
	private ActionButtonControl footerView;
	/**
	 * Its width is the target width when the stored blob is decoded in the constructor.
	 */
	final Size sizeProvider;

	public CaptureImageScreenView(View layoutInflater, ActivityHelper activityCallback, Record moveletScreenModel,
			int displayMode, ErrorListener errorListener, Size sizeProvider) {
		super(layoutInflater, activityCallback, moveletScreenModel, displayMode, errorListener);

		model = (BlobRecord) moveletScreenModel;
		this.sizeProvider = sizeProvider;
		resetHandler = new CaptureImageLayoutHandler(this);

		processingHandler = new CaptureImageRenderHandler(this);

		// Mode 10 builds its own vertical container with a title bar and a toolbar, and the
		// toolbar is appended after the image area further down. Every other mode uses the header
		// bar, a scroll view and the shared footer bar, wired to this listener.
		switch (this.displayMode) {
		case 10: {

			contentLayout = DrawableFactory.createVerticalLinearLayout(getContext());
			addView(contentLayout);

			this.addTitleBar(model, contentLayout);

			footerView = this.createToolBar((Bitmap) this.questionImages.getCameraIcon(false),
					(Bitmap) this.questionImages.getCameraIcon(true), this);
			footerView.setActionButtonEnabled(true);

			break;
		}
		default: {

			this.createHeaderBar(model);
			View view = DrawableFactory.createSimpleContentScrollView(this.layoutInflater);
			addView(view);

			contentLayout = (ViewGroup) view.findViewById(R.id.MoveletScreenContent);
			footerView = getFooterBar();
			footerView.setActionButtonImages((Bitmap) this.questionImages.getCameraIcon(false),
					(Bitmap) this.questionImages.getCameraIcon(true));
			footerView.setActionButtonListener(this);
			break;
		}
		}

		// layout
		String label = model.getLabelText();
		addQuestionText(label, contentLayout, questionStyle);
		LinearLayout imageArea = (LinearLayout) this.layoutInflater.inflate(R.layout.movelet_capture_image_screen_image, null);

		imageView = (ImageView) imageArea.findViewById(R.id.ImageCaptureScreenImageView);
		ViewStyles.setBackgroundStyle(imageView, getContext(), questionStyle);
		// Stays invisible until displayResult sets a bitmap; a click then opens the full-size
		// view.
		imageView.setVisibility(View.INVISIBLE);
		imageView.setOnClickListener(this);

		statusText = (TextView) imageArea.findViewById(R.id.ImageCaptureScreenTextView);
		ViewStyles.styleTextFromSettings(statusText, BytePair.DEFAULT, (byte) 2, questionStyle);

		contentLayout.addView(imageArea);

		imageData = model.getBlob();

		imageName = model.getCaption();

		// Stays -1 when there is no stored blob, so the auto-open test below treats "nothing
		// decoded" the same as a failed decode; only status 0 counts as a shown image.
		int status = -1;
		if (!ArrayUtils.isEmpty(imageData)) {

			BitmapResult result = BitmapLoader.decodeScaled(imageData, 0, this.sizeProvider.getWidth());
			status = result.getStatus();
			displayResult(result);

		}

		// Added after the image area so that in mode 10 the toolbar sits below the picture.
		if (this.displayMode == 10) {
			contentLayout.addView((ComplexScreenViewToolBar) footerView);
		}

		// without question text and without a stored image, open the camera right away
		if (StringUtils.isBlank(label) && status != 0 && this.displayMode == 9) {
			openCamera();
		}
	}

	/**
	 * Status 0 shows the bitmap and the size, status 5 shows the render-error text, status 6 shows
	 * the memory error dialog, and any other status changes nothing. The size uses integer
	 * division, e.g. 250000 bytes / 1024 = 244 kB.
	 */
	private void displayResult(BitmapResult result) {
		switch (result.getStatus()) {
		case 0: {
			Bitmap bmp = result.getBitmap();

			statusText.setText(appSettings.localize("camera-imagefilesize") + ": " + imageData.length / 1024 + " kB");
			statusText.setVisibility(VISIBLE);
			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);
			this.images.add(new ViewAction(bmp));
			break;
		}

		case 5: {
			statusText.setText(appSettings.localize("error-image-render"));
			statusText.setVisibility(VISIBLE);
			break;
		}
		case 6: {
			ActivityHelper.showMemoryError("Image data too large", activity.getActivity());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Static entry point that passes a decode result into the private displayResult of the given
	 * view.
	 */
	static void deliverResult(CaptureImageScreenView view, BitmapResult result) {
		view.displayResult(result);
	}

	// Loads the captured image file, rotates it if requested and re-encodes it.
	static void processCapturedImage(CaptureImageScreenView view, String imageDataFilePath, boolean rotate) {
		// With no file path, the dialog is closed and the answer is cleared, so getAnswer returns
		// null.
		if (imageDataFilePath == null) {
			view.progressDialog.cancel();
			view.imageData = null;
		} else {
			view.imageData = FileStorage.readFile(view.getContext(), imageDataFilePath);
			if (view.imageData != null) {
				try {
					Bitmap bitmap = BitmapCodec.decodeArgb8888(view.imageData, 1);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (rotate) {
						Matrix matrix = new Matrix();
						matrix.postRotate(90.0F);
						// Rotates 90 degrees with filtering, so the width and height swap, e.g.
						// 640x480 becomes 480x640. The rotated copy is encoded and recycled before
						// the source bitmap.
						Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
						view.imageData = BitmapCodec.encodeJpegQuality(rotated,
								ClientSettings.getInstance().getImageQuality());
						rotated.recycle();
					} else {
						view.imageData = BitmapCodec.encodeJpegQuality(bitmap,
								ClientSettings.getInstance().getImageQuality());
					}
					bitmap.recycle();
				} catch (OutOfMemoryError e) {
					ActivityHelper.showMemoryError("Image data too large", view.activity.getActivity());
					view.imageData = null;
				}
			}
			// Runs whether the file was read or not, so the dialog created in onPictureTaken is
			// always closed on this path. That dialog must exist before this method is called.
			view.progressDialog.cancel();
		}
	}

	private void openCamera() {
		activity.startCamera(this);
	}

	@Override
	public final Object getAnswer() {

		// An answer needs both picture bytes and at least one entry in the record. It uses entry
		// 0's short value and text, the caption from the latest capture, and the bytes.
		return (this.imageData != null && model.getLength() > 0)
				? new ResultValue(model.getShortOf(0), model.getTextOf(0), imageName, imageData)
				: null;

	}

	@Override
	public final void onOptionsChanged(Size sizeProvider) {
	}

	@Override
	public final void onPictureTaken(String imageDataFilePath, String imageName, boolean rotate) {
		// A null path changes nothing here: the old picture and name stay.
		if (imageDataFilePath != null) {

			imageView.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.INVISIBLE);
			this.imageName = imageName;
			contentLayout.invalidate();

			// Created before the message is sent, because processCapturedImage cancels it when it
			// finishes.
			progressDialog = ProgressDialog.create(getContext(), activity.getScreenSize(),
					appSettings.localize("camera-processing-image"), null, null);

			if (this.processingHandler != null) {
				Message message = new Message();
				Bundle data = new Bundle();
				// The bundle keys "imageDataFilePath" and "rotate" are the contract with whatever
				// reads this message.
				data.putString("imageDataFilePath", imageDataFilePath);
				data.putBoolean("rotate", rotate);
				message.setData(data);
				processingHandler.sendMessage(message);
			}
		}
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView.equals(imageView)) {
			activity.showFullSizeImage(this.imageData, this);
		}

	}

	@Override
	public final void onCameraResult(boolean failed) {
		// The status line shows an initialisation error, is emptied when there is no picture, or
		// shows the size of the current bytes in kB.
		if (failed) {
			statusText.setText(appSettings.localize("camera-error-initialisation"));
		} else if (ArrayUtils.isEmpty(this.imageData)) {
			statusText.setText("");
		} else {
			statusText.setText(appSettings.localize("camera-imagefilesize") + ": " + imageData.length / 1024 + " kB");
		}
		contentLayout.invalidate();

	}

	@Override
	public final void refreshContent() {

		// Posts an empty message to resetHandler, clears activity requests 0 and 1, and deletes
		// the full-size and capture temp files by name.
		Message message = new Message();

		resetHandler.sendMessage(message);
		activity.clearRequest(0);
		activity.clearRequest(1);
		this.getContext().deleteFile(FullSizeImageActivity.TEMP_FILE_NAME);
		this.getContext().deleteFile(CameraManager.CAPTURE_FILE_NAME);
	}

	@Override
	public final boolean isAnswerable() {
		return true;
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final void onActionPressed() {
		openCamera();
	}

}
