package com.talrenix.treadclimber.android.ble;

/**
 * The kinds of Bluetooth LE device the app talks to.
 */
public enum BLEDeviceType {
    TC200
}
