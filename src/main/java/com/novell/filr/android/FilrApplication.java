package com.novell.filr.android;

import android.app.Application;

import com.novell.common.mdmconfig.SignatureVerifier;
import com.novell.filr.android.passcode.PasscodeManager;

/**
 * Custom application class as a hook into the application lifecycle.
 */
public class FilrApplication extends Application {
    @Override
    public void onCreate() {
        // The config request and passcode setup run before any activity of the app starts.
        SignatureVerifier.requestConfig(this, getPackageName());
        PasscodeManager.getInstance().init(this);
        super.onCreate();
    }
}
