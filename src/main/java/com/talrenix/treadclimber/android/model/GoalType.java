/*
 * Three goal kinds: calories per workout, time per workout, weekly workouts.
 */
package com.talrenix.treadclimber.android.model;

public enum GoalType {
    CALORIES_PER_WORKOUT,
    TIME_PER_WORKOUT,
    WORKOUTS_PER_WEEK
}
