package com.bridelin.movilizer.client.android.ui.commons.datetime;

import android.widget.DatePicker;
import android.widget.TimePicker;

/**
 * The listener interfaces for receiving a date and time set event.
 * 
 */
public interface DateTimeSetListener {
	/**
	 * Handles the date/time set event on view.
	 * 
	 * @param view
	 *            The date picker.
	 * @param timeView
	 *            The time picker.
	 * @param year
	 *            the new selected year.
	 * @param monthOfYear
	 *            The new selected month of the year.
	 * @param dayOfMonth
	 *            The new selected day of month.
	 * @param hourOfDay
	 *            The new selected hour.
	 * @param minute
	 *            The new selected minute.
	 */
	void onDateTimeSet(DatePicker view, TimePicker timeView, int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minute);
}
