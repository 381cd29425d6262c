/*
 * Owns one GATT connection at a time. connectToBLEDevice starts the connection with a private
 * callback, and a successful connect triggers service discovery. A failure status or a disconnect
 * closes the GATT object, clears the access and pairing flags on mBLEDevice, and reports ERROR or
 * DISCONNECTED to clientDelegate. Discovery, reads, writes, notifications and descriptor writes
 * are forwarded unchanged to the onBLE* hooks. Those hooks do nothing here, so a subclass
 * overrides the ones it needs. clientDelegate may be null, and every report checks it first.
 */
package com.talrenix.treadclimber.android.bleservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.talrenix.treadclimber.android.ble.BLEDevice;
import com.talrenix.treadclimber.android.ble.BLEDeviceType;
import com.talrenix.treadclimber.android.ble.tc200.TC200ConnectionState;
import com.talrenix.treadclimber.android.ble.tc200.TC200Errors;

/**
 * The GATT connection to one device. It discovers the services once connected, reports a lost or
 * failed link to the client, and hands every other GATT callback to the hooks a subclass
 * overrides.
 */
public class BaseBLEService {

    private final static String TAG = BaseBLEService.class.getSimpleName();

    /**
     * Receives connection and error reports; each report is skipped while this is null.
     */
    protected TC200Callbacks clientDelegate;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connectToBLEDevice and null if connectGatt returned null, in which case
     * disconnectFromBLEDevice does nothing.
     */
    protected BluetoothGatt mBluetoothGatt;
    protected BLEDevice mBLEDevice;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status counts as a failure whatever newState says, so the link is
            // closed and ERROR is reported rather than DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Connection failed, status: " + status);
                closeConnection(gatt);
                if (clientDelegate != null) {
                    clientDelegate.tc200ConnectionStateChange(TC200ConnectionState.ERROR);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The client hears of the connection once the subclass has found its
                // characteristics.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the GATT client, so connectToBLEDevice builds a new one for the
                // next connection.
                closeConnection(gatt);
                if (clientDelegate != null) {
                    clientDelegate.tc200ConnectionStateChange(TC200ConnectionState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onBLEServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onBLECharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onBLECharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onBLEDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onBLECharacteristicWrite(gatt, characteristic, status);
        }
    };

    public BaseBLEService(BLEDeviceType deviceType) {
        mBLEDevice = new BLEDevice(deviceType);
    }

    public void onCreate() {
    }

    /**
     * The flags are cleared before the close, so anything reading mBLEDevice never sees access
     * still granted on a closed link.
     */
    private void closeConnection(BluetoothGatt gatt) {
        mBLEDevice.setHaveBLE(false);
        mBLEDevice.setParingInProcess(false);
        gatt.close();
    }

    /**
     * Starts connecting; the outcome comes through the callbacks. connectGatt does not use the
     * context, and this class has none.
     */
    protected boolean connectToBLEDevice(BluetoothDevice device) {
        mBluetoothGatt = device.connectGatt(null, false, mGattCallback);
        // A null handle means no attempt was started, so only this case reports UNABLE_TO_CONNECT;
        // an attempt that did start reports through onConnectionStateChange instead.
        if (mBluetoothGatt == null && clientDelegate != null) {
            clientDelegate.tc200Error(TC200Errors.UNABLE_TO_CONNECT);
        }
        return mBluetoothGatt != null;
    }

    /**
     * This only asks for a disconnect. The close and the DISCONNECTED report follow in
     * onConnectionStateChange once the stack confirms.
     */
    protected void disconnectFromBLEDevice() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * The base versions of these hooks do nothing; a subclass receives the GATT callbacks by
     * overriding them.
     */
    public void onBLEServicesDiscovered(BluetoothGatt gatt, int status) {
    }

    public void onBLECharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBLECharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    public void onBLEDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    public void onBLECharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }
}
