package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.BytePair;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A dialog to set a certain date and time.
 * 
 */
public final class DateTimePickerDialog extends DateTimeDialog implements
		View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	/** The date picker to set the date. */
	private final DatePicker datePicker;
	
	/** The time picker. */
	private final TimePicker timePicker; 
	
	/** The listener who gets notified when the ok button is clicked. */
	private final DateTimeSetListener listener;

	/** The layout which contains the date and time picker. */
	private final LinearLayout pickerLayout;
	
	/** The date format to show the date. */
	private final DateFormat dateFormat;

	/** The time format to show the time. */
	private final DateFormat timeFormat;
	
	/** The calendar which currently gets edited. */
	private final Calendar calendar;

	/** The text view which shows the whole date and time. */
	private final TextView dateTimeView;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Use the context of the activity.
	 * @param title
	 *            The title to be shown to the user.
	 * @param format
	 *            The format of the title.
	 * @param calendar
	 *            The date and time initially shown in the dialog.
	 * @param tz
	 *            The time zone is used to display dates.
	 * @param year
	 *            The year part of the date initially shown in the dialog.
	 * @param month
	 *            The month part of the date initially shown in the dialog.
	 * @param day
	 *            The day part of the date initially shown in the dialog.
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
	public DateTimePickerDialog(final Context context, final String title,
			final BytePair format, final Calendar calendar, final TimeZone tz,
			final int year, final int month, final int day, final int hour,
			final int min, final StringMapper translator, final int maxWidth,
			final DateTimeSetListener listener) {
		super(context, R.layout.datetime_dialog, translator, maxWidth);
		// This is the caller's calendar itself. onDateChanged, onTimeChanged and onClick all write
		// into it, so the caller's calendar changes along with the pickers.
		this.calendar = calendar;
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		this.dateFormat.setTimeZone(tz);
		this.timeFormat.setTimeZone(tz);
		
		this.listener = listener;

		setTitle(title, format, R.drawable.dialog_datetime);

		final BytePair smallBoldFormat = new BytePair(
				(byte) 1, (byte) 3);
		dateTimeView = (TextView) findViewById(R.id.DateTimeDialogDateTimeTextView);
		ViewStyles.styleTextWithColor(dateTimeView,
				smallBoldFormat, (byte) 2, Color.LTGRAY);
		// Needs only calendar and dateTimeView, so it can run before the pickers are looked up.
		updateText();
		
		pickerLayout = (LinearLayout) findViewById(R.id.DateTimeDialogPickerLayout);

		datePicker = (DatePicker) findViewById(R.id.DateTimeDialogDatePicker);
		datePicker.init(year, month, day, this);
		// Detached from the inflated layout so it can be added to pickerLayout below, since a view
		// may have only one parent. This requires the picker to be a direct child of layout.
		layout.removeView(datePicker);
		styleEditTexts(datePicker);
		
		timePicker = (TimePicker) findViewById(R.id.DateTimeDialogTimePicker);
		// The 24-hour view shows the same 0 to 23 hour that is stored in Calendar.HOUR_OF_DAY.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
		timePicker.setOnTimeChangedListener(this);
		// The time picker stays detached until the first ok click swaps it in.
		layout.removeView(timePicker);
		styleEditTexts(timePicker);

		pickerLayout.addView(datePicker);

		setupOkButton();
		// On the date page the ok button advances to the time page, so it starts with the
		// time-of-day label.
		okButton.setText(translator.localize("command-timeofday"));
	}
	
	/** Updates the text view which shows the full date and time string. */
	private void updateText() {
		dateTimeView.setText(dateFormat.format(calendar.getTime()) + "  "
				+ timeFormat.format(calendar.getTime()));
	}

	/**
	 * Either clicks from date picker over to time picker or gets notified about
	 * an ok click.
	 * 
	 * @param view
	 *            The view which was clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null && view.equals(okButton)) {
			// we are on the date view
			if (pickerLayout.getChildAt(0) instanceof DatePicker) {
				datePicker.clearFocus();
				// Keeps the dialog at least its current width, so it does not shrink when the
				// pickers are swapped.
				layout.setMinimumWidth(layout.getWidth());
				pickerLayout.removeView(datePicker);
				pickerLayout.addView(timePicker);
				okButton.setText(translator.localize("command-ok"));

				// Copies the picker's date again, so the calendar matches it even if no change
				// event reached onDateChanged.
				calendar.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth());
				
			// we are on the time view
			} else {
				if (listener != null) {
					timePicker.clearFocus();
					// Copies hour and minute again for the same reason before the listener is
					// told.
					calendar.set(Calendar.HOUR_OF_DAY,
							timePicker.getCurrentHour());
					calendar.set(Calendar.MINUTE,
							timePicker.getCurrentMinute());

					listener.onDateTimeSet(datePicker, timePicker,
							datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
				}
				// Only the second ok click closes the dialog; the first one only swaps pages.
				dismiss();
			}
		}
	}

	/**
	 * Used to update the text view when the date was changed.
	 * 
	 * @param view
	 *            The date picker.
	 * @param year
	 *            The new year.
	 * @param month
	 *            The new month.
	 * @param day
	 *            The new day.
	 */
	@Override
	public void onDateChanged(final DatePicker view, final int year,
			final int month, final int day) {
		calendar.set(year, month, day);
		updateText();
	}
	
	/**
	 * Used to update the text view when the time was changed.
	 * 
	 * @param view
	 *            The time picker.
	 * @param hour
	 *            The new hour.
	 * @param minute
	 *            The new minute.
	 */
	@Override
	public void onTimeChanged(final TimePicker view, final int hour,
			final int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		updateText();
	}
}
