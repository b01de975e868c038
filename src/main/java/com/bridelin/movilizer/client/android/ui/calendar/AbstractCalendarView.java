/*
 * Base Android layout for calendar screens. It holds shared date formats, the appointment index,
 * theme, settings and five padding pairs, which the constructor picks from the display density
 * bucket. Construction also loads short weekday names ordered Monday to Sunday, which subclasses
 * use to draw headers. An optional range with day granularity is kept in rangeStart and rangeEnd.
 * setDateRange stores it and then calls the abstract refresh, and subclasses test days against it
 * through isOutOfRange.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.MonthDisplayHelper;
import android.widget.LinearLayout;

import com.bridelin.movilizer.client.app.StringMapper;
import com.bridelin.movilizer.client.android.ui.util.DensityBucket;
import com.bridelin.movilizer.client.customization.Theme;
import com.bridelin.movilizer.client.data.BytePair;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractCalendarView extends LinearLayout {

    protected final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    protected final SimpleDateFormat dayFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
    /**
     * No locale is passed, so the default locale applies; the pattern gives a four-digit year, a
     * dash and a two-digit month.
     */
    protected final SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM");
    protected final SimpleDateFormat longDayFormat = new SimpleDateFormat("dd. MMMM yyyy", Locale.getDefault());
    /**
     * Like yearMonthFormat, this is numeric and uses the default locale, giving year, month and
     * day separated by dashes.
     */
    protected final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    protected final AppointmentIndex appointmentIndex;
    protected String[] weekdayNames;
    protected DateSelectionView dateSelection;
    /**
     * All five padding pairs keep BytePair.DEFAULT when the constructor gets a null density.
     */
    protected BytePair gridPadding = BytePair.DEFAULT;
    protected BytePair weekPadding = BytePair.DEFAULT;
    protected BytePair headerPadding = BytePair.DEFAULT;
    protected BytePair dayPadding = BytePair.DEFAULT;
    protected BytePair markerPadding = BytePair.DEFAULT;
    protected final SelectionListener listener;
    protected MonthDisplayHelper monthHelper;
    protected final Theme theme;
    protected final StringMapper settings;
    protected final DensityBucket displayDensity;
    protected final DisplayMetrics displayMetrics;
    /**
     * A null bound leaves that side open; setDateRange only ever stores bounds truncated to
     * midnight.
     */
    private Date rangeStart;
    private Date rangeEnd;

    public AbstractCalendarView(Context context, AppointmentIndex appointmentIndex, Theme theme,
                                DensityBucket displayDensity, DisplayMetrics displayMetrics, StringMapper settings,
                                SelectionListener listener) {
        super(context);
        this.appointmentIndex = appointmentIndex;
        this.listener = listener;
        this.theme = theme;
        this.settings = settings;
        this.displayDensity = displayDensity;
        this.displayMetrics = displayMetrics;

        // Each bucket sets all five pairs, and only the second byte varies with density:
        // gridPadding goes 1, 2, 3 from MDPI through HDPI to XHDPI, while the first bytes stay 1,
        // 0, 1, 3, 1. The default branch, reached for UNSPECIFIED, uses the TVDPI values, and
        // TVDPI differs from HDPI only in markerPadding.
        if (this.displayDensity != null) {
            switch (this.displayDensity) {
                case LDPI:
                case MDPI:
                    this.gridPadding = new BytePair((byte) 1, (byte) 1);
                    this.markerPadding = new BytePair((byte) 0, (byte) 0);
                    this.weekPadding = new BytePair((byte) 1, (byte) 0);
                    this.headerPadding = new BytePair((byte) 3, (byte) 0);
                    this.dayPadding = new BytePair((byte) 1, (byte) 0);
                    break;
                case HDPI:
                    this.gridPadding = new BytePair((byte) 1, (byte) 2);
                    this.markerPadding = new BytePair((byte) 0, (byte) 0);
                    this.weekPadding = new BytePair((byte) 1, (byte) 1);
                    this.headerPadding = new BytePair((byte) 3, (byte) 1);
                    this.dayPadding = new BytePair((byte) 1, (byte) 1);
                    break;
                case TVDPI:
                    this.gridPadding = new BytePair((byte) 1, (byte) 2);
                    this.markerPadding = new BytePair((byte) 0, (byte) 1);
                    this.weekPadding = new BytePair((byte) 1, (byte) 1);
                    this.headerPadding = new BytePair((byte) 3, (byte) 1);
                    this.dayPadding = new BytePair((byte) 1, (byte) 1);
                    break;
                case XHDPI:
                case XXHDPI:
                    this.gridPadding = new BytePair((byte) 1, (byte) 3);
                    this.markerPadding = new BytePair((byte) 0, (byte) 2);
                    this.weekPadding = new BytePair((byte) 1, (byte) 2);
                    this.headerPadding = new BytePair((byte) 3, (byte) 2);
                    this.dayPadding = new BytePair((byte) 1, (byte) 2);
                    break;
                default:
                    this.gridPadding = new BytePair((byte) 1, (byte) 2);
                    this.markerPadding = new BytePair((byte) 0, (byte) 1);
                    this.weekPadding = new BytePair((byte) 1, (byte) 1);
                    this.headerPadding = new BytePair((byte) 3, (byte) 1);
                    this.dayPadding = new BytePair((byte) 1, (byte) 1);
                    break;
            }
        }

        // Runs after the fields above are set, so weekdayNames is filled before any subclass code
        // uses it.
        loadWeekdayNames();
    }

    /**
     * MONTH is 0-based, so 0 is January. The time of day is left at the current time.
     */
    protected static String formatDate(SimpleDateFormat format, int year, int month, int day) {
        // Starts from the current date and time. The three fields are only resolved in getTime, so
        // an out-of-range day rolls over leniently: month 1 with day 30 in a non-leap year gives
        // day 2 of month 2.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        return format.format(cal.getTime());
    }

    /*
     * loads locale dependent weekday names starting at Monday and ending at Sunday.
     */
    private void loadWeekdayNames() {
        // getShortWeekdays returns eight entries indexed by the Calendar day constants, with slot
        // 0 empty and Sunday at index 1.
        String[] weekDays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.ENGLISH);

        if (weekDays != null && weekDays.length == 8) {
            this.weekdayNames = new String[7];

            // Copies indices 2 to 7 (Monday to Saturday) into slots 0 to 5; Sunday is put last
            // afterwards.
            for (int i = 0; i < 6; i++) {
                this.weekdayNames[i] = weekDays[(i + 2)];
            }

            this.weekdayNames[6] = weekDays[1];
        } else {
            // The fallback keeps the English array as returned, without that reordering.
            this.weekdayNames = symbols.getShortWeekdays();
        }
    }

    /**
     * The result is midnight in the default time zone.
     */
    protected static Date truncateToDay(Date date) {
        // Works on a calendar in the default time zone; the passed Date itself is not changed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    protected final boolean isOutOfRange(Date date) {
        // Both the argument and the bounds are truncated, so any time on a boundary day counts as
        // in range. For a range ending at midnight of some day, 18:00 that same day truncates to
        // that midnight, and before() is false.
        Date day = AbstractCalendarView.truncateToDay(date);

        return (this.rangeStart != null && this.rangeStart.after(day))
                || (this.rangeEnd != null && this.rangeEnd.before(day));
    }

    protected abstract void refresh(boolean notifyListener);

    public void setDateRange(Date start, Date end) {
        setDateRange(start, end, true);
    }

    public void setDateRange(Date start, Date end, boolean refresh) {
        // The range only changes when both dates are non-null; a null argument keeps the previous
        // bounds rather than clearing them.
        if (start != null && end != null) {
            this.rangeStart = AbstractCalendarView.truncateToDay(start);
            this.rangeEnd = AbstractCalendarView.truncateToDay(end);
        }

        // refresh runs in every case with the flag passed through; the two-argument overload
        // always passes true.
        refresh(refresh);
    }
}
