/*
 * Persists the text of one coaching message together with its type as a single coaching_message
 * row, with ORMLite generating the ID on insert.
 */
package com.talrenix.treadclimber.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "coaching_message")
public class CoachingMessage {

    public static final String ID_FIELD_NAME = "id";
    public static final String MESSAGE = "message";
    public static final String COACHING_MSG_TYPE = "coaching_msg_type";

    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;
    @DatabaseField(columnName = MESSAGE)
    private String mMessage;
    /**
     * With no dataType given, ORMLite stores the enum by its constant name, so the numeric toInt
     * code of CoachingMsgType is not what this column holds.
     */
    @DatabaseField(columnName = COACHING_MSG_TYPE)
    private CoachingMsgType mCoachingMsgType;

    public int getmId() {
        return mId;
    }

    public String getmMessage() {
        return mMessage;
    }

    public CoachingMsgType getmCoachingMsgType() {
        return mCoachingMsgType;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public void setmCoachingMsgType(CoachingMsgType mCoachingMsgType) {
        this.mCoachingMsgType = mCoachingMsgType;
    }
}
