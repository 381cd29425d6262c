package net.hockeyapp.android;

import android.app.Activity;

/**
 * Stand-in for HockeyApp's update checks (see CrashManager): there are no updates to offer.
 */
public class UpdateManager {

    public static void register(Activity activity, String appIdentifier) {
    }

    public static void unregister() {
    }
}
