package com.talrenix.treadclimber.android.util;

import android.content.Context;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.view.CircleDisplay;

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

    public static double getWorkoutDistanceInKilometers(Workout workout) {
        return getWorkoutDistanceInMiles(workout) * Constants.KILOMETERS_FACTOR;
    }

    public static String getWorkoutDistanceInKilometersAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutDistanceInKilometers(workout));
    }

    /** A distance in the console's units, as miles. */
    public static String getDistanceInMilesAsString(int distance) {
        return convertDoubleToTwoDecimals(distance / DISTANCE_FACTOR);
    }

    public static String getDistanceInKmAsString(int distance) {
        return convertDoubleToTwoDecimals(distance / DISTANCE_FACTOR * Constants.KILOMETERS_FACTOR);
    }

    public static double getWorkoutSpeedInMiles(Workout workout) {
        return workout.getmAvgSpeed() / SPEED_FACTOR;
    }

    public static String getWorkoutSpeedInMilesAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutSpeedInMiles(workout));
    }

    public static String getWorkoutSpeedInKilometersAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutSpeedInMiles(workout) * Constants.KILOMETERS_FACTOR);
    }

    public static double getAvgCalorieBurnRate(Workout workout) {
        return workout.getmAvgCalorieBurnRate() / BURN_RATE_FACTOR;
    }

    public static String getAvgCalorieBurnRateAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getAvgCalorieBurnRate(workout));
    }

    public static double getWeekDistanceInMiles(Week week) {
        return week.getmTotalWorkoutsDistance() / DISTANCE_FACTOR;
    }

    public static String getWeekDistanceInMilesAsString(Week week) {
        return convertDoubleToTwoDecimals(getWeekDistanceInMiles(week));
    }

    public static double getWeekDistanceInKm(Week week) {
        return getWeekDistanceInMiles(week) * Constants.KILOMETERS_FACTOR;
    }

    public static String getWeekDistanceInKmAsString(Week week) {
        return convertDoubleToTwoDecimals(getWeekDistanceInKm(week));
    }

    /**
     * An award's stored distance ("12.50 miles") in the unit: as stored for miles (0), else in
     * kilometres.
     */
    public static String convertAwardDistanceValueToCurrentUnit(Context context, int unit, String storedValue) {
        if (unit == 0) {
            return storedValue;
        }
        return convertDoubleToTwoDecimals(getAwardNumber(storedValue) * Constants.KILOMETERS_FACTOR)
                + context.getString(R.string.awards_kilometers);
    }

    /** An award's stored speed ("3.50 mph") in the unit: as stored for miles (0), else in km/h. */
    public static String convertAwardSpeedValueToCurrentUnit(Context context, int unit, String storedValue) {
        if (unit == 0) {
            return storedValue;
        }
        return convertDoubleToTwoDecimals(getAwardNumber(storedValue) * Constants.KILOMETERS_FACTOR)
                + context.getString(R.string.awards_kilometers_per_hour);
    }

    private static double getAwardNumber(String storedValue) {
        return Double.parseDouble(storedValue.split(Constants.EMPTY_SPACE_SEPARATOR)[0]);
    }

    /** A time goal "h:mm" in seconds. */
    public static int getSecondsFromTimeGoal(String goalValue) {
        String[] parts = goalValue.split(":");
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }

    /** Colours (resolved, not resource ids), the number's text size and the ring's width in percent. */
    public static void initCustomCircleDisplayGraphic(Context context, CircleDisplay circleDisplay, int valueArcColor,
                                                      int innerCircleColor, int textColor, int textSize, int valueWidthPercent) {
        circleDisplay.setColor(valueArcColor);
        circleDisplay.setInnerCircleColor(innerCircleColor);
        circleDisplay.setTextColor(textColor);
        circleDisplay.setTextSize(textSize * context.getResources().getDisplayMetrics().scaledDensity);
        circleDisplay.setValueWidthPercent(valueWidthPercent);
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
