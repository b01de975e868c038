package com.bridelin.movilizer.client.android.ui.table.widget;

import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.ui.commons.dropdown.DropDownEditText;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.table.TableViewListener;
import com.bridelin.movilizer.client.model.AnswerItem;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * Drop-down item.
 */
public class TableDropDown extends DropDownEditText implements View.OnClickListener {
	
	private ViewBinder valueChangeListener;
	private TableViewListener fieldSelectListener;
	

	/**
	 * Initialize the drop-down item, according to the supplied properties.
	 * 
	 * @param context
	 *            The current context needed for dependency injection
	 * @param hint
	 *            The drop-down hint text
	 * @param style
	 *            The default style of the hint text
	 * @param styleModifier
	 *            The style modifier of the hint text, before the hint text is
	 *            styled
	 * @param defaultText
	 *            The default value of the list
	 * @param choices
	 *            The drop-down items to choose from as a list of list items
	 * @param openOnClick
	 *            If the drop-down list opens when it is clicked or when the down
	 *            arrow indicator is clicked
	 * @param labelStyle
	 *            The default style of the value text
	 * @param labelStyleModifier
	 *            The style modifier of the value text, before the value text is
	 *            styled
	 * @param width
	 *            The drop-down width
	 * @param theme
	 *            The grid color theme
	 */
	public TableDropDown(final Context context,	final String hint, final BytePair style, final byte styleModifier,
							final String defaultText, final AnswerItem[] choices, final boolean openOnClick,
							final BytePair labelStyle, final byte labelStyleModifier, final int width, final Theme theme) {
		// All arguments pass straight to DropDownEditText.
		super(context, hint, style, styleModifier, defaultText, choices, openOnClick, labelStyle, labelStyleModifier, width, theme);
		// Not focusable, so taps arrive as clicks rather than as focus changes.
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		this.setOnClickListener(this);
	}

	@Override
	public final void onItemSelected(final int position, final Object value) {
		super.onItemSelected(position, value);
		if (valueChangeListener != null) {
			// Binds the shown text at position, not the value argument, so position must be a
			// valid index into items.
			valueChangeListener.bind(this, this.items[position]);
		}
	}

	@Override
	public void onClick(View v) {
		// The table is told about the selection before the base class handles the click.
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
		super.onClick(v);
	}
	
	public void setTableFieldSelectListener(TableViewListener listener) {
		this.fieldSelectListener = listener;
	}

	public void setValueChangeListener(ViewBinder listener) {
		this.valueChangeListener = listener;
	}
}
