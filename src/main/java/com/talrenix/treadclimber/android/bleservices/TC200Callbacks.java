/*
 * Gathers every report from the scanner and the GATT service as methods that do nothing. A client
 * overrides only the reports it cares about, and the reporting code can call any method without
 * knowing which ones are overridden.
 */
package com.talrenix.treadclimber.android.bleservices;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.talrenix.treadclimber.android.ble.tc200.TC200ConnectionState;
import com.talrenix.treadclimber.android.ble.tc200.TC200Errors;

import java.nio.ByteBuffer;

/**
 * What TC200BLEService and BLEScanManager report. Every method does nothing here; a client
 * overrides those it needs.
 */
public class TC200Callbacks {

    /**
     * Sent once per scan for each device address; later sightings in the same scan go to
     * tc200SignalUpdate. signalStrength runs from 0 to 100 and uniqueID is a 6-byte view.
     */
    public void onFoundTC200(BluetoothDevice foundTC200, ByteBuffer uniqueID, String name, int signalStrength, boolean isTC200Busy, int userNumber) {
    }

    public void tc200SignalUpdate(BluetoothDevice foundTC200, ByteBuffer uniqueID, int signalStrength, boolean isTC200Busy, int userNumber) {
    }

    /**
     * ERROR and DISCONNECTED arrive only after BaseBLEService has already closed the GATT link.
     */
    public void tc200ConnectionStateChange(TC200ConnectionState newConnectionState) {
    }

    public void tc200Error(TC200Errors tc200ErrorType) {
    }

    public void tc200Status(int activeUserIndex, int activeProgramID) {
    }

    public void tc200SystemData(int treadClimberMaxUsers, int treadClimberMaxPrograms) {
    }

    public void tc200UserData(SparseArray userData) {
    }

    public void tc200ProductData(SparseArray productData) {
    }

    public void tc200UserWorkoutData(SparseArray userWorkoutData) {
    }

    public void tc200UserNumberSelected(int userNumberSelected) {
    }

    public void tc200ConsoleDisconnectWarning(int updateCount) {
    }
}
