/*
 * Lists the award types, each with the display name that the award detail adapter compares with
 * AwardType names through toString. equalsName makes the same comparison and returns false for
 * null.
 */
package com.talrenix.treadclimber.android.controller.fragment.awards.detail;

public enum AwardTypeEnum {
    MOST_CALORIES("MOST CALORIES / WORKOUT"),
    HIGHEST_AVG_CALORIE("HIGHEST AVG CALORIE BURN / MINUTE"),
    LONGEST_WORKOUT("LONGEST WORKOUT"),
    MOST_WORKOUTS("MOST WORKOUTS / WEEK"),
    THREE_DAYS_IN_A_ROW("3 DAYS IN A ROW"),
    FIVE_DAYS_IN_A_ROW("5 DAYS IN A ROW"),
    LONGEST_DISTANCE("LONGEST DISTANCE"),
    MOST_DISTANCE("MOST DISTANCE / WEEK"),
    HIGHEST_AVG_SPEED("HIGHEST AVG SPEED"),
    FASTEST_ONE_MILE("FASTEST 1 MILE"),
    FASTEST_THREE_MILE("FASTEST 3 MILES"),
    FASTEST_ONE_KILOMETER("FASTEST 1 KILOMETER"),
    FASTEST_THREE_KILOMETERS("FASTEST 3 KILOMETERS"),
    BEST_WORKOUT("BEST WORKOUT");

    private final String mName;

    AwardTypeEnum(final String s) {
        mName = s;
    }

    public boolean equalsName(final String otherName) {
        return otherName != null && mName.equals(otherName);
    }

    /**
     * Returns the display name, not the constant name: MOST_CALORIES gives "MOST CALORIES /
     * WORKOUT". Changing a label therefore changes which award type names match.
     */
    @Override
    public String toString() {
        return mName;
    }
}
