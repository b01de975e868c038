/*
 * List container whose rows show a single styled text. Rows are inflated from the text item layout
 * and handed to addRow, which adds the press selector and a divider.
 */
package com.bridelin.movilizer.client.android.ui.commons.selection;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;

public class TextListViewContainer extends ListViewContainer {

	/**
	 * Rows use white as the background color, whatever the second argument holds.
	 */
	public TextListViewContainer(final Context context, final int dummy_backgroundColor, final int textColor,
			final int pressedColor, final int dividerColor, final SelectionListener listener) {
		super(context, Color.WHITE, textColor, pressedColor, dividerColor, listener);
	}

	public TextListViewContainer(final Context context, final Theme model, final SelectionListener listener) {
		super(context, model, listener);
	}

	@Override
	public final void bindItem(final SelectionItem2 item) {
		LinearLayout row = (LinearLayout) inflater.inflate(R.layout.listview_text_item, null);
		row.setBackgroundColor(backgroundColor);
		TextView text = (TextView) row.findViewById(R.id.ListViewItemText);
		if (text != null) {
			// Text style and size come from each item; the color comes from the container.
			ViewStyles.styleTextWithColor(text, item.getTextStyle(), item.getTextSize(), textColor);
			text.setText(item.getText());
		}

		row.setId(item.getId());
		row.setTag(item.getTag());
		row.setOnClickListener(this);

		addRow(row);
	}

	/**
	 * Swaps the listener that later row clicks reach, without rebinding the existing rows.
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}
		
}
