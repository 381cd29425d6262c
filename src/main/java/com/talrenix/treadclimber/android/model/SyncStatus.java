/*
 * Five outcomes a sync can report, from success to empty.
 */
package com.talrenix.treadclimber.android.model;

public enum SyncStatus {
    SUCCESSFUL,
    FAILED,
    SUCCESSFUL_NO_WORKOUTS,
    UNABLE_TO_CONNECT,
    EMPTY
}
