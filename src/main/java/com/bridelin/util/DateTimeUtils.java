package com.bridelin.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses and formats dates, times and date-times in the XML Schema forms "2024-05-31",
 * "13:45:00" and "2024-05-31T13:45:00", each with an optional zone offset ("Z", "+02:00").
 * A time alone is taken on 1970-01-01.
 */
public final class DateTimeUtils {

    /** The device's time zone, in which date pickers show their values. */
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

    private static final DateTimeFormatter DATE = withOffset(DateTimeFormatter.ISO_LOCAL_DATE);
    private static final DateTimeFormatter TIME = withOffset(DateTimeFormatter.ISO_LOCAL_TIME);
    private static final DateTimeFormatter DATE_TIME = withOffset(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

    private DateTimeUtils() {
    }

    private static DateTimeFormatter withOffset(final DateTimeFormatter base) {
        return new DateTimeFormatterBuilder().append(base).optionalStart().appendOffsetId().toFormatter();
    }

    /**
     * @param local whether text without an offset is a time of the default zone (else of UTC)
     * @throws RuntimeException when text is no date
     */
    public static Date parseDate(final String text, final boolean local) {
        final TemporalAccessor t = DATE.parse(text.trim());
        return toDate(LocalDate.from(t).atStartOfDay(), t, local);
    }

    /**
     * @param local whether text without an offset is a time of the default zone (else of UTC)
     * @throws RuntimeException when text is no time
     */
    public static Date parseTime(final String text, final boolean local) {
        final TemporalAccessor t = TIME.parse(text.trim());
        return toDate(LocalDate.of(1970, 1, 1).atTime(LocalTime.from(t)), t, local);
    }

    /**
     * @param local whether text without an offset is a time of the default zone (else of UTC)
     * @throws RuntimeException when text is no date-time
     */
    public static Date parseDateTime(final String text, final boolean local) {
        final TemporalAccessor t = DATE_TIME.parse(text.trim());
        return toDate(LocalDateTime.from(t), t, local);
    }

    private static Date toDate(final LocalDateTime value, final TemporalAccessor parsed, final boolean local) {
        final ZoneId zone = parsed.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(parsed)
                : local ? ZoneId.systemDefault() : ZoneOffset.UTC;
        return Date.from(value.atZone(zone).toInstant());
    }

    /**
     * @return the date as seen in zone, "yyyy-MM-dd", followed by the offset when withZone
     */
    public static String formatDate(final Date date, final TimeZone zone, final boolean withZone) {
        return format(date, zone, withZone, "yyyy-MM-dd");
    }

    /**
     * @return the time as seen in zone, "HH:mm:ss", followed by the offset when withZone
     */
    public static String formatTime(final Date date, final TimeZone zone, final boolean withZone) {
        return format(date, zone, withZone, "HH:mm:ss");
    }

    /**
     * @return the date-time as seen in zone, "yyyy-MM-dd'T'HH:mm:ss", followed by the offset when
     *         withZone
     */
    public static String formatDateTime(final Date date, final TimeZone zone, final boolean withZone) {
        return format(date, zone, withZone, "yyyy-MM-dd'T'HH:mm:ss");
    }

    private static String format(final Date date, final TimeZone zone, final boolean withZone, final String pattern) {
        return DateTimeFormatter.ofPattern(withZone ? pattern + "XXX" : pattern)
                .format(date.toInstant().atZone(zone.toZoneId()));
    }

    /**
     * Moves a wall-clock time into another zone.
     *
     * @param local true when date holds a wall-clock time of the default zone: the result holds
     *              the same wall-clock time in zone; false when date is an instant, returned as is
     */
    public static Date shiftToZone(final Date date, final TimeZone zone, final boolean local) {
        if (!local) {
            return date;
        }
        final LocalDateTime wallClock = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return Date.from(wallClock.atZone(zone.toZoneId()).toInstant());
    }
}
