package com.talrenix.treadclimber.android.ble;

/**
 * What the app knows of the connected device. It is written from GATT callback and worker
 * threads and read on the main thread.
 */
public class BLEDevice {

    private final BLEDeviceType mDeviceType;
    private volatile boolean mHaveBLE;
    private volatile boolean mParingInProcess;
    private volatile String mDeviceName;
    private volatile String mModelNumber;
    private volatile String mFirmwareRev;
    private volatile String mHardwareRev;
    private volatile String mManufacturerName;

    public BLEDevice(BLEDeviceType deviceType) {
        mDeviceType = deviceType;
    }

    /** True while the console has granted this app its BLE access. */
    public boolean isHaveBLE() {
        return mHaveBLE;
    }

    public void setHaveBLE(boolean haveBLE) {
        mHaveBLE = haveBLE;
    }

    public boolean isParingInProcess() {
        return mParingInProcess;
    }

    public void setParingInProcess(boolean paringInProcess) {
        mParingInProcess = paringInProcess;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setModelNumber(String modelNumber) {
        mModelNumber = modelNumber;
    }

    public void setFirmwareRev(String firmwareRev) {
        mFirmwareRev = firmwareRev;
    }

    public void setHardwareRev(String hardwareRev) {
        mHardwareRev = hardwareRev;
    }

    public void setManufacturerName(String manufacturerName) {
        mManufacturerName = manufacturerName;
    }
}
