/*
 * Keeps state for the whole app process. The CacheManager is created on the first getCacheManager
 * call, with this Application as its context, and the same instance is returned after that. The
 * TreadClimber being worked with is null until setCurrentTreadClimber is called.
 */
package com.talrenix.treadclimber.android.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.talrenix.treadclimber.android.databasemanager.CacheManager;
import com.talrenix.treadclimber.android.model.TreadClimber;

/**
 * The application: the database cache and the TreadClimber the app is working with.
 */
public class TC200 extends Application {

    private CacheManager mCacheManager;
    private TreadClimber mCurrentTreadClimber;

    public CacheManager getCacheManager() {
        if (mCacheManager == null) {
            mCacheManager = new CacheManager(this);
        }
        return mCacheManager;
    }

    /**
     * Returns the manifest's versionName, or an empty string if the package lookup throws.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public TreadClimber getCurrentTreadClimber() {
        return mCurrentTreadClimber;
    }

    public void setCurrentTreadClimber(TreadClimber treadClimber) {
        mCurrentTreadClimber = treadClimber;
    }
}
