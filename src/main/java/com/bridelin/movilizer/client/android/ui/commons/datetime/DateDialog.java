package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * A dialog to set a certain date.
 * 
 */
public final class DateDialog extends DateTimeDialog implements View.OnClickListener {
	/** The date picker to set the date. */
	private final DatePicker datePicker;

	/** The listener who gets notified when the ok button is clicked. */
	private final DatePickerDialog.OnDateSetListener listener;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Use the context of the activity.
	 * @param title
	 *            The title to be shown to the user.
	 * @param format
	 *            The format of the title.
	 * @param year
	 *            The year of the date initially shown in the dialog.
	 * @param month
	 *            The month of the date initially shown in the dialog.
	 * @param day
	 *            The day of the date initially shown in the dialog.
	 * @param translator
	 *            The translator for localization.
	 * @param maxWidth
	 *            The maximum width of the title.
	 * @param listener
	 *            The listener who gets notified when the ok button is clicked.
	 */
	public DateDialog(final Context context, final String title,
			final BytePair format, final int year, final int month,
			final int day, final StringMapper translator, final int maxWidth,
			final DatePickerDialog.OnDateSetListener listener) {
		super(context, R.layout.date_dialog, translator, maxWidth);
		this.listener = listener;

		setTitle(title, format, R.drawable.dialog_date);

		datePicker = (DatePicker) findViewById(R.id.DateDialogDatePicker);
		// No change listener is registered, so the chosen date is read only when ok is clicked.
		datePicker.init(year, month, day, null);
		styleEditTexts(datePicker);

		setupOkButton();
	}

	/**
	 * Notifies the listener and calls dismiss() upon a click on the ok button.
	 * 
	 * @param view
	 *            The view which was clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null && view.equals(okButton)) {
			if (listener != null) {
				// Clearing focus commits a value still being typed into a picker field before the
				// getters read it.
				datePicker.clearFocus();
				listener.onDateSet(datePicker, datePicker.getYear(),
						datePicker.getMonth(), datePicker.getDayOfMonth());
			}
			// Dismisses even without a listener, so ok always closes the dialog.
			dismiss();
		}
	}
}
