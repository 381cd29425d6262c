/*
 * Marks one coaching message as currently active by storing a row in active_coaching_message that
 * points at a row of coaching_message.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "active_coaching_message")
public class ActiveCoachingMessage {

    public static final String ID_FIELD_NAME = "id";
    public static final String COACHING_MESSAGE = "coaching_message";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;
    /**
     * The column holds the referenced message's ID; ORMLite inserts a not-yet-saved message when
     * this row is created and loads the full message whenever this row is read.
     */
    @DatabaseField(columnName = COACHING_MESSAGE, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private CoachingMessage mCoachingMessage;

    public int getmId() {
        return mId;
    }

    public CoachingMessage getmCoachingMessage() {
        return mCoachingMessage;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmCoachingMessage(CoachingMessage mCoachingMessage) {
        this.mCoachingMessage = mCoachingMessage;
    }
}
