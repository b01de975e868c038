package com.bridelin.movilizer.client.android.ui.textitem.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.edittext.VerifiableEditText;
import com.bridelin.movilizer.client.android.ui.textitem.SmsCallDialog;
import com.bridelin.movilizer.client.android.ui.textitem.SmsCallListener;
import com.bridelin.movilizer.client.android.ui.util.InputValidator;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

/**
 * Edit text that shows an action icon on the right side, depending on the validation type.
 * Touching the icon starts the matching action.
 */
public class TextItemEditText extends VerifiableEditText implements View.OnFocusChangeListener, SmsCallListener {

	// if true, a touch on the icon is cancelled after the action was started
	private boolean consumeEvent = false;

	// The action icon shown on the right side for the validation type
	private Drawable icon;
	/**
	 * Resource ID set in initialize for types 1, 3 and 4; while it is 0, updateIcon shows no right
	 * drawable for those types.
	 */
	private int iconRes;

	// Margin of pixels to increase the valid click area.
	private int clickTolerance = 5;
	/**
	 * Kept so dismissDialog can close the SMS/call chooser once an option is picked.
	 */
	private SmsCallDialog dialog;

	public TextItemEditText( final Context _context) {
		super(_context);
	}

	public TextItemEditText( final Context _ctx, final AttributeSet _attrSet) {
		super( _ctx, _attrSet);
	}

	public TextItemEditText( final Context _ctx, final AttributeSet _attrSet, final int _defStyle) {
		super( _ctx, _attrSet, _defStyle);
	}

	/**
	 * Shows the action icon for the validation types 1, 3 and 4
	 * and removes the right icon for the types 2 and 5.
	 */
	private void updateIcon() {

		// Validation types other than 1 to 5 leave the compound drawables untouched.
		switch ( validationType) {
			// types with an action icon
			case 1:
			case 3:
			case 4:

			{
				setCompoundDrawablesWithIntrinsicBounds( 0, 0, iconRes, 0);
				break;
			}
			case 2:
			case 5: {

				setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
				break;
			}

			default: {
				break;
			}
		}

	}

	@Override
	public final void validate() {
		// Recomputes valid from the current text; the method is final so subclasses keep this icon
		// logic.
		valid = InputValidator.isValid( this.getText().toString(), validationType, required);

		if ( valid) {
			// A valid but blank field shows neither the error icon nor the action icon.
			if ( StringUtils.isBlank( this.getText().toString()))
				// Do not update any icon when the field is empty.
				clearErrorIcon();
			else
				updateIcon();

		}
		else
			showErrorIcon();
	}

	@Override
	public final void initialize( final Context _context, final ActivityHelper _helper, final int _validationType, final boolean _required, final String _text, final BytePair _textStyle, final byte _textStyleMode, final Theme _settings) {
		super.initialize( _context, _helper, _validationType, _required, _text, _textStyle, _textStyleMode, _settings);

		setFocusable( true);
		setFocusableInTouchMode( true);

		// 
		// ************************************************************
		// OnFocusChanged listener
		// shows the validation error when the view gets focus
		// while the input is not valid
		// ************************************************************
		setOnFocusChangeListener( this);

		/*
		 * Attach textlisteners for the known validation types
		 */
		switch ( validationType) {
			// Only types 1 to 5 register this view as its own text watcher.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				addTextChangedListener( this);
				break;
			}
			default: {
				break;
			}
		}

		if ( !_required) {
			ViewStyles.makeReadOnly( this);
		}

		// -- LOAD VALIDATION TYPE SPECIFIC DRAWABLES:
		// In this switch:
		// 1. initialize the icon
		// 2. set the icon depending on the validation type

		switch ( validationType) {

			// Types 1, 3 and 4 share the same action icon; for other types icon stays null until a
			// right drawable is set.
			case 1: {
				iconRes = R.drawable.textitem_actiongoto;
				icon = getResources().getDrawable( iconRes);
				break;
			}
			case 3: {
				iconRes = R.drawable.textitem_actiongoto;
				icon = getResources().getDrawable( iconRes);
				break;
			}
			case 4: {
				iconRes = R.drawable.textitem_actiongoto;
				icon = getResources().getDrawable( iconRes);
				break;
			}
		}

		// ------------------------------------------------------------

		/*
		 * Update icon, but only when initial state is a valid state
		 */
		// avoid null pointer
		if ( icon != null) {
			// At start the action icon appears only when the input is valid and the initial text
			// (_text) is not blank; an invalid start shows the error icon in both branches.
			if ( valid && !StringUtils.isBlank( _text)) {
				updateIcon();
			}
			else if ( !valid) {
				showErrorIcon();
			}
		}
		else {
			if ( !valid) {
				showErrorIcon();
			}
		}
		// From here on, a touch that starts an icon action is consumed instead of moving the
		// cursor.
		setConsumeEvent( true);
	}

	// Open the messenger with the number
	@Override
	public final void onSmsSelected( final Uri _uri) {
		// The chooser is closed before the target app starts; a missing app is ignored.
		dismissDialog();
		try {
			Intent intent = new Intent( android.content.Intent.ACTION_VIEW);
			intent.setData( _uri);
			context.startActivity( intent);
		}
		catch ( final ActivityNotFoundException e) {
			// no app available for the intent, ignored
		}
	}

	@Override
	public final void onCallSelected( final Uri _uri) {
		dismissDialog();
		try {
			Intent intent = new Intent( android.content.Intent.ACTION_CALL);
			intent.setData( _uri);
			context.startActivity( intent);
		}
		catch ( final ActivityNotFoundException e) {
			// no app available for the intent, ignored
		}
	}

	public final void dismissDialog() {

		// Does nothing when no dialog was created yet or it is no longer showing.
		if ( dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onFocusChange( final View v, final boolean hasFocus) {
		if ( hasFocus) {
			// An invalid input shows its validation message whenever the field gains focus.
			if ( !valid)
				showValidationError();
		}
	}

	@Override
	public boolean onTouchEvent( final MotionEvent event) {
		// Only the down event is tested; all other actions go straight to the base class.
		if ( event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// ------------------------------------------------------------

			if ( icon != null) {
				// Actions start only for valid, non-blank text; otherwise the touch is a normal
				// edit touch.
				if ( valid && !StringUtils.isBlank( getText().toString())) {
					Rect bounds = icon.getBounds();

					// Hit area example: with getWidth() 400, icon width 48, right padding 8 and
					// tolerance 5, x must lie in 339..397; y spans the padded height widened by 5
					// on both sides.
					if ( x >= ( this.getWidth() - this.getPaddingRight() - bounds.width() - clickTolerance) && x <= ( this.getWidth() - this.getPaddingRight() + clickTolerance) && y >= ( this.getPaddingTop() - clickTolerance) && y <= ( this.getHeight() - this.getPaddingBottom() + clickTolerance)) {
						// ------------------------------------------------------------
						// SWITCH BETWEEN RECOGNIZED VALIDATION TYPES
						// ------------------------------------------------------------
						String tmpActionElement = getText().toString().trim();
						{
							switch ( validationType) {
								case 1: {
									// -- STARTING AN EMAIL APP
									try {
										// Create the intent.
										Intent intent = new Intent( Intent.ACTION_SEND);
										intent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] {tmpActionElement});
										intent.setType( "plain/text");
										// Set the chooser title and fire!
										context.startActivity( Intent.createChooser( intent, "E-Mail"));
									}
									catch ( final ActivityNotFoundException e) {
										// no app available for the intent, ignored
									}
									break;
								}
								// Spaces, slashes, dashes and parentheses are removed before
								// building the URIs, so "(01) 23-45" becomes "012345".
								case 3: {

									//Modify string for telephone number
									tmpActionElement = tmpActionElement.replace( " ", "");
									tmpActionElement = tmpActionElement.replace( "/", "");
									tmpActionElement = tmpActionElement.replace( "-", "");
									tmpActionElement = tmpActionElement.replace( "(", "");
									tmpActionElement = tmpActionElement.replace( ")", "");
									// create URIs for sms and call operation
									Uri uriSMS = Uri.parse( "sms:" + tmpActionElement);
									Uri uriTel = Uri.parse( "tel:" + tmpActionElement);

									dialog = new SmsCallDialog( context, uriSMS, uriTel, tmpActionElement, textStyle, styleMode, settings, this);
									// Full screen width.
									dialog.getWindow().setLayout( app.getDisplaySize().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
									dialog.setCancelable( true);
									dialog.show();

									break;
								}
								case 4: {
									// -- STARTING A BROWSER
									try {
										Intent myIntent = new Intent( Intent.ACTION_VIEW);

										// The text is parsed as typed; a value no app can handle
										// is caught below and ignored.
										myIntent.setData( Uri.parse( tmpActionElement));
										context.startActivity( myIntent);
									}
									catch ( final ActivityNotFoundException e) {
										// no app available for the URL, ignored
									}
									break;
								}
							}
						}
						if ( consumeEvent) {
							// Prevent cursor move when the icon was touched
							event.setAction( MotionEvent.ACTION_CANCEL);
							// Returning false after turning the event into a cancel keeps it from
							// the base class, so the cursor stays put.
							return false;
						}
					}
				}
			}
		}
		return super.onTouchEvent( event);

	}

	/**
	 * Set touch tolerance for the editor, so we can click into the drawable within a toleranced area.
	 * 
	 * This means you now have to click in a range of n pixels around the icon, for example when default tolerance is set to 5, you have to define a touch at 5 pixel left, right, top and below the drawable region.
	 * 
	 * @param _clickTolerance the tolerance in pixels
	 */
	public void setClickTolerance( final int _clickTolerance) {
		clickTolerance = _clickTolerance;
	}

	// ================================================================================
	// ANDROID EDITTEXT/TEXTVIEW IMPLEMENTATION
	// ================================================================================

	@Override
	public void setCompoundDrawables( Drawable left, Drawable top, Drawable right, Drawable bottom) {

		// remember the right drawable as icon
		if ( right != null) {
			// Any right drawable set on this view, including through the intrinsic-bounds
			// variants, becomes the icon whose bounds define the touch area; null keeps the
			// previous one.
			icon = right;
		}

		super.setCompoundDrawables( left, top, right, bottom);
	}

	/**
	 * Set true to consume cursor events. <br>
	 * If true the cursor is not changed when touching the drawables area.
	 * 
	 * @param consumeEvent
	 *        the consumeEvent to set
	 */
	public void setConsumeEvent( boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}

}
