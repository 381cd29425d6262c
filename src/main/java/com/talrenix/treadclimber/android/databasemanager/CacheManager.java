package com.talrenix.treadclimber.android.databasemanager;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the one DataBaseHelper that ORMLite's OpenHelperManager keeps for the process.
 */
public class CacheManager {

    private final Context mContext;
    private DataBaseHelper mDataBaseHelper;

    public CacheManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public DataBaseHelper getDBHelper() {
        if (mDataBaseHelper == null || !mDataBaseHelper.isOpen()) {
            mDataBaseHelper = OpenHelperManager.getHelper(mContext, DataBaseHelper.class);
        }
        return mDataBaseHelper;
    }
}
