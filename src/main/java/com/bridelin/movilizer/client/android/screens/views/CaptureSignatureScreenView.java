/*
 * Captures a handwritten signature, or shows one stored in the record. buildLayout lays out the
 * screen for the display mode, then tries to decode the record's raw bytes. On success it shows
 * the image and keeps it as the answer; otherwise it adds a drawing area that receives the
 * record's text fields. getAnswer returns the stored image, an empty value or the drawing as PNG.
 * onOptionsChanged takes a snapshot of that answer and rebuilds the content at the new size. The
 * action button clears the drawing, or swaps the image for an empty drawing area.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.app.debug.DebugFlags;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.complex.ComplexScreenViewToolBar;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonControl;
import com.bridelin.movilizer.client.android.ui.footer.ActionButtonListener;
import com.bridelin.movilizer.client.android.ui.signature.CaptureSignatureView;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapLoader;
import com.bridelin.movilizer.client.android.util.bitmap.BitmapResult;
import com.bridelin.movilizer.client.android.util.bitmap.ViewAction;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.BinaryRecord;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.ResultValue;

import java.util.ArrayList;
import java.util.List;

public class CaptureSignatureScreenView extends QuestionScreenView implements ActionButtonListener {

	private static final String TAG = CaptureSignatureScreenView.class.getSimpleName();

	private final BinaryRecord model;
	CaptureSignatureView signatureView;
	private ImageView currentImageView;
	private Size sizeProvider;
	private Handler resetHandler;
	private ActionButtonControl footerView;
	private ComplexScreenViewToolBar toolBar;
	/**
	 * The stored answer: set from the decoded record bytes, and reset from getAnswer in
	 * onOptionsChanged.
	 */
	private ResultValue image;
	private ViewGroup contentLayout;
	/**
	 * One entry per text in the record, passed to each new drawing area.
	 */
	private String[] fieldNames;
	final List<ViewAction> images = new ArrayList<ViewAction>();
	/**
	 * True while a decoded image, not a drawing, supplies the answer.
	 */
	private boolean hasImage = false;
	private DisplayMetrics metrics = new DisplayMetrics();

	public CaptureSignatureScreenView(View layoutInflater, ActivityHelper activityCallback,
			Record moveletScreenModel, int displayMode, ErrorListener errorListener,
			Size sizeProvider) {
		super(layoutInflater, activityCallback, moveletScreenModel, displayMode, errorListener);

		this.model = (BinaryRecord) moveletScreenModel;
		this.sizeProvider = sizeProvider;
		this.resetHandler = new CaptureSignatureHandler(this);
		buildLayout();

	}

	private void buildLayout() {

		switch (displayMode) {
		case 10: {

			// Mode 10: this view fills its parent with weight 1 and has 6dp of right padding.
			// contentLayout has height 0 with weight 1, so the drawing area takes the space left
			// above the toolbar.
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, 1.0f));
			setOrientation(LinearLayout.VERTICAL);
			setPadding(0, 0, (int) DensityUtils.dpToPx(6.0f, getContext()), 0);
			this.addTitleBar(model, this);
			toolBar = this.createToolBar((Bitmap) this.questionImages.getSignatureIcon(false),
					(Bitmap) this.questionImages.getSignatureIcon(true), this);
			toolBar.setGravity(Gravity.CENTER_VERTICAL);
			footerView = toolBar;
			footerView.setActionButtonEnabled(true);

			LinearLayout subContent = new LinearLayout(getContext());
			subContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			subContent.setOrientation(LinearLayout.VERTICAL);
			subContent.setGravity(Gravity.CENTER_HORIZONTAL);

			addQuestionText(model.getLabelText(), subContent, questionStyle);

			contentLayout = new LinearLayout(getContext());
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					0, 1.0f));

			subContent.addView(contentLayout);
			subContent.addView(toolBar);
			this.addView(subContent);
			break;
		}
		default: {

			this.createHeaderBar(model);

			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, 1.0f));
			this.setOrientation(LinearLayout.VERTICAL);
			// In the other modes this view is the content container, which onOptionsChanged relies
			// on when it re-adds the question text.
			contentLayout = this;
			addQuestionText(model.getLabelText(), contentLayout, questionStyle);
			this.setPadding((int) DensityUtils.dpToPx(6.0f, getContext()),
					(int) DensityUtils.dpToPx(10.0f, getContext()),
					(int) DensityUtils.dpToPx(6.0f, getContext()),
					(int) DensityUtils.dpToPx(6.0f, getContext()));
			footerView = getFooterBar();
			footerView.setActionButtonImages((Bitmap) this.questionImages.getSignatureIcon(false),
					(Bitmap) this.questionImages.getSignatureIcon(true));
			footerView.setActionButtonListener(this);
			break;
		}
		}

		metrics = activity.getDisplayMetrics();
		// The stored bytes are decoded to the screen width; only status 0 counts as an existing
		// signature.
		BitmapResult result = BitmapLoader.decodeScaled(model.getRawBytes(), 0, metrics.widthPixels);
		switch (result.getStatus()) {
		case 0: {
			hasImage = true;
			Bitmap bmp = result.getBitmap();
			currentImageView = new ImageView(getContext());
			currentImageView.setImageBitmap(result.getBitmap());
			this.images.add(new ViewAction(bmp));
			contentLayout.addView(currentImageView);
			// Keeps the original bytes with an empty caption as the answer, so the scaled bitmap
			// is only for display.
			this.image = new ResultValue(model.getShortField(), model.getText(), "",
					model.getRawBytes());
			break;
		}
		default:
			break;
		}

		final int numMetaDataFields = model.getLength();
		fieldNames = new String[numMetaDataFields];
		for (int i = 0; i < numMetaDataFields; i++) {
			fieldNames[i] = model.getTextAtIndex(i);
		}
		// A drawing area appears only when no stored image could be shown.
		if (!hasImage) {
			signatureView = new CaptureSignatureView(getContext(), model.getBytes(),
					fieldNames, metrics, questionStyle);
			signatureView.setBackgroundResource(R.drawable.signature_view_drawing_area_border);
			contentLayout.addView(signatureView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
	}

	@Override
	public final Object getAnswer() {

		// There are three cases: a stored image, an empty value with null caption and data, or the
		// drawing encoded as PNG with an empty caption.
		if (hasImage) {
			return image;
		}

		if (signatureView == null || signatureView.isEmpty()) {
			return new ResultValue(model.getShortField(), model.getText(), null, null);
		}

		return new ResultValue(model.getShortField(), model.getText(), "",
				signatureView.toPngBytes());

	}

	@Override
	public final void onOptionsChanged(Size sizeProvider) {
		this.sizeProvider = sizeProvider;
		// The answer is taken before the views are removed and the bitmaps recycled, so strokes
		// drawn so far are kept as PNG bytes.
		this.image = (ResultValue) getAnswer();
		contentLayout.removeAllViewsInLayout();
		if (signatureView != null) {
			signatureView.recycleBitmaps();
		}
		if (currentImageView != null) {
			currentImageView = null;
		}
		// Mode 9 re-adds the question text because contentLayout is this view and was emptied. In
		// mode 10 the text sits outside contentLayout.
		if (displayMode == 9) {
			addQuestionText(model.getLabelText(), contentLayout, questionStyle);
		}
		// With no data, a fresh drawing area is built. Otherwise the bytes are decoded to the new
		// width and shown as an image.
		if (image.getData() == null) {
			metrics = activity.getDisplayMetrics();

			final int numMetaDataFields = model.getLength();
			String[] names = new String[numMetaDataFields];
			for (int i = 0; i < numMetaDataFields; i++) {
				names[i] = model.getTextAtIndex(i);
			}
			signatureView = new CaptureSignatureView(getContext(), model.getBytes(),
					names, metrics, questionStyle);
			contentLayout.addView(signatureView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		} else {
			signatureView = null;
			BitmapResult result = BitmapLoader.decodeScaled(image.getData(), 0,
					this.sizeProvider.getWidth());
			switch (result.getStatus()) {
			case 0: {
				hasImage = true;
				currentImageView = new ImageView(getContext());
				Bitmap bmp = result.getBitmap();
				if (DebugFlags.DEBUG) {
				Log.d(TAG, "BitmapResult: dimension: "+bmp.getWidth()+","+bmp.getHeight());
				}
				currentImageView.setImageBitmap(bmp);
				this.images.add(new ViewAction(bmp));
				contentLayout.addView(currentImageView);
				break;
			}
			default:
				break;
			}
		}
		invalidate();

	}

	@Override
	public final void refreshContent() {
		// Posts an empty message to resetHandler; nothing else is reset here.
		Message message = new Message();

		resetHandler.sendMessage(message);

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
		// A drawing area is just cleared. An image is removed and replaced by a new empty drawing
		// area. In both cases hasImage is then false, so getAnswer reads the drawing.
		if (signatureView != null) {
			signatureView.clear();
		} else {
			contentLayout.removeView(currentImageView);
			if (signatureView != null) {
				signatureView.recycleBitmaps();
				signatureView = null;
			}
			signatureView = new CaptureSignatureView(getContext(), model.getBytes(),
					fieldNames, metrics, questionStyle);

			contentLayout.addView(signatureView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

		}

		invalidate();
		hasImage = false;

	}

}
