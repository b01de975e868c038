/*
 * Immutable appointment built from a yyyy-MM-dd day string and optional HH:mm begin and end
 * strings. The day is split into year, 0-based month and day of month, and each time into hour and
 * minute fields. A missing begin time marks the appointment as all-day. The natural order sorts by
 * day, then all-day before timed, then by begin time. overlaps decides whether two timed entries
 * on the same day clash, lengthening very short entries by half an hour. AppointmentIndex and
 * AppointmentGrouper rely on both the order and overlaps.
 */
package com.bridelin.movilizer.client.android.ui.calendar;

import com.bridelin.movilizer.client.data.BytePair;
import com.bridelin.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Appointment implements Comparable {

    /**
     * Static, so all instances share this one format.
     */
    private static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parsing only hours and minutes yields a Date on the epoch day, so times of different
     * appointments compare by time of day alone.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private final int id;

    private final Date dayDate;

    private final Date beginTime;

    private final Date endTime;

    private final String text;

    private final byte type;

    private final BytePair style;

    private int year;

    private int month;

    private int day;

    /**
     * These four fields stay null for all-day appointments.
     */
    private Integer beginHour;

    private Integer beginMinute;

    private Integer endHour;

    private Integer endMinute;

    /**
     * @param appointmentId appointment id
     * @param date date
     * @param beginTime begin time
     * @param endTime end time
     * @param text text
     * @param style style
     * @param type type
     * @throws ParseException parse error
     */
    public Appointment(int appointmentId, String date, String beginTime, String endTime, String text,
                BytePair style, byte type)
                throws ParseException {

        // Blank means all-day. Exactly one blank time throws before any parsing, so beginTime and
        // endTime are either both set or both null.
        if (StringUtils.isBlank(beginTime) != StringUtils.isBlank(endTime)) {
            throw new IllegalArgumentException("Both, begin and end time have to be set or null.");
        }

        this.id = appointmentId;
        // Throws ParseException if the day, or a time that is not blank, does not match its
        // pattern.
        this.dayDate = Appointment.dateOnlyFormat.parse(date);
        this.beginTime = StringUtils.isBlank(beginTime) ? null : Appointment.timeFormat.parse(beginTime);
        this.endTime = StringUtils.isBlank(endTime) ? null : Appointment.timeFormat.parse(endTime);
        this.text = text;
        this.type = type;
        this.style = style;

        // A default-zone calendar, the same zone the formats parse in, so the extracted fields
        // match the parsed text.
        Calendar c = Calendar.getInstance();
        c.setTime(this.dayDate);

        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH);
        this.day = c.get(Calendar.DAY_OF_MONTH);

        if (this.beginTime != null) {
            Calendar begin = Calendar.getInstance();
            begin.setTime(this.beginTime);
            this.beginHour = begin.get(Calendar.HOUR_OF_DAY);
            this.beginMinute = begin.get(Calendar.MINUTE);
        } else {
            this.beginHour = null;
            this.beginMinute = null;
        }

        if (this.endTime != null) {
            Calendar end = Calendar.getInstance();
            end.setTime(this.endTime);
            this.endHour = end.get(Calendar.HOUR_OF_DAY);
            this.endMinute = end.get(Calendar.MINUTE);
        } else {
            this.endHour = null;
            this.endMinute = null;
        }
    }

    public final BytePair getStyle() {
        return this.style;
    }

    public final boolean overlaps(Appointment other) {
        boolean result = false;

        // Different days never overlap, and an all-day entry overlaps nothing. A null begin
        // implies a null end, so getDurationHours below is only reached with both times set.
        if (!this.dayDate.equals(other.dayDate)) {
            result = false;
        } else if ((this.beginTime == null) || (other.beginTime == null)) {
            result = false;
        } else {
            Date anEndTime = this.endTime;
            // Entries shorter than half an hour get 1,800,000 ms (30 minutes) added to their end,
            // so 09:00 to 09:10 is treated as ending at 09:40.
            if (getDurationHours() < 0.5d) {
                anEndTime = new Date(this.endTime.getTime() + 1800000L);
            }

            Date otherEndTime = other.endTime;
            if (other.getDurationHours() < 0.5d) {
                otherEndTime = new Date(other.endTime.getTime() + 1800000L);
            }

            if ((this.beginTime.equals(other.beginTime)) || (anEndTime.equals(otherEndTime))) {
                result = true;
            } else {
                // Each entry must start strictly before the other ends, so back-to-back entries do
                // not overlap. For 09:00–10:00 and 10:00–11:00 the test reaches "10:00 before
                // 10:00", which is false.
                result = (this.beginTime.before(otherEndTime)) && (other.beginTime.before(anEndTime));
            }
        }

        return result;
    }

    public final byte getType() {
        return this.type;
    }

    public final Integer getBeginHour() {
        return this.beginHour;
    }

    @Override
    public final int compareTo(Object o) {
        int result = 0;

        // Throws ClassCastException for anything other than an Appointment.
        Appointment that = (Appointment) o;

        if (this != that) {
            if (this.dayDate.after(that.dayDate)) {
                result = 1;
            } else if (this.dayDate.before(that.dayDate)) {
                result = -1;
            } else if ((that.beginTime != null) || (this.beginTime != null)) {
                if ((that.beginTime == null) && (this.beginTime != null)) {
                    result = 1;
                } else if ((that.beginTime != null) && (this.beginTime == null)) {
                    result = -1;
                } else if (this.beginTime.before(that.beginTime)) {
                    result = -1;
                } else if (this.beginTime.after(that.beginTime)) {
                    // Equal begin times give 0 whatever the end, text or id, so a sort keeps their
                    // existing order.
                    result = 1;
                }
            }
        }

        return result;
    }

    public final Integer getBeginMinute() {
        return this.beginMinute;
    }

    public final Date getBeginTime() {
        return this.beginTime;
    }

    public final int getDay() {
        return this.day;
    }

    public final Integer getEndHour() {
        return this.endHour;
    }

    public final Integer getEndMinute() {
        return this.endMinute;
    }

    public final Date getEndTime() {
        return this.endTime;
    }

    public final int getId() {
        return this.id;
    }

    public final int getMonth() {
        return this.month;
    }

    public final String getText() {
        return this.text;
    }

    public final int getYear() {
        return this.year;
    }

    public final boolean isAllDay() {
        // The end time is null whenever the begin time is, by the constructor's check.
        return this.beginTime == null;
    }

    public final double getDurationHours() {
        // Converts milliseconds to hours: 09:00 to 10:30 is 5,400,000 ms, giving 1.5. Only valid
        // for timed appointments.
        return (this.endTime.getTime() - this.beginTime.getTime()) / 1000.0D / 60.0D / 60.0D;
    }

    @Override
    public final String toString() {
        return "Appointment [_year=" + this.year + ", _month=" + this.month + ", "
            + "_day=" + this.day + ", _beginHour=" + this.beginHour + ", "
            + "_beginMinute=" + this.beginMinute + ", "
            + "_endHour=" + this.endHour + ", _endMinute=" + this.endMinute + ", "
            + "_text=" + this.text + "]";
    }
}
