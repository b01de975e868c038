/*
 * A cancelable dialog without a title bar that shows a logo, a styled title and a list of
 * selectable text rows. The constructor inflates the layout and builds a TextListViewContainer
 * with row colors taken from the Theme. It adds the container to the content area and fills it
 * through setItems. setItems can be called again later to swap the rows and the listener without
 * building a new dialog.
 */
package com.bridelin.movilizer.client.android.ui.commons.dropdown;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.android.ui.commons.selection.TextListViewContainer;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

import java.util.ArrayList;

public final class DropDownDialog extends Dialog {
	
	private final int textColor;
	private final TextListViewContainer list;

	public DropDownDialog(Context context, String title, BytePair titleStyle, byte titleMode, ArrayList<SelectionItem2> items, SelectionListener listener, Theme settings) {
		super(context, R.style.DialogThemeNoTitle);
		textColor = context.getResources().getColor(R.color.dialog_text);
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root view keeps no layout params from a container.
		// setContentView places it as the whole dialog content.
		final View layout = inflater.inflate(R.layout.dropdown_dialog, null);
		setContentView(layout);
		setCancelable(true);
		final ImageView logoView = ((ImageView) layout.findViewById(R.id.OptionDialogLogo));
		logoView.setImageResource(R.drawable.textitem_dropdown);
		final TextView titleView = (TextView) layout.findViewById(R.id.OptionDialogTitle);
		titleView.setText(title);
		ViewStyles.styleTextWithColor(titleView, titleStyle, titleMode, textColor);
		final LinearLayout dropDownLayout = (LinearLayout) layout.findViewById(R.id.DropDownDialogContent);
		// Odd and even rows alternate between two theme colors, and the focused row uses the
		// theme's text color.
		final int selectionOddBgColor = settings.getColor8();
		final int selectionEvenBgColor = settings.getColor10();
		final int selectionFocusBgColor = settings.getTextColor();
		// FILL_PARENT makes the list as wide as the content area it is added to.
		list = new TextListViewContainer(getContext(), LinearLayout.LayoutParams.FILL_PARENT, selectionOddBgColor, selectionEvenBgColor,
				selectionFocusBgColor, listener);
		dropDownLayout.addView(list);
		setItems(items, listener);
	}
	
	/**
	 * The listener is replaced first, then the list is cleared before adding. Repeated calls
	 * therefore show only the newest rows, never a mix of old and new.
	 */
	public final void setItems(ArrayList<SelectionItem2> selectables, SelectionListener listener) {
		list.setListener(listener);
		list.clear();
		list.addItems(selectables);
	}

}
