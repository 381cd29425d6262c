/*
 * Maps one row of the award table through ORMLite: a value, a date, and links to its AwardType and
 * Workout rows. The column-name constants let queries name the award_type, date and workout
 * columns; the columns without a columnName take the field's own name.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * An award won by one workout. The value is display text, such as "450 cal" or "3".
 */
@DatabaseTable(tableName = "award")
public class Award {

    public static final String AWARD_TYPE = "award_type";
    public static final String DATE = "date";

    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField
    private String mValue;
    @DatabaseField(columnName = DATE)
    private DateTime mDate;
    /**
     * With foreignAutoRefresh, reading an award also loads its AwardType and Workout rows, so
     * getmAwardType and getmWorkout return filled objects rather than objects holding only an id.
     */
    @DatabaseField(columnName = AWARD_TYPE, foreign = true, foreignAutoRefresh = true)
    private AwardType mAwardType;
    @DatabaseField(columnName = Workout.WORKOUT, foreign = true, foreignAutoRefresh = true)
    private Workout mWorkout;

    public int getmId() {
        return mId;
    }

    public String getmValue() {
        return mValue;
    }

    public DateTime getmDate() {
        return mDate;
    }

    public AwardType getmAwardType() {
        return mAwardType;
    }

    public Workout getmWorkout() {
        return mWorkout;
    }

    public void setmValue(String mValue) {
        this.mValue = mValue;
    }

    public void setmDate(DateTime mDate) {
        this.mDate = mDate;
    }

    public void setmAwardType(AwardType mAwardType) {
        this.mAwardType = mAwardType;
    }

    public void setmWorkout(Workout mWorkout) {
        this.mWorkout = mWorkout;
    }
}
