/*
 * Groups one user's workouts by calendar year and turns them into monthly metric values for the
 * year journal. getWorkoutsFromYearSortedByMonth queries one year and sorts the workouts into
 * twelve month lists. It returns an empty list when that year has none, and callers treat empty as
 * "no workouts". The previous and next lookups step year by year away from a date until a year has
 * workouts or they pass the user's earliest or latest workout. getYearArrayValuesByMonth maps each
 * month list to one value through JournalMetricsHelper, in miles for unit 0 and kilometres
 * otherwise.
 */
package com.talrenix.treadclimber.android.controller.fragment.journal.yearfragment;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalMetrics;
import com.talrenix.treadclimber.android.controller.fragment.journal.JournalMetricsHelper;
import com.talrenix.treadclimber.android.databasemanager.DataBaseHelper;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The user's workouts by calendar year, January to December, for the year journal. A year with no
 * workouts comes back as an empty list.
 */
public class JournalYearOperations {

    /**
     * One bucket per month, index 0 for January.
     */
    private static final int MONTHS = 12;

    private Dao<Workout, Integer> mWorkoutDao;
    private User mCurrentUser;
    private int mUnit;

    public JournalYearOperations(DataBaseHelper dataBaseHelper, User currentUser, int unit) {
        mCurrentUser = currentUser;
        mUnit = unit;
        try {
            // The DAO is fetched once here and reused by every query in this class.
            mWorkoutDao = dataBaseHelper.getNewWorkoutDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Null when the user has no workouts. */
    public DateTime getMostRecentWorkoutDate() {
        Workout workout = getEdgeWorkout(false);
        return workout == null ? null : workout.getmWorkoutDate();
    }

    /**
     * true sorts ascending to get the earliest workout, false the latest; null when the user has
     * none or the query fails.
     */
    private Workout getEdgeWorkout(boolean first) {
        try {
            return mWorkoutDao.queryBuilder().orderBy(Workout.WORKOUT_DATE, first).where().eq(Workout.USER, mCurrentUser).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<List<Workout>> getWorkoutsFromYearSortedByMonth(DateTime date) {
        List<List<Workout>> months = new ArrayList<List<Workout>>();
        // Midnight on 1 January of the date's year, in the default time zone.
        DateTime start = new DateTime(date.getYear(), 1, 1, 0, 0);
        try {
            // The lower bound is inclusive and the upper bound exclusive, so a late 31 December
            // workout is included and 1 January of the next year is not.
            List<Workout> workouts = mWorkoutDao.queryBuilder().where().eq(Workout.USER, mCurrentUser)
                    .and().ge(Workout.WORKOUT_DATE, start)
                    .and().lt(Workout.WORKOUT_DATE, start.plusYears(1)).query();
            // Buckets are created only when the year has workouts, so an empty year comes back as
            // an empty list rather than twelve empty months.
            if (!workouts.isEmpty()) {
                for (int month = 0; month < MONTHS; month++) {
                    months.add(new ArrayList<Workout>());
                }
                for (Workout workout : workouts) {
                    // getMonthOfYear runs 1 to 12, so March goes to index 2.
                    months.get(workout.getmWorkoutDate().getMonthOfYear() - 1).add(workout);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return months;
    }

    /** The nearest earlier year with workouts. */
    public List<List<Workout>> getWorkoutsFromPreviousYear(DateTime date) {
        // The earliest workout sets how far back the search may go; with none, the loop never
        // runs.
        Workout first = getEdgeWorkout(true);
        List<List<Workout>> months = new ArrayList<List<Workout>>();
        // Stops at the first year with workouts or once the year falls before the earliest
        // workout's year: with the date in year Y and workouts only in Y-3, it tries Y-1 and Y-2,
        // then returns Y-3.
        for (DateTime year = date.minusYears(1); first != null && months.isEmpty()
                && year.getYear() >= first.getmWorkoutDate().getYear(); year = year.minusYears(1)) {
            months = getWorkoutsFromYearSortedByMonth(year);
        }
        return months;
    }

    /** The nearest later year with workouts. */
    public List<List<Workout>> getWorkoutsFromNextYear(DateTime date) {
        // The latest workout's date bounds the forward search, the same way the earliest one
        // bounds the backward search.
        DateTime last = getMostRecentWorkoutDate();
        List<List<Workout>> months = new ArrayList<List<Workout>>();
        // Stops at the first year with workouts or once the year passes the latest workout's year.
        for (DateTime year = date.plusYears(1); last != null && months.isEmpty()
                && year.getYear() <= last.getYear(); year = year.plusYears(1)) {
            months = getWorkoutsFromYearSortedByMonth(year);
        }
        return months;
    }

    public boolean areWorkoutsAvailableFromPreviousYears(DateTime date) {
        // Runs the full search, one query per year checked, and keeps only whether it found
        // anything.
        return !getWorkoutsFromPreviousYear(date).isEmpty();
    }

    public boolean areWorkoutsAvailableFromNextYears(DateTime date) {
        return !getWorkoutsFromNextYear(date).isEmpty();
    }

    /** One value a month of the metric; distance and speed in miles for unit 0, else kilometres. */
    public ArrayList<Double> getYearArrayValuesByMonth(int metric, List<List<Workout>> months) {
        // Values follow the month lists in order, so a year with workouts gives twelve values and
        // an empty year gives none.
        ArrayList<Double> values = new ArrayList<Double>();
        for (List<Workout> month : months) {
            // metric is compared against the enum ordinals; a value matching no constant adds
            // nothing, leaving the list shorter than the months.
            if (metric == JournalMetrics.ELAPSED_TIME.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsTotalElapsedTime(month));
            } else if (metric == JournalMetrics.CALORIES.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsTotalCalories(month));
            } else if (metric == JournalMetrics.DISTANCE.toInt()) {
                values.add(mUnit == 0 ? JournalMetricsHelper.getWorkoutsTotalDistanceInMiles(month)
                        : JournalMetricsHelper.getWorkoutsTotalDistanceInKilometers(month));
            } else if (metric == JournalMetrics.AV_HEART_RATE.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsTotalAvgHeartRate(month));
            } else if (metric == JournalMetrics.AV_CALORIE.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsTotalAvgCalorieBurnRate(month));
            } else if (metric == JournalMetrics.AV_SPEED.toInt()) {
                values.add(mUnit == 0 ? JournalMetricsHelper.getWorkoutsTotalAvgSpeedInMPH(month)
                        : JournalMetricsHelper.getWorkoutsTotalAvgSpeedInKPH(month));
            } else if (metric == JournalMetrics.BEST_FITNESS_SCORE.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsBestFitnessScore(month));
            } else if (metric == JournalMetrics.AVG_FITNESS_SCORE.toInt()) {
                values.add(JournalMetricsHelper.getWorkoutsAverageFitnessScore(month));
            }
        }
        return values;
    }
}
