package com.talrenix.treadclimber.android.util;

import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;

import java.util.Locale;

/**
 * Conversions of the console's workout values. The console gives distance in hundredths of a
 * mile, average speed in tenths of a mile per hour and the average calorie burn rate in tenths of
 * a calorie per minute.
 */
public class Util {

    private static final double DISTANCE_FACTOR = 100.0;
    private static final double SPEED_FACTOR = 10.0;
    private static final double BURN_RATE_FACTOR = 10.0;

    public static double getWorkoutDistanceInMiles(Workout workout) {
        return workout.getmDistance() / DISTANCE_FACTOR;
    }

    public static String getWorkoutDistanceInMilesAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutDistanceInMiles(workout));
    }

    public static double getWorkoutSpeedInMiles(Workout workout) {
        return workout.getmAvgSpeed() / SPEED_FACTOR;
    }

    public static String getWorkoutSpeedInMilesAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutSpeedInMiles(workout));
    }

    public static double getAvgCalorieBurnRate(Workout workout) {
        return workout.getmAvgCalorieBurnRate() / BURN_RATE_FACTOR;
    }

    public static double getWeekDistanceInMiles(Week week) {
        return week.getmTotalWorkoutsDistance() / DISTANCE_FACTOR;
    }

    public static String getWeekDistanceInMilesAsString(Week week) {
        return convertDoubleToTwoDecimals(getWeekDistanceInMiles(week));
    }

    /**
     * Always with '.', whatever the locale: award values are parsed back from this text.
     */
    public static String convertDoubleToTwoDecimals(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * "h:mm:ss", or "h:mm" without seconds.
     */
    public static String convertSecondsToDuration(long seconds, boolean withSeconds) {
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (!withSeconds) {
            return String.format(Locale.US, "%d:%02d", hours, minutes);
        }
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }
}
