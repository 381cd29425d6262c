package com.talrenix.treadclimber.android.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Date helpers. Weeks run from Sunday 00:00:00 to Saturday 23:59:59.
 */
public class DateUtil {

    public static DateTime getFirstTimeOfDay(DateTime date) {
        return date.withTimeAtStartOfDay();
    }

    public static DateTime getLastTimeOfDay(DateTime date) {
        return date.withTime(Constants.FINAL_HOUR, Constants.FINAL_MINUTE, Constants.FINAL_SECOND, 0);
    }

    public static DateTime getFirstDayOfWeek(DateTime date) {
        // Joda numbers Monday 1 to Sunday 7, so Sunday goes back 0 days and Saturday 6.
        return getFirstTimeOfDay(date.minusDays(date.getDayOfWeek() % DateTimeConstants.SUNDAY));
    }

    public static DateTime getFirstDayOfCurrentWeek() {
        return getFirstDayOfWeek(new DateTime());
    }

    public static DateTime getLastDayOfWeek(DateTime date) {
        return getLastTimeOfDay(getFirstDayOfWeek(date).plusDays(6));
    }

    /**
     * The console's date at 00:00; a day past the month's end is taken as its last day, and a
     * date that cannot be read at all as today.
     */
    public static DateTime checkValidDate(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1) {
            return new DateTime().withTimeAtStartOfDay();
        }
        DateTime firstOfMonth = new DateTime(year, month, 1, 0, 0);
        return firstOfMonth.withDayOfMonth(Math.min(day, firstOfMonth.dayOfMonth().getMaximumValue()));
    }

    public static int getValidHour(int hour) {
        return Math.max(0, Math.min(Constants.FINAL_HOUR, hour));
    }

    public static int getValidMinute(int minute) {
        return Math.max(0, Math.min(Constants.FINAL_MINUTE, minute));
    }

    public static int getValidSecond(int second) {
        return Math.max(0, Math.min(Constants.FINAL_SECOND, second));
    }

    /** Whether the date lies from start to end, both included. */
    public static boolean isDateBetween(DateTime start, DateTime date, DateTime end) {
        return !date.isBefore(start) && !date.isAfter(end);
    }

    public static boolean isSameDay(DateTime date1, DateTime date2) {
        return date1.toLocalDate().equals(date2.toLocalDate());
    }
}
