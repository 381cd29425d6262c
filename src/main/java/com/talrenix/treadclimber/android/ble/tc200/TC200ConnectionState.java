package com.talrenix.treadclimber.android.ble.tc200;

/**
 * The link to the console: connected without or with its BLE access, failed, or gone.
 */
public enum TC200ConnectionState {
    CONNECTED_NO_BLE,
    CONNECTED_WITH_BLE,
    ERROR,
    DISCONNECTED
}
