/*
 * Date-time edit text that opens its picker dialog when it gains focus and handles clicks only
 * while it holds focus. The constructor makes the view focusable and registers it as its own focus
 * listener. onFocusChange then adds the view as its own click listener on focus gain and removes
 * it on focus loss. setValue forwards to the parent, then calls updateIcon, and makes the view
 * read-only when the popup is disabled.
 */
package com.bridelin.movilizer.client.android.ui.textitem.widget;

import android.content.Context;
import android.view.View;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.commons.datetime.DateTimeEditText;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

import java.util.Date;
import java.util.TimeZone;

public class TextItemDateTime extends DateTimeEditText implements View.OnClickListener, View.OnFocusChangeListener {

	public TextItemDateTime( final Context _context, final ActivityHelper _helper, final int _pickerType, final Date _defDate, final TimeZone _timeZone, final boolean _dropDownOnClick, final String _filter, final BytePair _textStyle, final byte _textStyleMode, final BytePair _labelStyle, final byte _labelStyleMode, final Theme _settings) {
		super( _context, _helper, _pickerType, _defDate, _timeZone, _dropDownOnClick, _filter, _textStyle, _textStyleMode, _labelStyle, _labelStyleMode, _settings);

		setFocusable( true);
		setOnFocusChangeListener( this);
	}

	@Override
	public final void setValue( final Date _value, final String _localizedDateFormat, final BytePair _textStyle, final byte _textStyleMode, final BytePair _labelStyle, final byte _labelStyleMode) {
		super.setValue( _value, _localizedDateFormat, _textStyle, _textStyleMode, _labelStyle, _labelStyleMode);
		updateIcon();

		// popupEnabled comes from the parent; when it is false, the read-only styling is applied
		// again after every value update.
		if ( !popupEnabled) {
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
			// show the picker when the view gets focus
			// ************************************************************

			showDialog();
			// The click listener is set only while focused, and losing focus removes it, so a
			// click on the unfocused view never reaches onClick here.
			setOnClickListener( this);
		}
		else
			setOnClickListener( null);

	}
}
