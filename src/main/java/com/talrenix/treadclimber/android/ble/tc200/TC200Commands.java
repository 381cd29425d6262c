package com.talrenix.treadclimber.android.ble.tc200;

/**
 * Command codes of the TC200 console, byte 4 of a command record.
 */
public enum TC200Commands {
    GET_CONSOLE_STATE(0x09),
    REQUEST_BLE_ACCESS(0x0B),
    GIVEUP_BLE_ACCESS(0x0C),
    GET_STATUS(0x0D),
    GET_PRODUCT_DATA(0x15),
    GET_SYSTEM_DATA(0x17),
    GET_USER_DATA(0x18),
    GET_WORKOUT_DATA(0x19);

    private final int mCmdVal;

    TC200Commands(int cmdVal) {
        mCmdVal = cmdVal;
    }

    public int getCmdVal() {
        return mCmdVal;
    }
}
