package com.novell.filr.android.passcode;

import android.app.Application;

/**
 * The abstract base implementation of a PasscodeLock implementation based on
 * the Android ActivityLifecycleCallbacks.
 */
public abstract class PasscodeLock implements Application.ActivityLifecycleCallbacks {
    /**
     * The number of seconds after the last passcode entry that the user can
     * resume the app without having to reenter a passcode.
     */
    protected int lockTimeoutSeconds = 2;

    /**
     * A list of activities that the default Lock implementation does not
     * monitor when invoked.
     */
    protected String[] exemptActivityNames = new String[0];

    /**
     * Subclasses read lockTimeoutSeconds and exemptActivityNames. ApplicationPasscodeLock compares
     * exempt names with Class.getName(), so entries must be fully qualified class names, and it
     * treats a null array as no exemptions.
     */
    public PasscodeLock() {

    }

    /**
     * Used to force the passcode lock implementation to begin monitoring and
     * verifying activity launches based on the lock implementation and
     * configuration.
     */
    public abstract void startLockMonitoring();

    /**
     * Used to allow the user to attempt to enter a passcode. If the passcode
     * matches the expected passcode, this method will return true. If not, it
     * will return false.
     * 
     * @param passcode
     *            The passcode to compare against the expected passcode.
     * @return Whether or not the passcode matched.
     */
    public abstract boolean checkPasscode(String passcode);

    /**
     * Used to force the lock to lose the information about the last time the
     * user successfully authenticated a passcode.
     */
    public abstract void clearUnlockTime();

    /**
     * Used to set the passcode to be required to unlock the application.
     * 
     * @param passcode
     *            The passcode to set as the new passcode.
     * @return Whether or not the passcode has successfully been set.
     */
    public abstract boolean setPasscode(String passcode);

    /**
     * Whether or not a passcode has been set for this application.
     * 
     * @return Whether or not a passcode has been set for this application.
     */
    public abstract boolean isPasscodeEnabled();
}
