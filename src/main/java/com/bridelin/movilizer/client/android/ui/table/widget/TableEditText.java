package com.bridelin.movilizer.client.android.ui.table.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.ui.util.InputValidator;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.edittext.VerifiableEditText;
import com.bridelin.movilizer.client.android.ui.commons.ViewBinder;
import com.bridelin.movilizer.client.android.ui.table.TableViewListener;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * A table cell data editor.
 */
public class TableEditText extends VerifiableEditText implements
		TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
	/** Log tag. */
	@SuppressWarnings("unused")
	private static final String TAG = TableEditText.class.getSimpleName();

	private ViewBinder valueChangeListener;
	private TableViewListener fieldSelectListener;

	/**
	 * Initialize an editable text edit field.
	 * 
	 * @param context
	 *            The current application context used for dependency injection
	 */
	public TableEditText(final Context context) {
		super(context);
	}

	/**
	 * Initialize an editable text edit field.
	 * 
	 * @param context
	 *            The current application context used for dependency injection
	 * @param attrs
	 *            Attribute set for the edit field
	 */
	public TableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Initialize an editable text edit field.
	 * 
	 * @param context
	 *            The current application context used for dependency injection
	 * @param attrs
	 *            Attribute set for the edit field
	 * @param defStyle
	 *            Default style for the edit field
	 */
	public TableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Validate the input depending on the validation flags.
	 */
	@Override
	public final void validate() {
		// The text is bound on every validation, whether or not it is valid; only the error icon
		// depends on the result.
		this.valid = InputValidator.isValid(this.getText().toString(), this.validationType, this.required);
		if (valueChangeListener != null) {
			valueChangeListener.bind(this, this.getText().toString());
		}
		if (this.valid) {
			clearErrorIcon();
		} else {
			showErrorIcon();
		}
	}

	/**
	 * Initialize the table edit field.
	 * 
	 * @param context
	 *            The Android context needed for dependency injection
	 * @param appHost
	 *            Activity where the field exists
	 * @param validationType
	 *            Passed on to the edit field
	 * @param editable
	 *            Can the field be edited by the user?
	 * @param text
	 *            The default text hint for the edit field
	 * @param style
	 *            The Movilizer style of the text
	 * @param styleModifier
	 *            The modifier for the style definition of the text
	 * @param theme
	 *            The theme used for the grid
	 */	
	@Override
	public final void initialize(final Context context, ActivityHelper appHost, final int validationType, final boolean editable, 
			final String text, final BytePair style, final byte styleModifier, final Theme theme) {
		super.initialize(context, appHost, validationType, editable, text, style, styleModifier, theme);
		this.setEllipsize(TextUtils.TruncateAt.END);
		// Unlike the other table widgets, this field takes focus, which is what drives its focus
		// tag and the binding on focus loss.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// The field watches its own text.
		this.addTextChangedListener(this);
		this.setOnFocusChangeListener(this);
		// Plain clicks notify the table only for fields that are not required. Required fields
		// still report selection through onFocusChange.
		if (!required) {
			this.setOnClickListener(this);
		}
		if (!editable) {
			ViewStyles.makeReadOnly(this);
		}
		// A field that starts invalid shows the error icon at once, without waiting for
		// validate().
		if (!valid) {
			showErrorIcon();
		}
	}

	// -----------------------------------
	//
	// Watcher methods for the text view.
	//
	// -----------------------------------

	@Override
	public void afterTextChanged(Editable s) {
		// Only delegates; this is the TextWatcher callback registered in initialize.
		super.afterTextChanged(s);
		
	}

	@Override
	public void onClick(View view) {
		// listener to notify that this field has been selected.
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
	}

	// ------------------------------------------------------------
	//
	// Callback method for FocusListener of the edit text.
	// -> MUST be called so that this fields state can be updated!
	//
	// ------------------------------------------------------------

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// TableRowAdapter reads this tag and rebuilds a cell that was focused instead of
			// reusing it.
			setTag(R.id.tag_field_focused, true);
		} else {
			setTag(R.id.tag_field_focused, false);
			// Losing focus commits the current text. valueChangeListener must already be set by
			// the time focus is lost.
			valueChangeListener.bind(this, this.getText().toString());
		}
		if (fieldSelectListener != null) {
			fieldSelectListener.onViewAction(this);
		}
	}
	
	public void setTableFieldSelectListener(TableViewListener listener) {
		this.fieldSelectListener = listener;
	}

	public void setValueChangeListener(ViewBinder listener) {
		this.valueChangeListener = listener;
	}
}
