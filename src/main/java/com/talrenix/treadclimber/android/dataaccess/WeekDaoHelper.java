/*
 * Keeps one Week row per week, keyed by the week's first day, and reads those rows back.
 * createOrUpdateRecord uses getWeek to add a workout to its week's running totals. The record
 * getters sort the whole table on one total column. getMostRecentWeeks walks back from the current
 * week one week at a time and fills the gaps with unsaved Week objects.
 */
package com.talrenix.treadclimber.android.dataaccess;

import com.j256.ormlite.dao.Dao;
import com.talrenix.treadclimber.android.model.Week;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The week table: totals added workout by workout, the record weeks and the latest weeks.
 */
public class WeekDaoHelper {

    private Dao<Week, Integer> mWeekDao;

    public WeekDaoHelper(Dao<Week, Integer> weekDao) {
        mWeekDao = weekDao;
    }

    /** Adds the workout to the totals of its week, creating the week's row if needed. */
    public void createOrUpdateRecord(Workout workout) {
        try {
            // getWeek turns the date into its week's first day, so any two workouts in the same
            // week reach the same row.
            Week week = getWeek(workout.getmWorkoutDate());
            if (week == null) {
                week = new Week();
                week.setmInitialDate(DateUtil.getFirstDayOfWeek(workout.getmWorkoutDate()));
            }
            // Each call adds one to every total, and nothing here checks whether the workout was
            // already counted.
            week.setmTotalWorkouts(week.getmTotalWorkouts() + 1);
            week.setmTotalWorkoutsCalories(week.getmTotalWorkoutsCalories() + workout.getmCalories());
            week.setmTotalWorkoutsDistance(week.getmTotalWorkoutsDistance() + workout.getmDistance());
            week.setmTotalWorkoutsTime(week.getmTotalWorkoutsTime() + workout.getmElapsedTime());
            week.setmLastWorkout(workout);
            // createOrUpdate inserts the new Week or updates the row that getWeek found.
            mWeekDao.createOrUpdate(week);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private Week getWeek(DateTime date) throws SQLException {
        return mWeekDao.queryBuilder().where().eq(Week.INITIAL_DATE, DateUtil.getFirstDayOfWeek(date)).queryForFirst();
    }

    public Week getWeekWithMostWorkouts() {
        return getWeekWithHighest(Week.TOTAL_WORKOUTS);
    }

    public Week getWeekWithMostCalories() {
        return getWeekWithHighest(Week.TOTAL_WORKOUTS_CALORIES);
    }

    public Week getWeekWithMostDistance() {
        return getWeekWithHighest(Week.TOTAL_WORKOUTS_DISTANCE);
    }

    private Week getWeekWithHighest(String column) {
        try {
            // Passing false sorts in descending order, so the first row holds the highest total;
            // an empty table gives null.
            return mWeekDao.queryBuilder().orderBy(column, false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The current week and the amount - 1 before it, newest first. A week without workouts comes
     * as an empty Week with its first day set.
     */
    public List<Week> getMostRecentWeeks(int amount) {
        List<Week> weeks = new ArrayList<Week>();
        DateTime firstDay = DateUtil.getFirstDayOfWeek(new DateTime());
        // Example: amount 3 gives this week, last week and the week before, in that order; an
        // amount of 0 or less gives an empty list.
        for (int i = 0; i < amount; i++, firstDay = firstDay.minusWeeks(1)) {
            Week week = null;
            try {
                week = getWeek(firstDay);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A failed lookup also ends up here, so the list still gets one entry for each week
            // asked for.
            if (week == null) {
                week = new Week();
                week.setmInitialDate(firstDay);
            }
            weeks.add(week);
        }
        return weeks;
    }
}
