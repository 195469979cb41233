/*
 * Base for a background service that receives configuration intents on its worker thread and
 * checks them. It applies the carried bundle, or a default through subclass hooks, and then starts
 * a completion or error intent supplied by the sender. onHandleIntent first calls
 * isConfigIntentAllowed, which calls isCallerTrusted only for one specific action. Only after that
 * check passes are the extras read and one of the two abstract apply methods run. Subclasses
 * supply applyConfig and applyDefaultConfig, and their constructors must call one of these
 * constructors so the worker thread gets a name.
 */
package com.novell.common.mdmconfig;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public abstract class ConfigIntentService extends IntentService {
    private static final String LOG_TAG = ConfigIntentService.class.getCanonicalName();

    /**
     * The no-argument form names the worker thread after this base class, so every subclass that
     * uses it shares that thread name.
     */
    public ConfigIntentService() {
        this(ConfigIntentService.class.getCanonicalName());
    }

    /**
     * Creates a IntentService.  Invoked by your subclass's constructor.
     *
     * @param callerName Used to name the worker thread, important only for debugging.
     */
    public ConfigIntentService(String callerName) {
        super(callerName);
    }

    /**
     * Returns true when the action is empty or is any action other than the one handled config
     * action, so such intents go straight to the apply step; only that action is sent on to the
     * caller check.
     */
    private boolean isConfigIntentAllowed(Intent configIntent) {
        final String intentAction = configIntent.getAction();

        return TextUtils.isEmpty(intentAction)
                || !intentAction.equals("com.mobileiron.HANDLE_CONFIG")
                || isCallerTrusted();
    }

    /**
     * Trusted when the wrapped system property reads true, or when the package that defines the
     * config permission is this app's own package. Because of short-circuiting, the permission
     * lookup only runs when the property is not true. A null PackageManager or an unknown
     * permission (NameNotFoundException) yields false.
     */
    private boolean isCallerTrusted() {
        try {
            final PackageManager packageManager = this.getPackageManager();
            if (!Boolean.parseBoolean(System.getProperty("com.mobileiron.wrapped", "false"))
                    && (packageManager == null
                    || !this.getPackageName().equals(
                    packageManager.getPermissionInfo("com.mobileiron.CONFIG_PERMISSION", 0).packageName))) {
                Log.e(LOG_TAG, "Unknown app attempting to send config info. Ignoring the intent.");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Unknown app attempting to send config info. Ignoring the intent.", e);
            return false;
        }

        return true;
    }

    /**
     * Apply default config, used when the intent carries no config bundle
     *
     * @return true if the config was applied successfully
     */
    protected abstract boolean applyDefaultConfig();

    /**
     * Apply the given config
     *
     * @param config the config bundle sent with the intent
     * @return true if the config was applied successfully
     */
    protected abstract boolean applyConfig(Bundle config);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isConfigIntentAllowed(intent)) {
            return;
        }

        final Bundle config = intent.getBundleExtra("config");
        final Intent configAppliedIntent = (Intent) intent.getParcelableExtra("configAppliedIntent");
        final Intent errorIntent = (Intent) intent.getParcelableExtra("configErrorIntent");

        boolean configApplied;

        // A missing config bundle selects the default path, so a sender can trigger the default
        // setup just by omitting that extra.
        if (config != null) {
            configApplied = applyConfig(config);
        } else {
            configApplied = applyDefaultConfig();
        }

        // Send the appropriate completion intent
        if (configApplied) {
            if (configAppliedIntent != null) {
                // Both reply intents are started as services, so senders must pass service
                // intents; if the matching one is absent, no reply is sent at all.
                startService(configAppliedIntent);
            }
        } else {
            if (errorIntent != null) {
                // The error extra always carries this one fixed message, whichever apply path
                // failed.
                errorIntent.putExtra("errorString", "Failed to apply config. Missing required parameters.");
                startService(errorIntent);
            }
        }
    }
}
