/*
 * Keeps one PasscodeLock for the whole process behind a single eagerly created instance. init must
 * run before getLock or getSettings return anything other than null, and every access is
 * synchronized on that instance.
 */
package com.novell.filr.android.passcode;

import android.app.Application;

/**
 * Holds the application's single PasscodeLock. FilrApplication calls init once at start-up, which
 * creates an ApplicationPasscodeLock and starts its monitoring; the passcode screens and
 * preferences then reach the lock through getInstance().
 */
public class PasscodeManager {
    private static final PasscodeManager instance = new PasscodeManager();

    private PasscodeLock lock;

    private PasscodeManager() {
    }

    public static PasscodeManager getInstance() {
        return instance;
    }

    /**
     * Creates the lock for the application and starts monitoring. Monitoring registers only while
     * a passcode is stored; setting a passcode later starts it from the lock itself.
     */
    public synchronized void init(Application application) {
        // A repeated init call does nothing, so the lock is created and monitoring is started only
        // once per process.
        if (lock == null) {
            lock = new ApplicationPasscodeLock(application);
            lock.startLockMonitoring();
        }
    }

    /**
     * Returns null until init has run.
     */
    public synchronized PasscodeLock getLock() {
        return lock;
    }

    /**
     * The lock keeps the passcode settings (whether a passcode is set) as well as enforcing them.
     */
    public synchronized PasscodeLock getSettings() {
        // Returns the same object as getLock.
        return lock;
    }
}
