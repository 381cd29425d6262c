/*
 * Holds one stored workout record and its summary metrics as a row of the "new_workout" table
 * mapped by ORMLite, and lets it be handed between Android components as a Parcel. ORMLite creates
 * instances through the no-arg constructor and fills the annotated fields, keeping the user as a
 * foreign key and the awards as a lazily loaded foreign collection. writeToParcel and the Parcel
 * constructor copy the same scalar fields in one fixed order, and CREATOR uses that constructor to
 * rebuild instances. The workout date, user and awards are not carried across a parcel. Plain
 * getters and setters expose every field without checks.
 */
package com.talrenix.treadclimber.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

import org.joda.time.DateTime;

/**
 * Serializable relies on default Java serialization of the non-transient fields, while the
 * Parcelable path copies only the fields listed in writeToParcel.
 */
@DatabaseTable(tableName = "new_workout")
public class Workout implements Serializable, Parcelable {

    public final static String PROGRAM_ID = "program_id";
    public final static String RECORD_ID = "record_id";
    public final static String WORKOUT_DATE = "workout_date";
    public final static String FINISH_TIME = "finish_time";
    public final static String USER = "user";
    public final static String ID_FIELD_NAME = "id";
    public final static String WORKOUT = "workout";
    public final static String AWARDS = "awards";

    /**
     * Columns for per-workout summary metrics and personal-record values; every field they name is
     * a plain int except VALID_DATE, which maps a Boolean.
     */
    public final static String ELAPSED_TIME = "elapsed_time";
    public final static String CALORIES = "calories";
    public final static String DISTANCE = "distance";
    public final static String AVERAGE_HEART_RATE = "average_heart_rate";
    public final static String AVERAGE_HEART_RATE_MEASURED_TIME = "average_heart_rate_measured_time";
    public final static String AVERAGE_HEART_RATE_ZONE = "average_heart_rate_zone";
    public final static String MAX_HEART_RATE = "max_heart_rate";
    public final static String AVERAGE_CALORIE_BURN_RATE = "average_calorie_burn_rate";
    public final static String AVERAGE_SPEED = "average_speed";
    public final static String FITNESS_SCORE = "fitness_score";
    public final static String FITNESS_QUALIFIED = "fitness_qualified";
    public final static String WORKOUT_GOALS_ACHIEVED = "workout_goals_achieved";
    public final static String VALID_DATE = "valid_date";
    public final static String PERSONAL_RECORD_FASTEST_ONE_MILE = "personal_record_fastest_one_mile";
    public final static String PERSONAL_RECORD_FASTEST_THREE_MILES = "personal_record_fastest_three_miles";
    public final static String PERSONAL_RECORD_FASTEST_ONE_KM = "personal_record_fastest_one_km";
    public final static String PERSONAL_RECORD_FASTEST_THREE_KM = "personal_record_fastest_three_km";
    public final static String PERSONAL_RECORD_LONGEST_WORKOUT = "personal_record_longest_workout";
    public final static String PERSONAL_RECORD_HIGHEST_BURN_RATE = "personal_record_highest_burn_rate";

    /**
     * generatedId lets the database assign the id when the row is created, so a new Workout holds
     * 0 here until ORMLite inserts it and writes the generated value back.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;

    @DatabaseField(columnName = RECORD_ID)
    private int mRecordId;

    @DatabaseField(columnName = PROGRAM_ID)
    private int mProgramId;

    /**
     * Not written to a Parcel, so it is null on an instance rebuilt by the Parcel constructor.
     */
    @DatabaseField(columnName = WORKOUT_DATE)
    private DateTime mWorkoutDate;

    @DatabaseField(columnName = FINISH_TIME)
    private DateTime mFinishTime;

    @DatabaseField(columnName = ELAPSED_TIME)
    private int mElapsedTime;

    @DatabaseField(columnName = CALORIES)
    private int mCalories;

    @DatabaseField(columnName = DISTANCE)
    private int mDistance;

    @DatabaseField(columnName = AVERAGE_HEART_RATE)
    private int mAvgHeartRate;

    @DatabaseField(columnName = AVERAGE_HEART_RATE_MEASURED_TIME)
    private int mHeartRateMeasuredTime;

    @DatabaseField(columnName = AVERAGE_HEART_RATE_ZONE)
    private int mAvgHeartRateZone;

    @DatabaseField(columnName = MAX_HEART_RATE)
    private int mMaxHeartRate;

    @DatabaseField(columnName = AVERAGE_CALORIE_BURN_RATE)
    private int mAvgCalorieBurnRate;

    @DatabaseField(columnName = AVERAGE_SPEED)
    private int mAvgSpeed;

    @DatabaseField(columnName = FITNESS_SCORE)
    private int mFitnessScore;

    @DatabaseField(columnName = FITNESS_QUALIFIED)
    private int mFitnessQualified;

    @DatabaseField(columnName = WORKOUT_GOALS_ACHIEVED)
    private int mWorkoutGoalsAchieved;

    /**
     * Boxed, so it starts null on a new Workout; writeToParcel unboxes it into a single byte, so
     * it must be set before the object is parceled.
     */
    @DatabaseField(columnName = VALID_DATE)
    private Boolean mHasValidDate;

    @DatabaseField(columnName = PERSONAL_RECORD_FASTEST_ONE_MILE)
    private int mPersonalRecordFastestOneMile;

    @DatabaseField(columnName = PERSONAL_RECORD_FASTEST_THREE_MILES)
    private int mPersonalRecordFastestThreeMiles;

    @DatabaseField(columnName = PERSONAL_RECORD_FASTEST_ONE_KM)
    private int mPersonalRecordFastestOneKm;

    @DatabaseField(columnName = PERSONAL_RECORD_FASTEST_THREE_KM)
    private int mPersonalRecordFastestThreeKm;

    @DatabaseField(columnName = PERSONAL_RECORD_LONGEST_WORKOUT)
    private int mPersonalRecordLongestWorkout;

    @DatabaseField(columnName = PERSONAL_RECORD_HIGHEST_BURN_RATE)
    private int mPersonalRecordHighestBurnRate;

    /**
     * foreign = true stores only the related User's id in the "user" column, so a queried Workout
     * holds a User carrying just that id unless it is refreshed; this field is not parceled.
     */
    @DatabaseField(columnName = USER, foreign = true)
    private User mUser;

    /**
     * With eager = false ORMLite fills this with a lazy collection that queries Award rows
     * pointing back at this workout each time it is iterated, so maxEagerLevel has no effect here.
     */
    @ForeignCollectionField(columnName = AWARDS, eager = false, maxEagerLevel = 3)
    private Collection<Award> mAwards;

    /**
     * ORMLite builds each row object through this no-arg constructor and then sets fields by
     * reflection; until then every int is 0 and every reference is null.
     */
    public Workout() {

    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so adding or moving a read on one side only shifts every later value into the wrong
     * field. Finish time comes back from epoch milliseconds and the flag from a byte, where any
     * nonzero byte means true.
     */
    protected Workout(Parcel in) {
        mId = in.readInt();
        mRecordId = in.readInt();
        mProgramId = in.readInt();
        mElapsedTime = in.readInt();
        mCalories = in.readInt();
        mDistance = in.readInt();
        mAvgHeartRate = in.readInt();
        mHeartRateMeasuredTime = in.readInt();
        mAvgHeartRateZone = in.readInt();
        mMaxHeartRate = in.readInt();
        mAvgCalorieBurnRate = in.readInt();
        mAvgSpeed = in.readInt();
        mFitnessScore = in.readInt();
        mFitnessQualified = in.readInt();
        mWorkoutGoalsAchieved = in.readInt();
        mFinishTime = new DateTime(in.readLong());
        mHasValidDate = in.readByte() != 0;
        mPersonalRecordFastestOneMile = in.readInt();
        mPersonalRecordFastestThreeMiles = in.readInt();
        mPersonalRecordFastestOneKm = in.readInt();
        mPersonalRecordFastestThreeKm = in.readInt();
        mPersonalRecordLongestWorkout = in.readInt();
        mPersonalRecordHighestBurnRate = in.readInt();
        // Awards are not parceled, so the collection is explicitly null after reading.
        mAwards = null;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 15 ints, then the finish time as epoch millis, the valid-date flag as 1 or 0,
        // then 6 personal-record ints; mFinishTime and mHasValidDate must be non-null because
        // getMillis is called on one and the other is unboxed.
        dest.writeInt(mId);
        dest.writeInt(mRecordId);
        dest.writeInt(mProgramId);
        dest.writeInt(mElapsedTime);
        dest.writeInt(mCalories);
        dest.writeInt(mDistance);
        dest.writeInt(mAvgHeartRate);
        dest.writeInt(mHeartRateMeasuredTime);
        dest.writeInt(mAvgHeartRateZone);
        dest.writeInt(mMaxHeartRate);
        dest.writeInt(mAvgCalorieBurnRate);
        dest.writeInt(mAvgSpeed);
        dest.writeInt(mFitnessScore);
        dest.writeInt(mFitnessQualified);
        dest.writeInt(mWorkoutGoalsAchieved);
        dest.writeLong(mFinishTime.getMillis());
        dest.writeByte((byte) (mHasValidDate ? 1 : 0));
        dest.writeInt(mPersonalRecordFastestOneMile);
        dest.writeInt(mPersonalRecordFastestThreeMiles);
        dest.writeInt(mPersonalRecordFastestOneKm);
        dest.writeInt(mPersonalRecordFastestThreeKm);
        dest.writeInt(mPersonalRecordLongestWorkout);
        dest.writeInt(mPersonalRecordHighestBurnRate);
    }

    /**
     * Android looks up this static field by the name CREATOR to unparcel a Workout;
     * createFromParcel delegates to the protected constructor, and newArray only allocates an
     * array of nulls.
     */
    public static final Creator<Workout> CREATOR = new Creator<Workout>() {
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    public int getmId() {
        return mId;
    }

    public int getmRecordId() {
        return mRecordId;
    }

    public int getmProgramId() {
        return mProgramId;
    }

    public DateTime getmWorkoutDate() {
        return mWorkoutDate;
    }

    /**
     * After unparceling this is a new DateTime built from epoch millis, so it carries the default
     * time zone rather than whatever zone was set before parceling.
     */
    public DateTime getmFinishTime() {
        return mFinishTime;
    }

    public int getmElapsedTime() {
        return mElapsedTime;
    }

    public int getmCalories() {
        return mCalories;
    }

    public int getmDistance() {
        return mDistance;
    }

    public int getmAvgHeartRate() {
        return mAvgHeartRate;
    }

    public int getmHeartRateMeasuredTime() {
        return mHeartRateMeasuredTime;
    }

    public int getmAvgHeartRateZone() {
        return mAvgHeartRateZone;
    }

    public int getmMaxHeartRate() {
        return mMaxHeartRate;
    }

    public int getmAvgCalorieBurnRate() {
        return mAvgCalorieBurnRate;
    }

    public int getmAvgSpeed() {
        return mAvgSpeed;
    }

    public int getmFitnessScore() {
        return mFitnessScore;
    }

    public int getmFitnessQualified() {
        return mFitnessQualified;
    }

    public int getmWorkoutGoalsAchieved() {
        return mWorkoutGoalsAchieved;
    }

    /**
     * Returns null on a Workout whose flag was never set or loaded.
     */
    public Boolean getmHasValidDate() {
        return mHasValidDate;
    }

    public User getmUser() {
        return mUser;
    }

    public int getmPersonalRecordFastestOneMile() {
        return mPersonalRecordFastestOneMile;
    }

    public int getmPersonalRecordFastestThreeMiles() {
        return mPersonalRecordFastestThreeMiles;
    }

    public int getmPersonalRecordFastestOneKm() {
        return mPersonalRecordFastestOneKm;
    }

    public int getmPersonalRecordFastestThreeKm() {
        return mPersonalRecordFastestThreeKm;
    }

    public int getmPersonalRecordLongestWorkout() {
        return mPersonalRecordLongestWorkout;
    }

    public int getmPersonalRecordHighestBurnRate() {
        return mPersonalRecordHighestBurnRate;
    }

    /**
     * Null after unparceling; for a row loaded by ORMLite it is the lazy collection, so iterating
     * it runs a database query.
     */
    public Collection<Award> getmAwards() {
        return mAwards;
    }

    /**
     * ORMLite locates the row by this id on update or delete, so overwriting it points those calls
     * at a different row.
     */
    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmRecordId(int mRecordId) {
        this.mRecordId = mRecordId;
    }

    public void setmProgramId(int mProgramId) {
        this.mProgramId = mProgramId;
    }

    public void setmWorkoutDate(DateTime mWorkoutDate) {
        this.mWorkoutDate = mWorkoutDate;
    }

    public void setmFinishTime(DateTime mFinishTime) {
        this.mFinishTime = mFinishTime;
    }

    public void setmElapsedTime(int mElapsedTime) {
        this.mElapsedTime = mElapsedTime;
    }

    public void setmCalories(int mCalories) {
        this.mCalories = mCalories;
    }

    public void setmDistance(int mDistance) {
        this.mDistance = mDistance;
    }

    public void setmAvgHeartRate(int mAvgHeartRate) {
        this.mAvgHeartRate = mAvgHeartRate;
    }

    public void setmHeartRateMeasuredTime(int mHeartRateMeasuredTime) {
        this.mHeartRateMeasuredTime = mHeartRateMeasuredTime;
    }

    public void setmAvgHeartRateZone(int mAvgHeartRateZone) {
        this.mAvgHeartRateZone = mAvgHeartRateZone;
    }

    public void setmMaxHeartRate(int mMaxHeartRate) {
        this.mMaxHeartRate = mMaxHeartRate;
    }

    public void setmAvgCalorieBurnRate(int mAvgCalorieBurnRate) {
        this.mAvgCalorieBurnRate = mAvgCalorieBurnRate;
    }

    public void setmAvgSpeed(int mAvgSpeed) {
        this.mAvgSpeed = mAvgSpeed;
    }

    public void setmFitnessScore(int mFitnessScore) {
        this.mFitnessScore = mFitnessScore;
    }

    public void setmFitnessQualified(int mFitnessQualified) {
        this.mFitnessQualified = mFitnessQualified;
    }

    public void setmWorkoutGoalsAchieved(int mWorkoutGoalsAchieved) {
        this.mWorkoutGoalsAchieved = mWorkoutGoalsAchieved;
    }

    public void setmUser(User mUser) {
        this.mUser = mUser;
    }

    public void setmHasValidDate(Boolean mHasValidDate) {
        this.mHasValidDate = mHasValidDate;
    }

    public void setmPersonalRecordFastestOneMile(int mPersonalRecordFastestOneMile) {
        this.mPersonalRecordFastestOneMile = mPersonalRecordFastestOneMile;
    }

    public void setmPersonalRecordFastestThreeMiles(int mPersonalRecordFastestThreeMiles) {
        this.mPersonalRecordFastestThreeMiles = mPersonalRecordFastestThreeMiles;
    }

    public void setmPersonalRecordFastestOneKm(int mPersonalRecordFastestOneKm) {
        this.mPersonalRecordFastestOneKm = mPersonalRecordFastestOneKm;
    }

    public void setmPersonalRecordFastestThreeKm(int mPersonalRecordFastestThreeKm) {
        this.mPersonalRecordFastestThreeKm = mPersonalRecordFastestThreeKm;
    }

    public void setmPersonalRecordLongestWorkout(int mPersonalRecordLongestWorkout) {
        this.mPersonalRecordLongestWorkout = mPersonalRecordLongestWorkout;
    }

    public void setmPersonalRecordHighestBurnRate(int mPersonalRecordHighestBurnRate) {
        this.mPersonalRecordHighestBurnRate = mPersonalRecordHighestBurnRate;
    }

    /**
     * Replaces the collection reference; on an ORMLite-loaded row this drops the lazy collection
     * that was tied to the DAO.
     */
    public void setmAwards(Collection<Award> mAwards) {
        this.mAwards = mAwards;
    }
}
