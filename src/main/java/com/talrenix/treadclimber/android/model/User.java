package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One of the console's user slots. Workouts, goals and achievements point at it.
 */
@DatabaseTable(tableName = "user")
public class User {

    public static final String ID_FIELD_NAME = "id";
    public static final String USER_INDEX = "user_index";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;

    /**
     * The user number on the console, 1 to 4; the pref USER_INDEX holds the current one.
     */
    @DatabaseField(columnName = USER_INDEX)
    private int mUserTreadClimberIndex;

    public int getmId() {
        return mId;
    }

    public int getmUserTreadClimberIndex() {
        return mUserTreadClimberIndex;
    }

    public void setmUserTreadClimberIndex(int mUserTreadClimberIndex) {
        this.mUserTreadClimberIndex = mUserTreadClimberIndex;
    }
}
