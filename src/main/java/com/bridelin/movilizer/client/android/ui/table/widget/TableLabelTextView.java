package com.bridelin.movilizer.client.android.ui.table.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.ui.commons.label.LabelTextView;
import com.bridelin.movilizer.client.android.ui.table.TableViewListener;

/**
 * Defines normal text view that can be selected and clicked
 */
public class TableLabelTextView extends LabelTextView implements View.OnClickListener {
	private TableViewListener fieldSelectListener;

	/**
	 * Create a text view that is clickable. Note that the minimum height
	 * depends on how big the text is and not on the surrounding table
	 * properties. Minimum height is 250% of text line size
	 * 
	 * @param context
	 *            The current context needed for dependency injection
	 */
	public TableLabelTextView(final Context context) {
		super(context);
		// The minimum height is 2.5 times a default TextView's text size, so 16 px text gives 40
		// px.
		this.setMinimumHeight((int) ((new TextView(this.getContext())).getTextSize() * 2.5f));
		this.setEnabled(true);
		// Not focusable, so a tap goes straight to onClick.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
	}
	
	public void setTableFieldSelectListener(TableViewListener listener) {
		this.fieldSelectListener = listener;
	}
}
