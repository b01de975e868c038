package com.bridelin.movilizer.client.android.ui.calendar;

import java.util.Date;

/**
 * Implemented by CalendarDayView, where onNextDay steps forward one day.
 */
public interface DateNavigationListener {
	void onDateSelected(Date date);

	void onPreviousDay();

	void onNextDay();
}
