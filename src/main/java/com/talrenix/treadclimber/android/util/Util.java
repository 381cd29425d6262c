/*
 * Turns the console's whole-number workout and week values into miles, kilometres and rates, and
 * formats them as two-decimal strings. Award values are stored as such strings and parsed back
 * when shown in kilometres. It also formats durations and time goals, styles CircleDisplay
 * graphics, fades views in and out, and builds share intents that can carry a JPEG of the current
 * screen. It also asks for Bluetooth to be turned on and checks whether a package is installed.
 * All methods are static and keep no state.
 */
package com.talrenix.treadclimber.android.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.view.CircleDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Conversions of the console's workout values. The console gives distance in hundredths of a
 * mile, average speed in tenths of a mile per hour and the average calorie burn rate in tenths of
 * a calorie per minute.
 */
public class Util {

    /**
     * The values divide by double factors, so nothing is lost to integer division: a distance of
     * 1250 gives 1250 / 100.0 = 12.5 miles.
     */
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
        // Kilometre values always go through the miles conversion first, then scale by the
        // kilometres factor.
        return getWorkoutDistanceInMiles(workout) * Constants.KILOMETERS_FACTOR;
    }

    public static String getWorkoutDistanceInKilometersAsString(Workout workout) {
        return convertDoubleToTwoDecimals(getWorkoutDistanceInKilometers(workout));
    }

    /** A distance in the console's units, as miles. */
    public static String getDistanceInMilesAsString(int distance) {
        // Takes a raw console distance, not a Workout: 1250 becomes "12.50".
        return convertDoubleToTwoDecimals(distance / DISTANCE_FACTOR);
    }

    public static String getDistanceInKmAsString(int distance) {
        return convertDoubleToTwoDecimals(distance / DISTANCE_FACTOR * Constants.KILOMETERS_FACTOR);
    }

    public static double getWorkoutSpeedInMiles(Workout workout) {
        // A stored average speed of 35 gives 3.5 mph.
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

    public static String getAvgCalorieBurnRateAsStringOneDecimal(Workout workout) {
        // A stored rate of 125 gives "12.5" here and "12.50" from the two-decimal form.
        return String.format(Locale.US, "%.1f", getAvgCalorieBurnRate(workout));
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
        // "12.50 miles" is read as 12.5, scaled to kilometres, written with two decimals, and
        // given the kilometres label.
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
        // Reads only the number before the first separator; the '.' that
        // convertDoubleToTwoDecimals always writes lets parseDouble read it in any locale.
        return Double.parseDouble(storedValue.split(Constants.EMPTY_SPACE_SEPARATOR)[0]);
    }

    /** A time goal "h:mm" in seconds. */
    public static int getSecondsFromTimeGoal(String goalValue) {
        // "1:30" gives 1 * 3600 + 30 * 60 = 5400; a goal without ':' throws
        // ArrayIndexOutOfBoundsException, and a part that is not a number throws
        // NumberFormatException.
        String[] parts = goalValue.split(":");
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }

    /** Colours (resolved, not resource ids), the number's text size and the ring's width in percent. */
    public static void initCustomCircleDisplayGraphic(Context context, CircleDisplay circleDisplay, int valueArcColor,
                                                      int innerCircleColor, int textColor, int textSize, int valueWidthPercent) {
        circleDisplay.setColor(valueArcColor);
        circleDisplay.setInnerCircleColor(innerCircleColor);
        circleDisplay.setTextColor(textColor);
        // The size is multiplied by scaledDensity, so the number follows the screen density and
        // the user's font scale.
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
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "1:02:05". Hours never wrap
        // at 24, so 90000 gives "25:00:00".
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (!withSeconds) {
            return String.format(Locale.US, "%d:%02d", hours, minutes);
        }
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }

    /** Shows the view, fading it in. */
    public static void executeViewFadeInAnimation(Context context, int durationMs, View view) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(durationMs);
        // The view is made visible before the animation starts, so the fade from alpha 0 can be
        // seen.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeIn);
    }

    /** Fades the view out; it then stays invisible. */
    public static void executeViewFadeOutAnimation(Context context, int durationMs, View view) {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(durationMs);
        view.startAnimation(fadeOut);
        // The view ends INVISIBLE rather than GONE, so it keeps its space in the layout.
        view.setVisibility(View.INVISIBLE);
    }

    /** The plain text share of the app. */
    public static Intent buildShareIntent(Context context) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message));
    }

    /**
     * Adds a picture of the screen's view to the chosen app's share intent. False: the intent is
     * still to be started.
     */
    public static boolean updateShareMessageAccordingWithAppSelected(Context context, Intent intent, Activity activity, int contentViewId) {
        View content = activity.findViewById(contentViewId);
        // A view that is missing or not laid out yet has zero size and cannot be drawn, so no
        // picture is attached.
        if (content == null || content.getWidth() == 0 || content.getHeight() == 0) {
            return false;
        }
        Bitmap screenshot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screenshot));
        // The file name is fixed, so each share overwrites the last picture; mkdirs creates the
        // share folder the first time.
        File file = new File(new File(context.getCacheDir(), "share"), "screenshot.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The content URI comes from the FileProvider whose authority is the package name plus
        // ".fileprovider". The read grant lets the chosen app open it without storage permission.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.setType(Constants.JPEG_FORMAT);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return false;
    }

    /** Asks the user to turn Bluetooth on when it is off. */
    public static void enableBluetooth(Activity activity, BluetoothAdapter bluetoothAdapter) {
        // A null adapter, meaning no Bluetooth on the device, or an adapter that is already on
        // starts nothing. The answer reaches the activity's onActivityResult under
        // REQUEST_ENABLE_BT.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constants.REQUEST_ENABLE_BT);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isAppInstalled;
        try {
            // getInstallerPackageName throws IllegalArgumentException for a package that is not
            // installed. Any exception here counts as not installed.
            pm.getInstallerPackageName(packageName);
            isAppInstalled = true;
        } catch (Exception e) {
            isAppInstalled = false;
        }
        return isAppInstalled;
    }
}
