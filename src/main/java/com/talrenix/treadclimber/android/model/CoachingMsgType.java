/*
 * Lists the kinds of coaching message, each tied to a fixed integer code from 0 to 7 that callers
 * can compare with equalsCode or turn back into a constant with getCoachingMsgType.
 */
package com.talrenix.treadclimber.android.model;

public enum CoachingMsgType {
    NO_WORKOUTS_IN_FIVE_DAYS(0),
    THREE_TIME_WORKOUTS_ROW(1),
    THREE_DISTANCE_WORKOUTS_ROW_MILES(2),
    THREE_DISTANCE_WORKOUTS_ROW_KM(3),
    ENCOURAGE_INTERVAL_WORKOUT(4),
    ENCOURAGE_CALORIE_WORKOUT(5),
    ENCOURAGE_TIME_WORKOUT(6),
    ENCOURAGE_DISTANCE_WORKOUT(7);

    public static final int COACHING_MESSAGES_VERSION = 1;

    private final int mCode;

    CoachingMsgType(int code) {
        mCode = code;
    }

    public boolean equalsCode(int otherCode) {
        return otherCode == mCode;
    }

    public int toInt() {
        return mCode;
    }

    /**
     * Checks codes in declaration order and falls through to ENCOURAGE_DISTANCE_WORKOUT for
     * anything unmatched, so 3 yields THREE_DISTANCE_WORKOUTS_ROW_KM while both 7 and 42 yield
     * ENCOURAGE_DISTANCE_WORKOUT; any new constant needs its own branch here.
     */
    public static CoachingMsgType getCoachingMsgType(int code) {
        return NO_WORKOUTS_IN_FIVE_DAYS.toInt() == code ? NO_WORKOUTS_IN_FIVE_DAYS :
                THREE_TIME_WORKOUTS_ROW.toInt() == code ? THREE_TIME_WORKOUTS_ROW :
                        THREE_DISTANCE_WORKOUTS_ROW_MILES.toInt() == code ? THREE_DISTANCE_WORKOUTS_ROW_MILES :
                                THREE_DISTANCE_WORKOUTS_ROW_KM.toInt() == code ? THREE_DISTANCE_WORKOUTS_ROW_KM :
                                        ENCOURAGE_INTERVAL_WORKOUT.toInt() == code ? ENCOURAGE_INTERVAL_WORKOUT :
                                                ENCOURAGE_CALORIE_WORKOUT.toInt() == code ? ENCOURAGE_CALORIE_WORKOUT :
                                                        ENCOURAGE_TIME_WORKOUT.toInt() == code ? ENCOURAGE_TIME_WORKOUT :
                                                                ENCOURAGE_DISTANCE_WORKOUT;
    }
}
