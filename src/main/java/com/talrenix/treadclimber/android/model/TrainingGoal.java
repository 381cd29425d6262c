/*
 * Maps the training_goal table: each row ties a user, a GoalType and a text value to a start date.
 * The column-name constants let queries select goals by user, type and start date.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * One of a user's three goals for the week that starts on mStartDate. The value is text: calories
 * ("500"), workouts ("3") or a time.
 */
@DatabaseTable(tableName = "training_goal")
public class TrainingGoal {

    public static final String USER = "user";
    public static final String GOAL_TYPE = "goal_type";
    public static final String START_DATE = "start_date";

    @DatabaseField(generatedId = true)
    private int mId;
    /**
     * Without foreignAutoRefresh, a goal read from the database holds a User with only its id set;
     * the user's other fields must be loaded separately.
     */
    @DatabaseField(columnName = USER, foreign = true)
    private User mUser;
    @DatabaseField(columnName = GOAL_TYPE)
    private GoalType mGoalType;
    @DatabaseField
    private String mGoalValue;
    @DatabaseField(columnName = START_DATE)
    private DateTime mStartDate;

    public GoalType getmGoalType() {
        return mGoalType;
    }

    public String getmGoalValue() {
        return mGoalValue;
    }

    public DateTime getmStartDate() {
        return mStartDate;
    }

    public void setmUser(User mUser) {
        this.mUser = mUser;
    }

    public void setmGoalType(GoalType mGoalType) {
        this.mGoalType = mGoalType;
    }

    public void setmGoalValue(String mGoalValue) {
        this.mGoalValue = mGoalValue;
    }

    public void setmStartDate(DateTime mStartDate) {
        this.mStartDate = mStartDate;
    }
}
