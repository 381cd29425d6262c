package com.talrenix.treadclimber.android.databasemanager;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the one DataBaseHelper that ORMLite's OpenHelperManager keeps for the process. Each
 * call takes a reference, so a user that calls OpenHelperManager.releaseHelper() when it is done
 * leaves the helper open for the others.
 */
public class CacheManager {

    private final Context mContext;

    public CacheManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public DataBaseHelper getDBHelper() {
        return OpenHelperManager.getHelper(mContext, DataBaseHelper.class);
    }
}
