package com.talrenix.treadclimber.android.bleservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Scans for TC200 consoles. A console advertises its name (AD type 0x09) and manufacturer data
 * (AD type 0xFF) made of the marker "TC", its 6-byte unique id, a busy byte and the number of the
 * user on it. Each console is reported through onFoundTC200 the first time a scan sees it, then
 * through tc200SignalUpdate.
 */
public class BLEScanManager {

    private static final int AD_TYPE_COMPLETE_NAME = 0x09;
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int UNIQUE_ID_LENGTH = 6;
    /** RSSI from -100 dBm (signal 0) to -40 dBm (signal 100). */
    private static final int WEAKEST_RSSI = -100;
    private static final int STRONGEST_RSSI = -40;

    private final BluetoothAdapter mBluetoothAdapter;
    private final TC200Callbacks mCallbacks;
    private final Set<String> mSeenAddresses = new HashSet<String>();

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onAdvertisement(device, rssi, scanRecord);
        }
    };

    public BLEScanManager(BluetoothAdapter bluetoothAdapter, TC200Callbacks callbacks) {
        mBluetoothAdapter = bluetoothAdapter;
        mCallbacks = callbacks;
    }

    public boolean startScan() {
        synchronized (mSeenAddresses) {
            mSeenAddresses.clear();
        }
        return mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private void onAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = "";
        byte[] data = null;
        // The record is a list of AD structures: length, type, then length - 1 bytes.
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] > 0; i += scanRecord[i] + 1) {
            int length = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            if (i + length >= scanRecord.length) {
                break;
            }
            if (type == AD_TYPE_COMPLETE_NAME) {
                name = new String(scanRecord, i + 2, length - 1);
            } else if (type == AD_TYPE_MANUFACTURER_DATA && length - 1 >= UNIQUE_ID_LENGTH + 4
                    && scanRecord[i + 2] == 'T' && scanRecord[i + 3] == 'C') {
                data = new byte[length - 3];
                System.arraycopy(scanRecord, i + 4, data, 0, data.length);
            }
        }
        if (data == null) {
            return;
        }
        ByteBuffer uniqueID = ByteBuffer.wrap(data, 0, UNIQUE_ID_LENGTH).slice();
        boolean busy = data[UNIQUE_ID_LENGTH] != 0;
        int userNumber = data[UNIQUE_ID_LENGTH + 1];
        int signal = Math.max(0, Math.min(100, (rssi - WEAKEST_RSSI) * 100 / (STRONGEST_RSSI - WEAKEST_RSSI)));
        boolean firstSighting;
        synchronized (mSeenAddresses) {
            firstSighting = mSeenAddresses.add(device.getAddress());
        }
        if (firstSighting) {
            mCallbacks.onFoundTC200(device, uniqueID, name, signal, busy, userNumber);
        } else {
            mCallbacks.tc200SignalUpdate(device, uniqueID, signal, busy, userNumber);
        }
    }
}
