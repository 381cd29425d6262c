package net.hockeyapp.android;

/**
 * Stand-in for HockeyApp's crash report listener (see CrashManager).
 */
public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
