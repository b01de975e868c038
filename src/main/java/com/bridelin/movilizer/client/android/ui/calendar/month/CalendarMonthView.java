package com.bridelin.movilizer.client.android.ui.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridelin.movilizer.client.android.ui.calendar.AbstractCalendarView;
import com.bridelin.movilizer.client.android.ui.calendar.AppointmentIndex;
import com.bridelin.movilizer.client.android.ui.calendar.DateNavigationListener;
import com.bridelin.movilizer.client.android.ui.calendar.DateSelectionView;
import com.bridelin.movilizer.client.android.ui.calendar.SelectionListener;
import com.bridelin.movilizer.client.android.ui.util.DensityBucket;
import com.bridelin.movilizer.client.android.ui.util.Size;
import com.bridelin.movilizer.client.android.ui.util.ViewStyles;
import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.data.ProfileRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A month page: the month header with previous and next buttons over a grid of weeks, Monday
 * first. Days with appointments get a frame in the accent colour, days of the neighbouring months
 * and days out of range are shown faded. A tap on a day selects it; a day out of range goes to the
 * listener as its ISO date instead, as in CalendarDayView. The whole page is rebuilt on every
 * setCurrentDate.
 */
public class CalendarMonthView extends AbstractCalendarView
    implements DateNavigationListener, View.OnClickListener {

    private final Size dimensions;

    private int selectedDay;

    public CalendarMonthView(Context context, ProfileRecord profile, StringMapper translator,
                             AppointmentIndex appointmentIndex, Size dimensions, DensityBucket density,
                             DisplayMetrics displayMetrics, Date date, SelectionListener listener) {
        super(context, appointmentIndex, profile.getKey(), density, displayMetrics, translator, listener);
        this.dimensions = dimensions;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dateSelection = new DateSelectionView(getContext(), gridPadding, profile.getKey(), profile.getSpec());
        dateSelection.setDateSelectionListener(this);

        setCurrentDate(date);
    }

    /**
     * @return the selected day
     */
    public final Date getCurrentDate() {
        return new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), selectedDay).getTime();
    }

    /**
     * Navigating to another month moves the selection with it, so this is the selected day too.
     *
     * @return the day the page's header points at: the shown month with the selected day
     */
    public final Date getNavigationDate() {
        return getCurrentDate();
    }

    /**
     * Shows the month of the date with the date selected.
     *
     * @param date the day to select
     */
    public final void setCurrentDate(Date date) {
        removeAllViews();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        monthHelper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Calendar.MONDAY);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        dateSelection.setDate(date, formatDate(monthFormat, monthHelper.getYear(), monthHelper.getMonth(), 1));
        addView(dateSelection);

        // Square cells across the given width, kept low enough for six weeks plus two header rows.
        int cellHeight = LayoutParams.WRAP_CONTENT;
        if (dimensions != null && dimensions.getWidth() > 0) {
            cellHeight = dimensions.getWidth() / 7;
            if (dimensions.getHeight() > 0) {
                cellHeight = Math.min(cellHeight, dimensions.getHeight() / 8);
            }
        }

        LinearLayout weekdays = new LinearLayout(getContext());
        for (int col = 0; col < 7; col++) {
            TextView name = new TextView(getContext());
            name.setText(weekdayNames[col]);
            ViewStyles.styleTextFromSettings(name, weekPadding, (byte) 2, theme);
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);

        int rows = monthHelper.getRowOf(monthHelper.getNumberOfDaysInMonth()) + 1;
        for (int row = 0; row < rows; row++) {
            LinearLayout week = new LinearLayout(getContext());
            for (int col = 0; col < 7; col++) {
                week.addView(createDayCell(row, col), new LayoutParams(0, cellHeight, 1));
            }
            addView(week);
        }

        invalidate();
    }

    private TextView createDayCell(int row, int col) {
        Calendar calendar = new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), 1);
        calendar.add(Calendar.DAY_OF_MONTH, row * 7 + col - monthHelper.getOffset());
        Date date = calendar.getTime();
        boolean inMonth = monthHelper.isWithinCurrentMonth(row, col);
        int day = monthHelper.getDayAt(row, col);

        TextView cell = new TextView(getContext());
        cell.setText(String.valueOf(day));
        ViewStyles.styleTextFromSettings(cell, dayPadding, (byte) 2, theme);
        if (!inMonth || isOutOfRange(date)) {
            cell.setTextColor(ViewStyles.lighten(theme.getColor3()));
        }

        int fill = (inMonth && day == selectedDay) ? theme.getAccentColor() : theme.getColor11();
        int border = appointmentIndex.hasAppointments(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)) ? theme.getAccentColor() : theme.getColor5();
        cell.setBackgroundDrawable(ViewStyles.createBorderedRoundRect((Activity) getContext(), fill, border, 0));

        cell.setTag(date);
        cell.setOnClickListener(this);
        return cell;
    }

    @Override
    public void onClick(View v) {
        onDateSelected((Date) v.getTag());
    }

    @Override
    public final void onDateSelected(Date date) {
        // Dates out of range are not shown; their ISO form goes to the listener instead.
        if (isOutOfRange(date)) {
            listener.onTextSelected(isoDateFormat.format(date));
        } else {
            setCurrentDate(date);
        }
    }

    @Override
    public final void onPreviousDay() {
        showMonth(-1);
    }

    @Override
    public final void onNextDay() {
        showMonth(1);
    }

    /**
     * Moves by whole months, keeping the selected day where the month has it. When that day is out
     * of range the nearest day of the month in range is selected; a month wholly out of range goes
     * to the listener as the ISO form of the kept day.
     */
    private void showMonth(int step) {
        Calendar calendar = new GregorianCalendar(monthHelper.getYear(), monthHelper.getMonth(), 1);
        calendar.add(Calendar.MONTH, step);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = Math.min(selectedDay, days);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        Date date = calendar.getTime();

        int nearest = -1;
        for (int d = 1; d <= days; d++) {
            calendar.set(Calendar.DAY_OF_MONTH, d);
            if (!isOutOfRange(calendar.getTime()) && (nearest < 0 || Math.abs(d - day) < Math.abs(nearest - day))) {
                nearest = d;
            }
        }

        if (nearest < 0) {
            listener.onTextSelected(isoDateFormat.format(date));
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, nearest);
            setCurrentDate(calendar.getTime());
        }
    }

    @Override
    protected final void refresh(boolean notifyListener) {
        Date date = getCurrentDate();

        if (notifyListener && isOutOfRange(date)) {
            listener.onTextSelected(isoDateFormat.format(date));
        }
        // The faded days follow the new range.
        setCurrentDate(date);
    }
}
