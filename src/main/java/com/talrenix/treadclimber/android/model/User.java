/*
 * Maps the user table and is also a Parcelable, so a User can arrive in an intent extra. The sync
 * service matches it to a stored row by user_index, copies that row's id into it and saves it, so
 * each console user number keeps one row. The parcel order in the constructor and in writeToParcel
 * must stay the same.
 */
package com.talrenix.treadclimber.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * One of the console's user slots, as the console last reported it. Workouts, goals and
 * achievements point at it.
 */
@DatabaseTable(tableName = "user")
public class User implements Parcelable {

    public static final String ID_FIELD_NAME = "id";
    public static final String USER_INDEX = "user_index";

    /**
     * Generated by the database on insert; a new object has 0 here, which createOrUpdate treats as
     * a row to create.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private int mId;

    /**
     * The user number on the console, 1 to 4; the pref USER_INDEX holds the current one.
     */
    @DatabaseField(columnName = USER_INDEX)
    private int mUserTreadClimberIndex;
    @DatabaseField
    private int mAge;
    @DatabaseField
    private int mWeight;
    @DatabaseField
    private Gender mGender;
    @DatabaseField
    private DateTime mLastSync;
    /** 0 for miles, otherwise kilometres. */
    @DatabaseField
    private int mUnits;
    /** How many workout records the console holds for this user. */
    @DatabaseField
    private int mNumberOfWorkoutRecords;

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User() {
    }

    /**
     * Reads must mirror writeToParcel field for field; the values carry no names, so a change of
     * order puts ages into weights and so on without any error.
     */
    protected User(Parcel in) {
        mId = in.readInt();
        mUserTreadClimberIndex = in.readInt();
        mAge = in.readInt();
        mWeight = in.readInt();
        // Gender and DateTime travel as Serializable; a null written there comes back as null.
        mGender = (Gender) in.readSerializable();
        mLastSync = (DateTime) in.readSerializable();
        mUnits = in.readInt();
        mNumberOfWorkoutRecords = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mUserTreadClimberIndex);
        dest.writeInt(mAge);
        dest.writeInt(mWeight);
        dest.writeSerializable(mGender);
        dest.writeSerializable(mLastSync);
        dest.writeInt(mUnits);
        dest.writeInt(mNumberOfWorkoutRecords);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getmId() {
        return mId;
    }

    /**
     * The sync service sets this to an existing row's id before createOrUpdate, which turns an
     * insert into an update of that row.
     */
    public void setmId(int mId) {
        this.mId = mId;
    }

    public int getmUserTreadClimberIndex() {
        return mUserTreadClimberIndex;
    }

    public void setmUserTreadClimberIndex(int mUserTreadClimberIndex) {
        this.mUserTreadClimberIndex = mUserTreadClimberIndex;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public void setWeight(int weight) {
        mWeight = weight;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public void setmLastSync(DateTime mLastSync) {
        this.mLastSync = mLastSync;
    }

    public void setmUnits(int mUnits) {
        this.mUnits = mUnits;
    }

    public int getmNumberOfWorkoutRecords() {
        return mNumberOfWorkoutRecords;
    }

    public void setmNumberOfWorkoutRecords(int mNumberOfWorkoutRecords) {
        this.mNumberOfWorkoutRecords = mNumberOfWorkoutRecords;
    }
}
