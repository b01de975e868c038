/*
 * Shows a free-text question. The constructor lays out a title or header for the display mode,
 * adds an edit box styled from the record, fills it with the record label and caps it at 1023
 * characters; the answer is the box's current text.
 */
package com.bridelin.movilizer.client.android.screens.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.DrawableFactory;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.ErrorListener;
import com.bridelin.movilizer.client.data.Record;
import com.bridelin.movilizer.client.data.TaggedRecord;
import com.bridelin.util.StringUtils;

/**
 * Shows a full text input field.
 */
public class FullTextScreenView extends QuestionScreenView {

	private final TaggedRecord model;
	private EditText editText;

	public FullTextScreenView(View layoutInflater, ActivityHelper activityCallback, Record moveletScreenModel,
			int displayMode, ErrorListener errorListener) {
		super(layoutInflater, activityCallback, moveletScreenModel, displayMode, errorListener);

		model = (TaggedRecord) moveletScreenModel;
		final ViewGroup contentContainer;

		switch (this.displayMode) {
        // Mode 10 builds its own vertical container under a title bar. Other modes use this view,
        // with a header bar and padding of 6dp, 10dp on top.
        case 10: {
        	contentContainer = DrawableFactory.createVerticalLinearLayout(getContext());
            addView(contentContainer);
            this.addTitleBar(model,contentContainer);
            break;
        }
        default: {
            this.createHeaderBar(model);
            this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
            this.setOrientation(LinearLayout.VERTICAL);
            this.setPadding(
            		(int)DensityUtils.dpToPx(6.0f, getContext()),
            		(int)DensityUtils.dpToPx(10.0f, getContext()),
            		(int)DensityUtils.dpToPx(6.0f, getContext()),
            		(int)DensityUtils.dpToPx(6.0f, getContext()));
            contentContainer = this;
            break;
        }
		}
		addQuestionText(model.getLabelText(),contentContainer,questionStyle);

		editText = (EditText) this.layoutInflater.inflate(R.layout.movelet_screens_standard_fulltext_edittext, null);
		editText.setHighlightColor(ViewStyles.stripAlpha(questionStyle.getAccentColor()));

		editText.setBackgroundDrawable(DrawableFactory.createBackground(getContext(), questionStyle, false, -1,true));
		editText.setSelectAllOnFocus(true);

		// Text style comes from the record's byte pair and byte at index 0.
		ViewStyles.styleEditText(editText, model.getBytePair(0),model.getByteAtIndex(0),questionStyle);

		// Mode 10 shows a fixed height of 8 lines; other modes let the box fill the container.
		switch (this.displayMode) {
        case 10:
        	editText.setLines(8);
        	break;
        default:
        	editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        	break;
        }

		ViewStyles.setMaxLength(editText, 1023);

		String label = model.getLabel();
		// A blank label leaves the box empty; any other label becomes the starting text, selected
		// on focus.
		if (!StringUtils.isBlank(label)) {
			editText.setText(label);
			editText.setSelectAllOnFocus(true);
		}

		contentContainer.addView(editText);
	}

	@Override
	public final Object getAnswer() {
		// Returns whatever is typed now, the empty string when nothing is entered.
		return editText.getText().toString();
	}

	@Override
	public final void onOptionsChanged(Size sizeProvider) {
	}

	@Override
	public final void refreshContent() {
	}

	@Override
	public final boolean isAnswerable() {
		return true;
	}

	@Override
	public final void onResume() {
	}

}
