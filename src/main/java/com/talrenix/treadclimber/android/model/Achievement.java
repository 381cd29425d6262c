/*
 * ORMLite maps this class to the achievement table: a generated id and four columns, which are
 * filled only through the setters.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * A weekly goal reached by a user, dated by the workout that reached it.
 */
@DatabaseTable(tableName = "achievement")
public class Achievement {

    /**
     * The database assigns the id on create, so it stays 0 until the row is saved.
     */
    @DatabaseField(generatedId = true)
    private int mId;
    /**
     * With no data type given, ORMLite stores the enum by its constant name, so renaming a
     * GoalType constant stops old rows from reading back.
     */
    @DatabaseField
    private GoalType mGoalType;
    /**
     * Being foreign, only the user's id is stored in the user column; a loaded Achievement holds a
     * User with only its id filled unless that User is refreshed.
     */
    @DatabaseField(columnName = "user", foreign = true)
    private User mUser;
    @DatabaseField
    private String mGoalAchievedValue;
    @DatabaseField(columnName = "goal_achievement_date")
    private DateTime mGoalAchievementDate;

    public void setmGoalType(GoalType mGoalType) {
        this.mGoalType = mGoalType;
    }

    public void setmUser(User mUser) {
        this.mUser = mUser;
    }

    public void setmGoalAchievedValue(String mGoalAchievedValue) {
        this.mGoalAchievedValue = mGoalAchievedValue;
    }

    public void setmGoalAchievementDate(DateTime mGoalAchievementDate) {
        this.mGoalAchievementDate = mGoalAchievementDate;
    }
}
