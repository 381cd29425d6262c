package com.talrenix.treadclimber.android.ble.tc200;

/**
 * Errors the console answers with, and UNABLE_TO_CONNECT when no connection could be started.
 */
public enum TC200Errors {
    UNABLE_TO_CONNECT,
    UNABLE_TO_GET_BLE,
    UNABLE_TO_RELEASE_BLE,
    CONSOLE_BUSY,
    USER_INDEX_INVALID,
    PARAMETER_INVALID,
    NO_WORKOUT_RECORD
}
