/*
 * Maps one fit_services_workout row: a required link to a Workout, a copy of its date, three sync
 * flags and the workout's remote id. The sync service creates one row per new workout through the
 * Workout constructor; upload code then sets the matching flag and saves the row again.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * A synced workout and whether it has reached Google Fit, MyFitnessPal and the fitness account.
 */
@DatabaseTable(tableName = "fit_services_workout")
public class FitServicesWorkout {

    @DatabaseField(generatedId = true)
    private int mId;
    /**
     * The column stores only the workout's id, so pass a Workout that is already saved; the sync
     * service creates the workout before it creates this row.
     */
    @DatabaseField(columnName = Workout.WORKOUT, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Workout mWorkout;
    /**
     * Copied from the workout when this object is built, so rows can be filtered or sorted by date
     * without loading the workout; it is not changed if the workout's date changes later.
     */
    @DatabaseField(columnName = Workout.WORKOUT_DATE)
    private DateTime mWorkoutDate;
    @DatabaseField(columnName = "is_synced_google_fit")
    private boolean mIsSyncedWithGoogleFit;
    @DatabaseField(columnName = "is_synced_my_fitness_pal")
    private boolean mIsSyncedWithMyFitnessPal;
    @DatabaseField(columnName = "is_synced_bowflex")
    private boolean mIsSyncedWithBowflex;
    /** The workout's id on the fitness account. */
    @DatabaseField
    private int mBowflexConnectId;

    /**
     * No-argument constructor for ORMLite, which builds objects this way when it reads rows.
     */
    public FitServicesWorkout() {
    }

    public FitServicesWorkout(Workout workout) {
        mWorkout = workout;
        mWorkoutDate = workout.getmWorkoutDate();
    }

    public Workout getmWorkout() {
        return mWorkout;
    }

    public void setmIsSyncedWithGoogleFit(boolean mIsSyncedWithGoogleFit) {
        this.mIsSyncedWithGoogleFit = mIsSyncedWithGoogleFit;
    }

    public void setmIsSyncedWithMyFitnessPal(boolean mIsSyncedWithMyFitnessPal) {
        this.mIsSyncedWithMyFitnessPal = mIsSyncedWithMyFitnessPal;
    }

    public void setmIsSyncedWithBowflex(boolean mIsSyncedWithBowflex) {
        this.mIsSyncedWithBowflex = mIsSyncedWithBowflex;
    }

    public void setmBowflexConnectId(int mBowflexConnectId) {
        this.mBowflexConnectId = mBowflexConnectId;
    }
}
