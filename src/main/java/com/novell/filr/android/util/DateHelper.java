package com.novell.filr.android.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Get today's date in the basic ISO (yyyy-MM-dd) format.
     */
    public static String getTodayDateString() {
        long current = System.currentTimeMillis();
        Date today = new Date();
        today.setTime(current);

        String ISO8601DATE = "yyyy-MM-dd"; //ISO 8601 format
        // Locale.US keeps ASCII digits on any device. The date itself is taken in the device's
        // default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(ISO8601DATE, Locale.US);
        String dateString = dateFormatter.format(today);
        return dateString;
    }

    /**
     * Return a display-friendly formatted date string, e.g. "May 1, 2015".
     * @param context Context.
     * @param date    Date.
     * @param isWide  True if we have wide space for the date to display (eg. in events).
     *                False if we are interested in a compact date (eg. email in list view).
     * @return the formatted date, or an empty string if date is null
     */
    public static String formatDisplayDate(Context context, Date date, boolean isWide) {
        return formatDisplayDateTime(context, date, isWide, true);
    }

    /**
     * Return a display-friendly formatted date string, e.g. "May 1, 2015 3:15 PM".
     * @param context      Context.
     * @param date         Date.
     * @param isWide       True if we have wide space for the date to display (eg. in events).
     *                     False if we are interested in a compact date (eg. email in list view).
     * @param include_time True to append the time in the wide format.
     * @return the formatted date, or an empty string if date is null
     */
    public static String formatDisplayDateTime(Context context, Date date, boolean isWide, boolean include_time) {
        String dateString = "";
        // A null date gives an empty string, not null.
        if (date == null) {
            return dateString;
        }

        if (!isWide) {
            // Not a wide format. Return a date that may fit into a narrow space (ie. one line)
            int flags = 0;
            // isToday compares in the device's local time zone, so "today" means the local
            // calendar day.
            if (DateUtils.isToday(date.getTime())) // only the time for today
            {
                flags |= DateUtils.FORMAT_SHOW_TIME;
            } else {
                // Only show the date. although we store time with it, we are not showing it here.
                flags |= DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
            }
            dateString = DateUtils.formatDateTime(context, date.getTime(), flags);
        } else {
            // A wide format. Return the date in full, plus a time if relevant
            DateFormat fullDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
            fullDateFormat.setTimeZone(TimeZone.getDefault());
            dateString = fullDateFormat.format(date);  //Dec 26, 2015

            if (include_time) {
                // Concatenate the full time
                DateFormat fullTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
                fullTimeFormat.setTimeZone(TimeZone.getDefault());
                dateString += " " + fullTimeFormat.format(date); // Dec 26, 2015 9:56 PM
            }
        }

        return dateString;
    }


    /**
     * Turn a {@link Date} into an RFC 3339 string using {@link Time#format3339} in UTC.
     * @param date The date to convert
     * @return RFC 3339 formatted string, or null if date is null
     */
    public static String toRfc3339 (Date date) {
        String date_string = null;
        if (date != null) {
            Time time = new Time();
            // The zone is switched before set(), so format3339 writes the instant in UTC with a
            // trailing Z.
            time.switchTimezone("UTC");
            time.set(date.getTime());
            date_string = time.format3339(false); // returns a string type 2015-12-25T16:06:49.000Z
        }

        return date_string;
    }

    /**
     * Convert an RFC 3339 string into a {@link Date}, eg:
     *      "0001-01-01T00:00:00.000Z".
     * @param time_string RFC 3339 formatted string
     * @return Date or null if the string is null or empty
     * @throws ParseException If the string is not valid RFC 3339.
     */
    public static Date parseRfc3339(String time_string) throws ParseException {
        Date date = null;
        // An empty string returns null instead of being parsed.
        if ((time_string != null) && (time_string.length() != 0)) {
            // If the time_string contains a timezone offset, we can parse this, and the isDst argument below SHOULD be ignored.
            Time time = new Time();
            time.switchTimezone("UTC");
            try {
                time.parse3339(time_string);
            } catch (TimeFormatException e) {
                throw new ParseException(time_string, 0);
            }
            // UTC has no daylight saving, so the isDst handling in toMillis cannot shift the
            // result.
            long millis = time.toMillis(false);
            date = new Date(millis);
        }
        return date;
    }

    /**
     * Get a date object set to {@code day_offset} days from now, using the current time
     * @param day_offset Number of days from the current day (eg. -1 = yesterday, 1 = tomorrow)
     * @return Date {@code day_offset} from the current day.
     */
    public static Date daysFromNow(int day_offset) {
        long rightnow = System.currentTimeMillis();
        long msday = 1000 * 60 * 60 * 24;
        // day_offset is promoted to long before the multiply, so large offsets do not overflow
        // int. Each day is a fixed 86,400,000 ms, so across a daylight-saving change the local
        // clock time of the result shifts by an hour.
        long offsetDay = rightnow + day_offset * msday;

        Date offsetDate = new Date();
        offsetDate.setTime(offsetDay);
        return offsetDate;
    }


    /**
     * Returns whether the specified date is already in the past.
     * @param context Context context.
     * @param date    The date.
     * @return True the specified date is already in the past.
     */
    public static boolean isInPast(Context context, Date date) {
        Date now = new Date();
        // date must not be null.
        return date.before(now);
    }

    /**
     * Formats the provided date into ISO 8601 / Zulu format (e.g., "2018-01-31T04:35:00Z"),
     * using the GMT timezone.
     *
     * @param date The {@link Date} to format.
     * @return ISO 8601-formatted string in GMT, or {@code null} if {@code date} is {@code null}.
     */
    public static String formatIso8601Utc(Date date) {
        if (date == null) return null;
        // The literal 'Z' is only correct because the formatter's zone is forced to GMT on the
        // next line.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return iso8601Format.format(date);
    }

    /**
     * Parses an HTTP date string (e.g. "Mon, 31 Jan 2018 04:35:00 GMT")
     * into a Java {@link Date} object, using the GMT timezone.
     *
     * @param httpDate The HTTP-formatted date string.
     * @return The parsed {@link Date}.
     * @throws ParseException If the string does not match the expected format.
     */
    public static Date parseHttpDate(String httpDate) throws ParseException {
        // Locale.US keeps day and month names in English, so "Mon" and "Jan" parse whatever the
        // device language is.
        SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return httpDateFormat.parse(httpDate);
    }

    /**
     * Formats a Java {@link Date} object into an HTTP date string
     * (e.g. "Mon, 31 Jan 2018 04:35:00 GMT") in the GMT timezone, with "GMT" appended.
     *
     * @param date The {@link Date} to format.
     * @return the formatted string. If {@code date} is {@code null}, returns {@code null}.
     */
    public static String formatHttpDate(Date date) {
        if (date == null) return null;
        // The pattern stops at the seconds and " GMT" is appended by hand. The zone is pinned to
        // GMT so the suffix matches the printed time.
        SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return httpDateFormat.format(date) + " GMT";
    }

    /**
     * Calculates the number of days from now until the given target date,
     * rounded up. The result is zero or negative for dates in the past.
     *
     * @param targetDate The date to compare.
     * @return Number of days from now to the target date.
     */
    public static int daysUntil(Date targetDate) {

        long msPerDay = 24L * 60 * 60 * 1000;

        long nowMs = System.currentTimeMillis(); // current time in ms
        long targetMs = targetDate.getTime();    // target time in ms

        // Rounds the millisecond difference up to whole days. For example, 36 hours ahead gives
        // ceil(1.5) = 2, 12 hours ago gives ceil(-0.5) = 0, and 36 hours ago gives ceil(-1.5) =
        // -1. targetDate must not be null.
        int diffDays = (int) Math.ceil(((double) targetMs - nowMs) / msPerDay);
        return diffDays;
    }
}
