package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for HockeyApp's crash reporting, a service that cannot be had here (the code holds no
 * app id for it, and the served SDK refuses the placeholder): registering does nothing, so no
 * crash report is ever sent.
 */
public class CrashManager {

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
