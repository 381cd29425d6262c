package com.talrenix.treadclimber.android.dataaccess;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talrenix.treadclimber.android.controller.fragment.awards.detail.AwardTypeEnum;
import com.talrenix.treadclimber.android.controller.fragment.home.lastweek.CaloriePerWeek;
import com.talrenix.treadclimber.android.model.Award;
import com.talrenix.treadclimber.android.model.User;
import com.talrenix.treadclimber.android.model.Workout;
import com.talrenix.treadclimber.android.model.WorkoutType;
import com.talrenix.treadclimber.android.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Queries over the workout table. A failed query is printed and answers null, 0 or an empty
 * list.
 */
public class WorkoutDaoHelper {

    /** The weeks of the home calories graphic. */
    private static final int HOME_GRAPHIC_WEEKS = 6;

    private Dao<Workout, Integer> mWorkoutDao;

    public WorkoutDaoHelper(Dao<Workout, Integer> workoutDao) {
        mWorkoutDao = workoutDao;
    }

    /** Newest first; at most limit rows. */
    public List<Workout> getLastWorkouts(long limit) {
        try {
            return mWorkoutDao.queryBuilder().orderBy(Workout.WORKOUT_DATE, false).limit(limit).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Workout>();
        }
    }

    public Workout getLastWorkout() {
        List<Workout> workouts = getLastWorkouts(1L);
        return workouts.isEmpty() ? null : workouts.get(0);
    }

    /** The workout before the last one, or null. */
    public Workout getPreviousWorkout() {
        List<Workout> workouts = getLastWorkouts(2L);
        return workouts.size() < 2 ? null : workouts.get(1);
    }

    /** The workouts of the week that holds the date. */
    public List<Workout> getWorkoutsFromSpecificWeek(DateTime date) {
        try {
            return mWorkoutDao.queryBuilder().where().ge(Workout.WORKOUT_DATE, DateUtil.getFirstDayOfWeek(date))
                    .and().le(Workout.WORKOUT_DATE, DateUtil.getLastDayOfWeek(date)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Workout>();
        }
    }

    /** The calories of the current week and the weeks before it, newest first; weeks without workouts give 0. */
    public ArrayList<CaloriePerWeek> getCaloriesFromMostRecentWeeks() {
        ArrayList<CaloriePerWeek> weeks = new ArrayList<CaloriePerWeek>();
        DateTime firstDay = DateUtil.getFirstDayOfCurrentWeek();
        for (int i = 0; i < HOME_GRAPHIC_WEEKS; i++, firstDay = firstDay.minusWeeks(1)) {
            double calories = 0;
            for (Workout workout : getWorkoutsFromSpecificWeek(firstDay)) {
                calories += workout.getmCalories();
            }
            CaloriePerWeek week = new CaloriePerWeek();
            week.setTotalCaloriesPerWeek(calories);
            week.setCalorieWeekDate(firstDay);
            weeks.add(week);
        }
        return weeks;
    }

    public List<Workout> getAllWorkouts() {
        return getLastWorkouts(Long.MAX_VALUE);
    }

    /** Workouts of one program, by its code in program_id. */
    public int getWorkoutTypeCount(WorkoutType workoutType) {
        try {
            return (int) mWorkoutDao.queryBuilder().where().eq(Workout.PROGRAM_ID, workoutType.toInt()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public Workout getHighestCalorieWorkout(int excludedWorkoutId) {
        return getWorkoutWithHighest(Workout.CALORIES, excludedWorkoutId);
    }

    public Workout getHighestAvgCalorieBurnWorkout(int excludedWorkoutId) {
        return getWorkoutWithHighest(Workout.AVERAGE_CALORIE_BURN_RATE, excludedWorkoutId);
    }

    public Workout getLongestWorkout(int excludedWorkoutId) {
        return getWorkoutWithHighest(Workout.ELAPSED_TIME, excludedWorkoutId);
    }

    public Workout getLongestDistanceWorkout(int excludedWorkoutId) {
        return getWorkoutWithHighest(Workout.DISTANCE, excludedWorkoutId);
    }

    public Workout getHighestAvgSpeedWorkout(int excludedWorkoutId) {
        return getWorkoutWithHighest(Workout.AVERAGE_SPEED, excludedWorkoutId);
    }

    /**
     * The record holder of a column among the other workouts; id 0 excludes none.
     */
    private Workout getWorkoutWithHighest(String column, int excludedWorkoutId) {
        try {
            QueryBuilder<Workout, Integer> builder = mWorkoutDao.queryBuilder().orderBy(column, false);
            builder.where().ne(Workout.ID_FIELD_NAME, excludedWorkoutId);
            return builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The user's workout with the highest console record id. */
    public Workout getHighestRecordIdWorkout(User user) {
        try {
            return mWorkoutDao.queryBuilder().orderBy(Workout.RECORD_ID, false).where().eq(Workout.USER, user).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The user's workouts from 00:00:00 to 23:59:59 of the day. */
    public List<Workout> getWorkoutsFromSpecificDay(User user, DateTime day) throws SQLException {
        return mWorkoutDao.queryBuilder().where().eq(Workout.USER, user)
                .and().ge(Workout.WORKOUT_DATE, DateUtil.getFirstTimeOfDay(day))
                .and().le(Workout.WORKOUT_DATE, DateUtil.getLastTimeOfDay(day)).query();
    }

    public boolean wonBestAward(Collection<Award> awards) {
        return countBestAwards(awards) > 0;
    }

    private int countBestAwards(Collection<Award> awards) {
        int count = 0;
        if (awards != null) {
            for (Award award : awards) {
                if (AwardTypeEnum.BEST_WORKOUT.equalsName(award.getmAwardType().getmName())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The workouts of the list that hold a best-workout award, in the list's order (newest first). */
    public List<Workout> getBestWorkouts(List<Workout> workouts) {
        List<Workout> bestWorkouts = new ArrayList<Workout>();
        for (Workout workout : workouts) {
            if (wonBestAward(workout.getmAwards())) {
                bestWorkouts.add(workout);
            }
        }
        return bestWorkouts;
    }

    /**
     * How many awards, the best-workout award left out, the current best workout holds; 0 when
     * no other workout holds one.
     */
    public int getBestWorkoutAwardsAmount(int excludedWorkoutId) {
        for (Workout workout : getBestWorkouts(getAllWorkouts())) {
            if (workout.getmId() != excludedWorkoutId) {
                return workout.getmAwards().size() - countBestAwards(workout.getmAwards());
            }
        }
        return 0;
    }
}
