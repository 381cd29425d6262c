/*
 * Maps the week table: one row per week with the count and the calorie, distance and time sums of
 * its workouts, the last workout added, and two flags for weekly awards. The totals are plain ints
 * set through the setters, and the public column names let queries order or filter by start date
 * and by each total.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * Totals of one Sunday-to-Saturday week of workouts, kept by WeekDaoHelper as workouts are synced.
 */
@DatabaseTable(tableName = "week")
public class Week {

    /**
     * Column names shared with query code; changing one changes the column ORMLite reads and
     * writes, which tables already on a device do not have.
     */
    public static final String INITIAL_DATE = "initial_date";
    public static final String TOTAL_WORKOUTS = "total_workouts";
    public static final String TOTAL_WORKOUTS_CALORIES = "total_workouts_calories";
    public static final String TOTAL_WORKOUTS_DISTANCE = "total_workouts_distance";
    public static final String TOTAL_WORKOUTS_TIME = "total_workouts_time";

    @DatabaseField(generatedId = true)
    private int mId;
    /** 00:00 of the week's Sunday. */
    @DatabaseField(columnName = INITIAL_DATE)
    private DateTime mInitialDate;
    @DatabaseField(columnName = TOTAL_WORKOUTS)
    private int mTotalWorkouts;
    @DatabaseField(columnName = TOTAL_WORKOUTS_CALORIES)
    private int mTotalWorkoutsCalories;
    /** In Workout.mDistance's units. */
    @DatabaseField(columnName = TOTAL_WORKOUTS_DISTANCE)
    private int mTotalWorkoutsDistance;
    /** Seconds. */
    @DatabaseField(columnName = TOTAL_WORKOUTS_TIME)
    private int mTotalWorkoutsTime;
    /**
     * The column stores the last workout's id, and foreignAutoRefresh loads that whole workout
     * whenever the week is read.
     */
    @DatabaseField(columnName = "last_workout", foreign = true, foreignAutoRefresh = true)
    private Workout mLastWorkout;
    /**
     * Flags for whether this week holds the most-workouts and the most-distance weekly award; they
     * are stored with the row and start false on a new Week.
     */
    @DatabaseField
    private boolean mIsAwardedWithMostWorkoutsPerWeek;
    @DatabaseField
    private boolean mIsAwardedWithMostDistancePerWeek;

    public int getmId() {
        return mId;
    }

    public DateTime getmInitialDate() {
        return mInitialDate;
    }

    public int getmTotalWorkouts() {
        return mTotalWorkouts;
    }

    public int getmTotalWorkoutsCalories() {
        return mTotalWorkoutsCalories;
    }

    public int getmTotalWorkoutsDistance() {
        return mTotalWorkoutsDistance;
    }

    public int getmTotalWorkoutsTime() {
        return mTotalWorkoutsTime;
    }

    public Workout getmLastWorkout() {
        return mLastWorkout;
    }

    public boolean ismIsAwardedWithMostWorkoutsPerWeek() {
        return mIsAwardedWithMostWorkoutsPerWeek;
    }

    public boolean ismIsAwardedWithMostDistancePerWeek() {
        return mIsAwardedWithMostDistancePerWeek;
    }

    public void setmInitialDate(DateTime mInitialDate) {
        this.mInitialDate = mInitialDate;
    }

    public void setmTotalWorkouts(int mTotalWorkouts) {
        this.mTotalWorkouts = mTotalWorkouts;
    }

    public void setmTotalWorkoutsCalories(int mTotalWorkoutsCalories) {
        this.mTotalWorkoutsCalories = mTotalWorkoutsCalories;
    }

    public void setmTotalWorkoutsDistance(int mTotalWorkoutsDistance) {
        this.mTotalWorkoutsDistance = mTotalWorkoutsDistance;
    }

    public void setmTotalWorkoutsTime(int mTotalWorkoutsTime) {
        this.mTotalWorkoutsTime = mTotalWorkoutsTime;
    }

    public void setmLastWorkout(Workout mLastWorkout) {
        this.mLastWorkout = mLastWorkout;
    }

    public void setmIsAwardedWithMostWorkoutsPerWeek(boolean mIsAwardedWithMostWorkoutsPerWeek) {
        this.mIsAwardedWithMostWorkoutsPerWeek = mIsAwardedWithMostWorkoutsPerWeek;
    }

    public void setmIsAwardedWithMostDistancePerWeek(boolean mIsAwardedWithMostDistancePerWeek) {
        this.mIsAwardedWithMostDistancePerWeek = mIsAwardedWithMostDistancePerWeek;
    }
}
