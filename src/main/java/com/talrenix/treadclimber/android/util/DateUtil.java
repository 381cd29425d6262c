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

    public static DateTime getFirstDayOftWeek(DateTime date) {
        // Joda numbers Monday 1 to Sunday 7, so Sunday goes back 0 days and Saturday 6.
        return getFirstTimeOfDay(date.minusDays(date.getDayOfWeek() % DateTimeConstants.SUNDAY));
    }

    public static DateTime getLastDayOfWeek(DateTime date) {
        return getLastTimeOfDay(getFirstDayOftWeek(date).plusDays(6));
    }

    public static boolean isSameDay(DateTime date1, DateTime date2) {
        return date1.toLocalDate().equals(date2.toLocalDate());
    }
}
