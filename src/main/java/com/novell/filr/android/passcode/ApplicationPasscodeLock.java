package com.novell.filr.android.passcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.novell.filr.android.prefs.FilrPreferences;

import java.util.Arrays;
import java.util.Date;

/**
 * Implementation of a PasscodeLock that allows locking using a 4-digit passcode.
 * 
 */
public class ApplicationPasscodeLock extends PasscodeLock {
    /**
     * Time of the last pause of a monitored activity or of the last correct passcode. Null means
     * the next monitored resume must prompt.
     */
    private Date lastActiveTime;

    private Application application;

    /**
     * Creates a new ApplicationPasscodeLock object.
     * 
     * @param application The application object to implement this lock against.
     */
    public ApplicationPasscodeLock(Application application) {
        // The application is where this lock's lifecycle callbacks are registered, and it backs
        // the stored passcode.
        this.application = application;
    }

    /**
     * Determine whether or not a passcode needs to be required when the user
     * resumes the application.
     * 
     * @param onStartup Whether to require the passcode regardless of the elapsed time.
     * @return Whether or not a passcode needs to be prompted for now.
     */
    private boolean shouldRequirePasscode(boolean onStartup) {
        boolean requirePasscode = false;

        if (isPasscodeEnabled()) {
            if (lastActiveTime == null) {
                requirePasscode = true;
            } else {
                // Make sure the time elapsed is greater than the specified
                // configured timeout
                int timeoutSecondsConfigured = lockTimeoutSeconds;
                // The configured timeout applies to this one check only; lockTimeoutSeconds is 2
                // for every later check.
                int timeoutSecondsRequired = 2;

                // Reset the timeout to 2 seconds.
                lockTimeoutSeconds = timeoutSecondsRequired;

                // Integer division truncates. A resume 1.9 s after the pause gives 1 and does not
                // prompt; at 2.0 s it gives 2 and does.
                long elapsed = new Date().getTime() - lastActiveTime.getTime();
                int elapsedSeconds = Math.abs((int) elapsed / 1000);

                if ((elapsedSeconds >= timeoutSecondsConfigured) || onStartup) {
                    // Clearing the time keeps every resume prompting until checkPasscode succeeds.
                    lastActiveTime = null;
                    requirePasscode = true;
                }
            }
        }

        return requirePasscode;
    }

    /**
     * Begin monitoring activities on the API Level 14 and above lock
     * interface.
     */
    @Override
    @SuppressLint("NewApi")
    public void startLockMonitoring() {
        // ActivityLifecycleCallbacks exist from API 14. Below that, no monitoring happens.
        if (Build.VERSION.SDK_INT >= 14) {
            if (isPasscodeEnabled()) {
                // Unregistering first keeps repeated calls from registering this lock twice.
                application.unregisterActivityLifecycleCallbacks(this);
                application.registerActivityLifecycleCallbacks(this);
            }
        }
    }

    /**
     * Checks the passcode that was provided against the passcode stored in FilrPreferences, if one is set.
     */
    @Override
    public boolean checkPasscode(String passcode) {
        boolean success = false;

        String expectedPasscode = "";
        if (FilrPreferences.hasPasscode(application)) {
            expectedPasscode = FilrPreferences.getPasscode(application);
        }

        // Success stamps lastActiveTime, so resumes within the timeout pass without a prompt.
        if (passcode.equalsIgnoreCase(expectedPasscode)) {
            lastActiveTime = new Date();
            success = true;
        }

        return success;
    }

    /**
     * Resets the idle timeout timer forcing the app to re-prompt for a passcode the next time it is resumed.
     */
    @Override
    public void clearUnlockTime() {
        lastActiveTime = null;
    }

    /**
     * Sets the passcode required to unlock the app to the value provided, or clears it if null.
     */
    @Override
    public boolean setPasscode(String passcode) {
        // Always reports success.
        boolean success = true;

        // The passcode must be stored before startLockMonitoring runs, since that method registers
        // only when isPasscodeEnabled is true.
        if (passcode == null) {
            FilrPreferences.clearPasscode(application);
            stopLockMonitoring();
        } else {
            FilrPreferences.setPasscode(application, passcode);
            startLockMonitoring();
        }

        return success;
    }

    /**
     * Whether or not a passcode has been set for this application.
     * 
     * @return Whether or not a passcode has been set for this application.
     */
    @Override
    public boolean isPasscodeEnabled() {
        return FilrPreferences.hasPasscode(application);
    }

    /**
     * Stops the monitoring of this passcode lock against the application.
     */
    @SuppressLint("NewApi")
    public void stopLockMonitoring() {
        if (Build.VERSION.SDK_INT >= 14) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Called when an activity is created via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Called when an activity is destroyed via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Called when an activity is paused via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // The unlock screen's own pause does not refresh the timer, or leaving it unanswered would
        // restart the timeout.
        if (activity.getClass() != FilrPasscodeUnlockActivity.class) {
            if (exemptActivityNames == null
                    || !Arrays.asList(exemptActivityNames).contains(
                            activity.getClass().getName())) {
                // Each pause stamps the time, so moving between monitored activities resumes the
                // next one within the timeout without a prompt.
                lastActiveTime = new Date();
            }
        }
    }

    /**
     * Called when an activity is resumed via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // The unlock screen itself never triggers another prompt.
        if (activity.getClass() != FilrPasscodeUnlockActivity.class) {
            if (exemptActivityNames == null
                    || !Arrays.asList(exemptActivityNames).contains(
                            activity.getClass().getName())) {
                if (shouldRequirePasscode(false)) {
                    Intent intent = new Intent(
                            activity.getApplicationContext(),
                            FilrPasscodeUnlockActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplication().startActivity(intent);
                }

            }
        }
    }

    /**
     * Called when an activity saves its instance state via the API Level 14+
     * passcode lock interface.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Called when an activity is started via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Called when an activity is stopped via the API Level 14+ passcode lock
     * interface.
     */
    @Override
    public void onActivityStopped(Activity activity) {
    }
}
