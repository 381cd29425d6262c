package com.talrenix.treadclimber.android.ble;

/**
 * Holds a worker thread until a GATT callback unlocks it or the timeout passes. An unlock that
 * comes before the lock is kept and ends the next lock at once.
 */
public class ThreadLocker {

    private boolean mUnlocked = false;

    public synchronized void lockThread(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (!mUnlocked && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        mUnlocked = false;
    }

    public synchronized void unlockThread() {
        mUnlocked = true;
        notifyAll();
    }
}
