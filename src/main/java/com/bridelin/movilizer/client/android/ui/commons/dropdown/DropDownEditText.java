/*
 * A text field the user cannot type into that acts as a drop-down. onClick opens a DropDownDialog
 * listing the item strings, and choosing a row stores the index, shows the text and closes the
 * dialog. configure sets the styles and the dialog title, turns the AnswerItem array into display
 * strings and picks the preset selection from the given text. The dialog is built lazily in
 * showDropDown and dropped on every configure call. Clicks open the list only while
 * dropDownOnClick is true.
 */
package com.bridelin.movilizer.client.android.ui.commons.dropdown;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.DensityUtils;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionItem2;
import com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.util.StringUtils;

import java.util.ArrayList;

public abstract class DropDownEditText extends EditText implements View.OnClickListener, SelectionListener {
	
	protected boolean dropDownOnClick;
	private String title;
	private BytePair titleStyle;
	private byte titleMode;
	private int dialogWidth;

	protected String[] items;
	/**
	 * Index into items of the current choice, or -1 when none.
	 */
	protected int selectedIndex = -1;
	
	private DropDownDialog dialog;
	private final Theme settings;
	private BytePair textStyle;
	private byte styleMode;

	public DropDownEditText(Context context, String title, BytePair titleStyle, byte titleMode, String value,
			AnswerItem[] items, boolean dropDownOnClick, BytePair textStyle, byte styleMode,
			int dialogWidth, Theme settings) {
		
		super(context);
		this.dropDownOnClick = dropDownOnClick;
		this.settings = settings;
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setSingleLine();
		this.setEllipsize(TextUtils.TruncateAt.END);
		// With no key listener and no cursor the user cannot type. The text changes only through
		// configure and a selection.
		this.setKeyListener(null);
		this.setCursorVisible(false);
		this.setClickable(true);
		this.setCompoundDrawablePadding((int) DensityUtils.dpToPx(3.0F, context));
		configure(title, titleStyle, titleMode, value, items, dropDownOnClick, textStyle, styleMode,
				dialogWidth);
	}
	
	/**
	 * @see com.bridelin.movilizer.client.android.ui.commons.selection.SelectionListener#onItemSelected(int, java.lang.Object)
	 */
	@Override
	public void onItemSelected(int position, Object data) {
		selectedIndex = position;
		this.setText(items[position]);
		dialog.dismiss();
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void configure(String title, BytePair titleStyle, byte titleMode, String text, AnswerItem[] items, boolean dropDownOnClick, BytePair textStyle, byte styleMode, int dialogWidth) {
		this.textStyle = textStyle;
		this.styleMode = styleMode;

		ViewStyles.styleEditTextAligned(this, textStyle, styleMode, settings);
		
		this.title = title;
		this.titleStyle = titleStyle;
		this.titleMode = titleMode;
		
		this.dialogWidth = dialogWidth;
		this.dropDownOnClick = dropDownOnClick;
		
		// An open dialog from the earlier setup is cancelled and the reference cleared. The next
		// showDropDown then builds a fresh one with the new title, styles and width.
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
		dialog = null;
		
		this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.textitem_dropdown, 0);
		
		// When items is null, the earlier strings and selection are kept.
		if (items != null) {
			// If every AnswerItem value is blank, the display texts are listed. As soon as one
			// value is non-blank, the values are listed for all items, even the blank ones.
			// Example: values "" and "x" give the strings "" and "x".
			boolean noValueSet = true;
			
			for (int i = 0; i < items.length; i++) {
				if (!StringUtils.isBlank(items[i].getValue())) {
					noValueSet = false;
					break;
				}
			}
			
			this.items = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				if (noValueSet) {
					this.items[i] = items[i].getDisplayText();
				} else {
					this.items[i] = items[i].getValue();
				}	
			}
			
			// find selected index
			selectedIndex = -1;
			// The given text matches an item by display text or by value, and the first match
			// wins. With no match, selectedIndex stays -1 and the field is emptied below.
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null)
					continue;
				
				final String value = items[i].getValue();
				if (StringUtils.equalsNullSafe(text, items[i].getDisplayText())
						|| StringUtils.equalsNullSafe(text, value))
				{
					selectedIndex = i;
					break;
				}
			}
		}
		
		// disable this field if needed
		if (!dropDownOnClick) {
			// Applied only when the field should not open the list.
			ViewStyles.makeReadOnly(this);
		}
		
		// the drop down field shows a valid selection or stays empty
		if (selectedIndex != -1) {
			this.setText(this.items[selectedIndex]);
		} else {
			this.setText("");
		}
		
	}
	
	public final void hideDropDown() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	protected final void showDropDown() {
		ArrayList<SelectionItem2> list = new ArrayList<SelectionItem2>();
		
		// A null items array yields an empty list rather than an error.
		for (int i = 0; items != null && i < items.length; i++) {
			list.add(new SelectionItem2(i, items[i], null, null, null, null, textStyle, styleMode));
		}
		
		// The dialog is created once per configure call and reused. Later calls only replace its items and listener.
		if (dialog == null) {
			dialog = new DropDownDialog(this.getContext(), title, titleStyle, titleMode,
					list, this, settings);
			// The width comes from configure; the height wraps the content.
			dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.setCancelable(true);
		} else {
			dialog.setItems(list, this);
			dialog.getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		if (dialog != null) {
			dialog.show();
		}
	}
	
	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (dropDownOnClick) {
			showDropDown();
		}
	}

}
