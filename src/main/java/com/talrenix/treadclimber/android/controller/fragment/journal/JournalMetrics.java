package com.talrenix.treadclimber.android.controller.fragment.journal;

/**
 * The journal's metrics, in the order of the journal_metrics spinner.
 */
public enum JournalMetrics {
    ELAPSED_TIME,
    CALORIES,
    DISTANCE,
    AV_HEART_RATE,
    AV_CALORIE,
    AV_SPEED,
    BEST_FITNESS_SCORE,
    AVG_FITNESS_SCORE;

    /** The spinner position. */
    public int toInt() {
        return ordinal();
    }
}
