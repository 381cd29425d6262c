/*
 * Fixed set of workout kinds, each paired with an integer code that toInt returns.
 */
package com.talrenix.treadclimber.android.model;

public enum WorkoutType {
    JUST_WALK(1),
    CALORIE_GOAL(4),
    DISTANCE_GOAL(2),
    TIME_GOAL(3),
    INTERVAL(29);

    private final int code;

    WorkoutType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }
}
