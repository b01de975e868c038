/*
 * Drop-down edit text that opens its list when it gains focus and handles clicks only while it
 * holds focus. The constructor makes the view focusable, including in touch mode, and registers it
 * as its own focus listener. It also makes the view read-only unless dropDownOnClick is set.
 * onFocusChange shows the drop-down and adds or removes the view as its own click listener.
 */
package com.bridelin.movilizer.client.android.ui.textitem.widget;

import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.android.ui.commons.dropdown.DropDownEditText;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.movilizer.client.model.AnswerItem;

public class TextItemDropDown extends DropDownEditText implements View.OnClickListener, View.OnFocusChangeListener {

	public TextItemDropDown( final Context _context, final String _title, final BytePair _titleStyle, final byte _titleStyleMode, final String _value, final AnswerItem[] _answers, final boolean _dropDownOnClick, final BytePair _textStyle, final byte _textStyleMode, final int _dialogWidth, final Theme _theme) {
		super( _context, _title, _titleStyle, _titleStyleMode, _value, _answers, _dropDownOnClick, _textStyle, _textStyleMode, _dialogWidth, _theme);

		setFocusable( true);
		// Focusable in touch mode, so a tap moves focus to the view and onFocusChange opens the
		// drop-down right away.
		setFocusableInTouchMode( true);

		// dropdown opens on focus change
		setOnFocusChangeListener( this);

		if ( !dropDownOnClick) {
			ViewStyles.makeReadOnly( this);
		}
	}

	// ================================================================================
	// CALLBACK FUNCTIONS FOR VIEWS
	// ================================================================================

	@Override
	public void onClick( final View v) {
		super.onClick( v);
	}

	@Override
	public void onFocusChange( final View v, final boolean hasFocus) {
		if ( hasFocus) {
			// ************************************************************
			// show the dropdown when the view gets focus
			// ************************************************************
			showDropDown();
			// Removed again on focus loss, so onClick only runs while the view holds focus.
			setOnClickListener( this);
		}
		else
			setOnClickListener( null);
	}
}
