package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.commons.dialog.StyledDialog;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * A basic dialog used to set a date or time or both.
 * 
 */
public abstract class DateTimeDialog extends StyledDialog implements
		View.OnClickListener {
	/** The maximum width of the title. */
	private int maxWidth;

	/** The layout which contains all the components. */
	protected final LinearLayout layout;

	/** The title view. */
	private TextView titleView;

	/** The ok button. */
	protected Button okButton;

	/** The translator for localization. */
	protected StringMapper translator;

	/**
	 * Creates a new date time dialog with a view based on the given layout.
	 * 
	 * @param context
	 *            The context which is needed for many things.
	 * @param layoutId
	 *            All the components are placed on the layout with this ID.
	 * @param translator
	 *            The translator for localization.
	 * @param maxWidth
	 *            The maximum width of the title.
	 */
	public DateTimeDialog(final Context context, final int layoutId, final StringMapper translator,
			final int maxWidth) {
		super(context);
		this.maxWidth = maxWidth;
		this.translator = translator;
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent. The result is the dialog's whole content and the root in
		// which the subclasses look up their pickers.
		layout = (LinearLayout) inflater.inflate(layoutId, null);
		setContentView(layout);
		// Cancelling just closes the dialog; listeners are notified only from the ok button.
		setCancelable(true);
	}

	/** Creates and styles the ok button. */
	protected final void setupOkButton() {
		// Needs the content view set in the constructor. Subclasses call this after finding their
		// pickers, and their onClick compares the clicked view against okButton.
		okButton = (Button) findViewById(R.id.DateTimeDialogOkButton);
		okButton.setOnClickListener(this);
		styleButton(okButton);
		okButton.setText(translator.localize("command-ok"));
	}

	/** Makes all edit texts select their content on focus and have a certain text size. */
	protected final void styleEditTexts(final ViewGroup group) {
		// Recurses because picker widgets nest their EditTexts inside inner layouts. Select-all on
		// focus lets a typed value replace the old one.
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				styleEditTexts((ViewGroup) child);
			} else if (child instanceof EditText) {
				((EditText) child).setSelectAllOnFocus(true);
				((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						20.0f);
			}
		}
	}

	/** Sets the title of this dialog according to the given attributes. */
	protected final void setTitle(final String title, final BytePair basicItemFormat, final int resId) {
		final ImageView logo = (ImageView) layout
				.findViewById(R.id.DateTimeDialogLogo);
		logo.setImageResource(resId);

		titleView = (TextView) layout.findViewById(R.id.DateTimeDialogTitle);
		titleView.setSingleLine(true);
		// One ellipsized line bounded by maxWidth keeps a long title from widening the dialog.
		titleView.setMaxWidth(maxWidth);
		titleView.setEllipsize(TextUtils.TruncateAt.END);

		titleView.setText(title);
		ViewStyles.styleTextWithColor(titleView,
				basicItemFormat, (byte) 0, textColor);
	}
}
