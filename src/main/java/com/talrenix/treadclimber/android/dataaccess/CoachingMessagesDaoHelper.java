/*
 * Fills the coaching-message table from resource typed arrays and manages the active-message table
 * whose rows point at those messages. createAllCoachingMessages adds only the resource entries
 * beyond the current row count, so it relies on rows having been stored in resource order. The
 * create and delete methods for active messages look up the first stored message of a type and
 * then add or remove the active rows that reference it, and getAllActiveCoachingMsg returns the
 * referenced messages. A SQLException is printed and swallowed, so callers see no failure.
 */
package com.talrenix.treadclimber.android.dataaccess;

import android.content.Context;
import android.content.res.TypedArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talrenix.treadclimber.android.R;
import com.talrenix.treadclimber.android.model.ActiveCoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMessage;
import com.talrenix.treadclimber.android.model.CoachingMsgType;
import com.talrenix.treadclimber.android.util.ResourceHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CoachingMessagesDaoHelper {
    private Dao<CoachingMessage, Integer> mCoachingMessageDao;
    private Dao<ActiveCoachingMessage, Integer> mActiveCoachingMessageDao;
    private Context mContext;


    /**
     * constructor
     * @param context
     * @param coachingMessageDao
     * @param activeCoachingMessageDao
     */
    public CoachingMessagesDaoHelper(Context context, Dao<CoachingMessage, Integer> coachingMessageDao,
                                     Dao<ActiveCoachingMessage, Integer> activeCoachingMessageDao) {
        this.mCoachingMessageDao = coachingMessageDao;
        this.mActiveCoachingMessageDao = activeCoachingMessageDao;
        this.mContext = context;
    }

    
    /**
     * Create All Coaching Messages
     */
    public void createAllCoachingMessages() {
        try {
            List<TypedArray> coachingMsgArray = ResourceHelper.getMultiTypedArray(mContext, mContext.getString(R.string.coaching_key));
            int currentCoachingMsgAmount = (int) mCoachingMessageDao.countOf();
            // Worked case: 12 resource entries and 10 stored rows give 2 new messages, loaded from
            // index 12 - 2 = 10. If there are fewer resources than rows, the value is negative and
            // nothing is loaded.
            int newAmountOfCoachingMsg = coachingMsgArray.size() - currentCoachingMsgAmount;

            // create coaching messages only if they do not exist yet
            if (currentCoachingMsgAmount == 0) {
                loadCoachingMessages(0, coachingMsgArray); // load all coaching messages
            } else if (newAmountOfCoachingMsg > 0) {
                // The start index works out to the current row count, so entries that already have
                // a row are skipped.
                loadCoachingMessages(coachingMsgArray.size() - newAmountOfCoachingMsg, coachingMsgArray);
            }
            // The TypedArrays are recycled only after loading has read them. A SQLException thrown
            // before this point skips the recycling.
            for (TypedArray item : coachingMsgArray) {
                item.recycle();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Load Coaching Messages
     * @param initPosition
     * @param awardsArray
     * @throws SQLException
     */
    private void loadCoachingMessages(int initPosition, List<TypedArray> awardsArray) throws SQLException {

        // Inserts one row per entry, from initPosition to the end of the list in resource order.
        // That order is what the count comparison in createAllCoachingMessages depends on.
        for (int counter = initPosition; counter < awardsArray.size(); counter++) {
            TypedArray item = awardsArray.get(counter);

            // load coaching message object
            CoachingMessage coachingMessage = new  CoachingMessage();
            // Index 0 of each entry holds the message text and index 1 holds an int type code,
            // which defaults to 0 when missing.
            coachingMessage.setmMessage(item.getString(0));
            coachingMessage.setmCoachingMsgType(CoachingMsgType.getCoachingMsgType(item.getInt(1, 0)));
            mCoachingMessageDao.create(coachingMessage);

        }
    }


    /**
     * Create Active Coaching Messages
     * @param coachingMsgType
     */
    public void createActiveCoachingMessage(CoachingMsgType coachingMsgType) {
        try {
            // Uses the first message stored for the type. If there is none, get(0) throws
            // IndexOutOfBoundsException, which the SQLException handler does not catch.
            CoachingMessage coachingMsg = mCoachingMessageDao.queryBuilder()
                    .where().eq(CoachingMessage.COACHING_MSG_TYPE, coachingMsgType)
                    .query().get(0);


            ActiveCoachingMessage activeCoachingMessage = new ActiveCoachingMessage();
            activeCoachingMessage.setmCoachingMessage(coachingMsg);
            // Nothing is checked before inserting, so repeated calls for the same type add
            // duplicate active rows.
            mActiveCoachingMessageDao.create(activeCoachingMessage);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Delete Active
     * Coaching Messages
     * @param coachingMsgType
     */
    public void deleteActiveCoachingMessageIfExists(CoachingMsgType coachingMsgType) {
        try {
            QueryBuilder<CoachingMessage, Integer> coachingQueryBuilder = mCoachingMessageDao.queryBuilder();

            // Same first-match lookup as in createActiveCoachingMessage, so both methods operate
            // on the same message for a given type.
            CoachingMessage coachingMessage = coachingQueryBuilder
                    .where().eq(CoachingMessage.COACHING_MSG_TYPE, coachingMsgType)
                    .query().get(0);

            // find coaching message on active table
            QueryBuilder<ActiveCoachingMessage, Integer> activeCoachingMsgQueryBuilder = mActiveCoachingMessageDao
                    .queryBuilder();
            activeCoachingMsgQueryBuilder
                    .where().eq(ActiveCoachingMessage.COACHING_MESSAGE, coachingMessage);

            List<ActiveCoachingMessage> activeCoachingMsgList = activeCoachingMsgQueryBuilder.query();

            // Every active row that references the message is deleted, including duplicates. An
            // empty result leaves the table unchanged.
            if (activeCoachingMsgList.size() > 0) {
                // delete active coaching message
                mActiveCoachingMessageDao.delete(activeCoachingMsgList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Get All Active Coaching Messages
     * @return
     */
    public List<CoachingMessage> getAllActiveCoachingMsg() {
        // The list is created before the try, so a failed query returns an empty list rather than
        // null.
        List<CoachingMessage> coachingMessageList = new ArrayList<CoachingMessage>();
        try {
            List<ActiveCoachingMessage> activeCoachingMessageList = mActiveCoachingMessageDao.queryForAll();

            for (ActiveCoachingMessage activeCoachingMsg : activeCoachingMessageList) {
                // Yields one entry per active row, so a message that was activated twice appears
                // twice.
                coachingMessageList.add(activeCoachingMsg.getmCoachingMessage());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return coachingMessageList;
    }

}
