/*
 * Maps the product row and also travels between components as a Parcelable. The sync service
 * receives one in an intent, stamps it with a SyncStatus and saves it, keeping a single row. The
 * parcel is written and read field by field in one fixed order, and the getters expose the model,
 * firmware, last sync time and last outcome.
 */
package com.talrenix.treadclimber.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * The paired console as it describes itself, with the time and outcome of the last sync.
 */
@DatabaseTable(tableName = "product")
public class Product implements Parcelable {

    @DatabaseField(generatedId = true)
    private int mId;
    @DatabaseField
    private String mConsumerVariant;
    @DatabaseField
    private String mHardwareVariant;
    @DatabaseField
    private String mManufacturer;
    @DatabaseField
    private String mProductModel;
    @DatabaseField
    private String mFirmwareVersion;
    @DatabaseField
    private DateTime mLastSync;
    /**
     * Set by the sync service: EMPTY when the product data arrives, then SUCCESSFUL or
     * SUCCESSFUL_NO_WORKOUTS once the workouts are saved.
     */
    @DatabaseField
    private SyncStatus mLastSyncStatus;

    /**
     * Needed by Parcelable: Android calls createFromParcel to rebuild a Product from an intent
     * extra, and newArray when it needs an array of them.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public Product() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go in the same place in
     * both, or every value after it is read into the wrong field.
     */
    protected Product(Parcel in) {
        mId = in.readInt();
        mConsumerVariant = in.readString();
        mHardwareVariant = in.readString();
        mManufacturer = in.readString();
        mProductModel = in.readString();
        mFirmwareVersion = in.readString();
        // DateTime and SyncStatus travel as Serializable; a null written there is read back as
        // null.
        mLastSync = (DateTime) in.readSerializable();
        mLastSyncStatus = (SyncStatus) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mConsumerVariant);
        dest.writeString(mHardwareVariant);
        dest.writeString(mManufacturer);
        dest.writeString(mProductModel);
        dest.writeString(mFirmwareVersion);
        dest.writeSerializable(mLastSync);
        dest.writeSerializable(mLastSyncStatus);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    public String getmProductModel() {
        return mProductModel;
    }

    public String getmFirmwareVersion() {
        return mFirmwareVersion;
    }

    public DateTime getmLastSync() {
        return mLastSync;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public void setmConsumerVariant(String mConsumerVariant) {
        this.mConsumerVariant = mConsumerVariant;
    }

    public void setmHardwareVariant(String mHardwareVariant) {
        this.mHardwareVariant = mHardwareVariant;
    }

    public void setmManufacturer(String mManufacturer) {
        this.mManufacturer = mManufacturer;
    }

    public void setmProductModel(String mProductModel) {
        this.mProductModel = mProductModel;
    }

    public void setmFirmwareVersion(String mFirmwareVersion) {
        this.mFirmwareVersion = mFirmwareVersion;
    }

    public void setmLastSync(DateTime mLastSync) {
        this.mLastSync = mLastSync;
    }

    public SyncStatus getmLastSyncStatus() {
        return mLastSyncStatus;
    }

    public void setmLastSyncStatus(SyncStatus mLastSyncStatus) {
        this.mLastSyncStatus = mLastSyncStatus;
    }
}
