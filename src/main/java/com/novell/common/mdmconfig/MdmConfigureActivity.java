/*
 * Activity that first checks how the calling package is signed. If the caller is accepted, it
 * re-sends its own launch intent, with the same action and all extras, as a service intent
 * restricted to this app's package, and then finishes at once. onCreate calls isCallerAllowed,
 * which falls back to SignatureVerifier when the caller is not signed with the same key as this
 * app.
 */
package com.novell.common.mdmconfig;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Launches a {@link ConfigIntentService} with an
 * {@link android.content.Intent} of the same action passed to this activity and launches it in this
 * activity's own package.
 */
public class MdmConfigureActivity extends Activity {
    private static final String LOG_TAG = MdmConfigureActivity.class.getCanonicalName();

    private void startConfigService() {
        startService(createConfigIntent());
    }

    private boolean isSignatureValid(String packageName) {
        // A same-key signature match with this app passes directly; otherwise the fixed
        // trusted-sender check in SignatureVerifier decides.
        if (getPackageManager().checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
            return true;
        }

        return SignatureVerifier.isTrustedSender(this, packageName);
    }

    private Intent createConfigIntent() {
        final Intent configIntent = new Intent(getIntent().getAction());
        // Limiting the intent to this package means only this app's own service can receive the
        // forwarded config.
        configIntent.setPackage(getPackageName());

        if (getIntent().getExtras() != null) {
            configIntent.putExtras(getIntent().getExtras());
        }

        return configIntent;
    }

    private boolean isCallerAllowed() {
        // getCallingPackage is non-null only when this activity was started for a result, so
        // callers must launch it that way to be accepted.
        return isSignatureValid(getCallingPackage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isCallerAllowed()) {
            Log.e(LOG_TAG, "Calling app not allowed. Invalid signature.");
            finish();
            return;
        }

        /*
         * Start the config service only when created fresh, not when
         * restored from a saved state, then finish.
         */
        if (savedInstanceState == null) {
            startConfigService();
        }

        finish();
    }
}
