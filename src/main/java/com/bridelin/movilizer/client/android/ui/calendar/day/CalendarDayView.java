/*
 * Shows one day: a DateSelectionView header above an AppointmentDayView for that date that scrolls
 * both vertically and horizontally. showDate rebuilds both children from monthHelper and
 * selectedDay, the state that setNextDay, setPreviousDay and getCurrentDate share. Navigation from
 * the header arrives through the DateNavigationListener methods. Dates that isOutOfRange reports
 * are not shown; they go to the SelectionListener as text formatted with isoDateFormat. A tap on
 * an already selected appointment comes back through onYearChanged with the appointment id.
 */
package com.bridelin.movilizer.client.android.ui.calendar.day;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.android.demo.app.R;
import com.bridelin.movilizer.client.android.ui.calendar.AbstractCalendarView;
import com.bridelin.movilizer.client.android.ui.calendar.AppointmentIndex;
import com.bridelin.movilizer.client.android.ui.calendar.DateNavigationListener;
import com.bridelin.movilizer.client.android.ui.calendar.DateSelectionView;
import com.bridelin.movilizer.client.android.ui.calendar.NavigationListener;
import com.bridelin.movilizer.client.android.ui.calendar.SelectionListener;
import com.bridelin.movilizer.client.android.ui.util.DensityBucket;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.ProfileRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarDayView extends AbstractCalendarView
	implements NavigationListener, DateNavigationListener
{
	private AppointmentDayView appointmentView;

	private CustomScrollView scrollView;

	private int selectedDay;

	public CalendarDayView(
		Context context,
		ProfileRecord profile,
		StringMapper translator,
		AppointmentIndex appointmentCounter,
		DensityBucket settings,
		DisplayMetrics displayMetrics,
		Date date,
		SelectionListener listener )
	{
		super(
			context,
			appointmentCounter,
			profile.getKey(),
			settings,
			displayMetrics,
			translator,
			listener);

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		dateSelection =
			new DateSelectionView(
				getContext(),
				gridPadding,
				profile.getKey(),
				profile.getSpec());
		dateSelection.setDateSelectionListener(this);

		showDate(date);
	}

	@Override
	public final void onDateSelected( Date date )
	{
		// An out-of-range date leaves the shown day unchanged and goes to the SelectionListener as
		// text.
		if ( isOutOfRange(date) ) {
			listener.onTextSelected(isoDateFormat.format(date));
		}
		else showDate(date);
	}

	@Override
	public final void onPreviousDay()
	{
		setPreviousDay();
	}

	@Override
	public final void onMonthChanged( int month )
	{
		// Do nothing.
	}

	/**
	 * Receives the appointment id from AppointmentDayView.onCellSelected and passes it on
	 * unchanged.
	 */
	@Override
	public final void onYearChanged( int cellId )
	{
		listener.onDateSelected(cellId);
	}

	@Override
	public final void onNextDay()
	{
		setNextDay();
	}

	@Override
	protected final void refresh( boolean notifyListener )
	{
		// Only reports the date; it never rebuilds the view.
		Date date = getCurrentDate();

		if ( notifyListener && isOutOfRange(date) ) listener.onTextSelected(isoDateFormat.format(date));
	}

	public final Date getSelectedDate()
	{
		// GregorianCalendar takes the zero-based month that MonthDisplayHelper holds, and the time
		// is midnight in the default time zone.
		return new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), selectedDay).getTime();
	}

	public final void showDate( Date date )
	{
		// Each call drops the previous header placement and appointment view and builds new ones.
		removeAllViews();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Weeks start on Monday.
		monthHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Calendar.MONDAY);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

		String title = formatDate(longDayFormat, monthHelper.getYear(), monthHelper.getMonth(), selectedDay);

		dateSelection.setDate(date, title);
		addView(dateSelection);

		// Use the height of the dialog_conf drawable as the gutter width.
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the image size, so no bitmap is kept.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.dialog_conf, options);
		int dropShadowHeight = options.outHeight;

		// Obtain a list of all appointments for this day.
		List appointments = appointmentIndex.getAppointments(monthHelper.getYear(), monthHelper.getMonth(), selectedDay);

		// This view is the NavigationListener, so appointment taps come back through
		// onYearChanged.
		appointmentView =
			new AppointmentDayView(
				getContext(),
				settings,
				displayMetrics,
				appointments,
				this,
				dropShadowHeight,
				theme);

		// Create an actual, scrollable view to hold the appointment view.
		LinearLayout calendarLayout = new LinearLayout(getContext());
		calendarLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		calendarLayout.setOrientation(LinearLayout.VERTICAL);

		scrollView = new CustomScrollView(getContext());
		// The vertical scroll view passes releases to the appointment view's handleTouch.
		scrollView.setTouchTarget(appointmentView);

		CustomHorizontalScrollView horizontalScrollView = new CustomHorizontalScrollView(getContext());
		horizontalScrollView.addView(appointmentView);
		scrollView.addView(horizontalScrollView);
		calendarLayout.addView(scrollView);

		addView(calendarLayout);

		invalidate();
	}

	public final Date getCurrentDate()
	{
		return new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), selectedDay).getTime();
	}

	public void setNextDay()
	{
		int daysInCurrentMonth = monthHelper.getNumberOfDaysInMonth();

		// Past the last day, moves to day 1 of the next month, for example 31 January to 1
		// February; nextMonth rolls the year over after December.
		if ( selectedDay == daysInCurrentMonth ) {
			monthHelper.nextMonth();

			selectedDay = 1;
		}
		else selectedDay = selectedDay + 1;

		Date date = new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), selectedDay).getTime();

		if ( isOutOfRange(date) ) {
			listener.onTextSelected(isoDateFormat.format(date));
		}
		else showDate(date);
	}

	public void setPreviousDay()
	{
		// Before day 1, moves to the last day of the previous month, for example 1 March to 28 or
		// 29 February.
		if ( selectedDay == 1 ) {
			monthHelper.previousMonth();

			selectedDay = monthHelper.getNumberOfDaysInMonth();
		}
		else selectedDay = selectedDay - 1;

		Date date = new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), selectedDay).getTime();

		if ( isOutOfRange(date) ) {
			listener.onTextSelected(isoDateFormat.format(date));
		}
		else showDate(date);
	}
}
