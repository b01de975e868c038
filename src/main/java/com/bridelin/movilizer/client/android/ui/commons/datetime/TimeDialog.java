package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.BytePair;

/**
 * A dialog to set a certain time.
 * 
 */
public final class TimeDialog extends DateTimeDialog implements View.OnClickListener {
	/** The time picker to set the time. */
	private final TimePicker timePicker;
	
	/** The listener who gets notified when the ok button is clicked. */
	private final TimePickerDialog.OnTimeSetListener listener;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Use the context of the activity.
	 * @param title
	 *            The title to be shown to the user.
	 * @param format
	 *            The format of the title.
	 * @param hour
	 *            The hour part of the time initially shown in the dialog.
	 * @param min
	 *            The minute part of the time initially shown in the dialog.
	 * @param translator
	 *            The translator for localization.
	 * @param maxWidth
	 *            The maximum width of the title.
	 * @param listener
	 *            The listener who gets notified when the ok button is clicked.
	 */
	public TimeDialog(final Context context, final String title, final BytePair format,
			final int hour, final int min, final StringMapper translator,
			final int maxWidth, final TimePickerDialog.OnTimeSetListener listener) {
		super(context, R.layout.time_dialog, translator, maxWidth);
		this.listener = listener;

		setTitle(title, format, R.drawable.dialog_time);

		timePicker = (TimePicker) findViewById(R.id.TimeDialogTimePicker);
		// The 24-hour view shows the same 0 to 23 hour that the listener stores in
		// Calendar.HOUR_OF_DAY.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
		styleEditTexts(timePicker);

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
				// Clearing focus commits a value still being typed into the hour or minute field
				// before it is read.
				timePicker.clearFocus();
				listener.onTimeSet(timePicker, timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());
			}
			// Closes on ok even without a listener, so the button never leaves the dialog open.
			dismiss();
		}
	}
}
