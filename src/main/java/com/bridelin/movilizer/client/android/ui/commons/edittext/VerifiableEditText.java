/*
 * An abstract text field that checks its input once typing pauses. The constructors set no state;
 * initialize stores the validation settings, computes the first valid flag, styles the field and
 * picks the keyboard input type and the localized error message from the validation type. Each
 * afterTextChanged call restarts a one-second timer on a ValidationHandler, which then calls the
 * subclass's validate. Callers read isValid, show the error as a toast, or cancel a pending check.
 */
package com.bridelin.movilizer.client.android.ui.commons.edittext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.bridelin.movilizer.client.android.app.ActivityHelper;
import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.InputValidator;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.android.ui.commons.CustomToast;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

public abstract class VerifiableEditText extends EditText implements TextWatcher {

	private static final String TAG = VerifiableEditText.class.getSimpleName();
	
	protected Context context;
	protected ActivityHelper app;
	protected int validationType;
	protected boolean required;
	protected BytePair textStyle;
	protected byte styleMode;
	protected Theme settings;
	/**
	 * Starts true; initialize recomputes it from the initial text.
	 */
	protected boolean valid = true;
	private String validationError;
	private StringMapper translations;
	
	/**
	 * Created together with the field, so its messages are handled on the thread that built the
	 * view.
	 */
	private Handler validateHandler = new ValidationHandler(this);

	public VerifiableEditText(Context context) {
		super(context);
	}

	public VerifiableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerifiableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initialize(Context context, ActivityHelper app,
			int validationType, boolean required, String text,
			BytePair textStyle, byte styleMode, Theme settings) {
		this.context = context;
		this.app = app;
		this.validationType = validationType;
		this.required = required;
		this.textStyle = textStyle;
		this.styleMode = styleMode;
		this.settings = settings;
		this.valid = InputValidator.isValid(text, validationType, required);
		this.translations = app.getStringMapper();
		ViewStyles.styleEditTextAligned(this, textStyle, styleMode, settings);
		ViewStyles.setMaxLength(this, 1023);
		// The highlight color is the theme color with its alpha removed.
		this.setHighlightColor(ViewStyles.stripAlpha(settings.getColor10()));
		this.setSelectAllOnFocus(true);
		this.setText(text);
		// The type also chooses the message that showValidationError displays. Password and any
		// other type set no message, so validationError keeps its earlier value, which is null on
		// the first call.
		switch (this.validationType) {
		case 1: // e-mail
			this.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			validationError = translations.localize("validation-error-email");
			break;
		case 2: // numeric
			this.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			validationError = translations.localize("validation-error-numeric");
			break;
		case 3: // phone number
			this.setInputType(InputType.TYPE_CLASS_PHONE);
			validationError = translations.localize("validation-error-phonenumber");
			break;
		case 4: // url
			this.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_URI);
			validationError = translations.localize("validation-error-url");
			break;
		case 5: // decimal
			this.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			validationError = translations.localize("validation-error-decimal");
			break;
		case 7: // password
			this.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		default:
			this.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}
	}

	public abstract void validate();

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit drops any queued check before posting a new one, so validation runs once, one
		// second after the last change. Example: edits at 0 ms and 600 ms lead to a single
		// validate at 1600 ms.
		validateHandler.removeMessages(ValidationHandler.VALIDATE);
		Message message = Message.obtain(validateHandler,
				ValidationHandler.VALIDATE);
		validateHandler.sendMessageDelayed(message, 1000);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	protected final void showErrorIcon() {
		this.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.textitem_error, 0);
	}
	
	protected final void clearErrorIcon() {
		this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	public final boolean isValid() {
		return valid;
	}
	
	/**
	 * Shows a toast only when the last computed state is invalid, using the message chosen in
	 * initialize.
	 */
	public final void showValidationError() {
		if (!valid)
			CustomToast.showMessage(context, validationError, Toast.LENGTH_SHORT);
	}
	
	/**
	 * Drops a queued check so that validate will not run because of an earlier edit.
	 */
	public final void cancelPendingValidation() {
		this.validateHandler.removeMessages(ValidationHandler.VALIDATE);
	}

}
