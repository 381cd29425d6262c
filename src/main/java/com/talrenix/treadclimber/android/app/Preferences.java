package com.talrenix.treadclimber.android.app;

import android.content.SharedPreferences;

/**
 * Preference resets.
 */
public class Preferences {

    /** Forgets the paired machine, its user and the sync state; settings and goals stay. */
    public static void resetPreferences(SharedPreferences settings) {
        settings.edit().remove("HAS_DEFAULT_DEVICE_SET").remove("USER_INDEX")
                .remove("SYNC_IN_PROGRESS").remove("IS_SYNC_IN_ERROR_STATE").commit();
    }
}
