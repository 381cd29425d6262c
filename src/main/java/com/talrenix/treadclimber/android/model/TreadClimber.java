/*
 * Describes one device reachable over Bluetooth, kept both as an ORMLite row in tread_climber and
 * as a Parcelable passed between Android components. Only the unique ID, name, signal strength,
 * user number, busy flag and generated ID are persisted; the Bluetooth device, update time and
 * enabled flag travel only in memory and in parcels. Equality and hashing both key on the unique
 * ID alone.
 */
package com.talrenix.treadclimber.android.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "tread_climber")
public class TreadClimber implements Parcelable {

    public static final int SIGNAL_STRONG = 75;
    public static final int SIGNAL_MEDIUM = 50;
    public static final int SIGNAL_WEAK = 25;

    /**
     * USER_NUMBER, SIGNAL_STRENGTH and BUSY double as column names below; the space-separated
     * strings after them serve as no column in this class.
     */
    public static final String USER_NUMBER = "user_number";
    public static final String SIGNAL_STRENGTH = "signal_strength";
    public static final String TREAD_CLIMBER = "tread climber";
    public static final String BUSY = "busy";
    public static final String ACTIVE_PROGRAM_ID = "active program id";
    public static final String ACTIVE_USER_INDEX = "active user index";
    public static final String TREAD_CLIMBER_LIST = "tread climber list";
    public static final String CONNECTION_FROM_TREAD_CLIMBER_LIST = "single tread climber connection";

    public static final String UNIQUE_ID = "unique_id";
    public static final String NAME = "name";
    public static final String ID_FIELD_NAME = "id";

    @DatabaseField(columnName = UNIQUE_ID)
    private String mUniqueID;
    @DatabaseField(columnName = NAME)
    private String mName;
    @DatabaseField(columnName = SIGNAL_STRENGTH)
    private int mSignalStrength;
    @DatabaseField(columnName = USER_NUMBER)
    private int mUserNumber;

    /**
     * BluetoothDevice this represents
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * ORMLite sets this on insert, but it is not written to the parcel, so a copy rebuilt from a
     * parcel has mId 0.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;
    /**
     * Not annotated, so ORMLite neither stores nor loads it; only parceling carries it, as a
     * Java-serialized DateTime.
     */
    private DateTime mUpdateTime;
    @DatabaseField(columnName = BUSY)
    private boolean mIsBusy;
    private Boolean mIsEnabled;

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel.
     */
    public static final Creator<TreadClimber> CREATOR = new Creator<TreadClimber>() {
        @Override
        public TreadClimber createFromParcel(Parcel in) {
            return new TreadClimber(in);
        }

        @Override
        public TreadClimber[] newArray(int size) {
            return new TreadClimber[size];
        }
    };

    /**
     * ORMLite needs this no-argument constructor to instantiate rows before filling the annotated
     * fields.
     */
    public TreadClimber() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later read. Both booleans come back from a byte where any non-zero value means true.
     */
    public TreadClimber(Parcel in) {
        mUniqueID = in.readString();
        mName = in.readString();
        mSignalStrength = in.readInt();
        mUserNumber = in.readInt();
        mIsBusy = in.readByte() != 0;
        mBluetoothDevice = in.readParcelable(null);
        mUpdateTime = (DateTime) in.readSerializable();
        mIsEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUniqueID);
        dest.writeString(mName);
        dest.writeInt(mSignalStrength);
        dest.writeInt(mUserNumber);
        dest.writeByte((byte) (mIsBusy ? 1 : 0));
        dest.writeParcelable(mBluetoothDevice, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeSerializable(mUpdateTime);
        dest.writeByte((byte) (mIsEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object treadClimberObject) {
        // Equality rests on the unique ID alone, and both unique IDs must be non-null.
        if (!(treadClimberObject instanceof TreadClimber)) {
            return false;
        }
        // Two devices with the same unique ID compare equal even when name, signal strength or
        // busy state differ.
        TreadClimber treadClimber = (TreadClimber) treadClimberObject;
        return treadClimber.getmUniqueID().equals(getmUniqueID());
    }

    @Override
    public int hashCode() {
        // Uses the same unique ID as equals, so hash-based sets and maps treat devices sharing an
        // ID as one entry.
        return getmUniqueID().hashCode();
    }

    public int getmId() {
        return mId;
    }

    public String getmUniqueID() {
        return mUniqueID;
    }

    public String getmName() {
        return mName;
    }

    public int getmSignalStrength() {
        return mSignalStrength;
    }

    public int getmUserNumber() {
        return mUserNumber;
    }

    public BluetoothDevice getmBluetoothDevice() {
        return mBluetoothDevice;
    }

    public boolean ismIsBusy() {
        return mIsBusy;
    }

    public DateTime getmUpdateTime() {
        return mUpdateTime;
    }

    public Boolean isEnabled() {
        return mIsEnabled;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmUniqueID(String mUniqueID) {
        this.mUniqueID = mUniqueID;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmSignalStrength(int mSignalStrength) {
        this.mSignalStrength = mSignalStrength;
    }

    public void setmUserNumber(int mUserNumber) {
        this.mUserNumber = mUserNumber;
    }

    /**
     * setIsBusy and setmIsBusy write the same field.
     */
    public void setIsBusy(boolean isBusy) {
        this.mIsBusy = isBusy;
    }

    public void setmIsBusy(boolean mIsBusy) {
        this.mIsBusy = mIsBusy;
    }

    public void setmBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    public void setmUpdateTime(DateTime mUpdateTime) {
        this.mUpdateTime = mUpdateTime;
    }


    public void setmIsEnabled(Boolean mIsEnabled) {
        this.mIsEnabled = mIsEnabled;
    }
}
