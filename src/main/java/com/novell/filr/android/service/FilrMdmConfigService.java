/*
 * Turns the managed configuration bundle into an AppConfig with attached AccessSettings and stores
 * it as the admin config in FilrAppState, while applyDefaultConfig clears that admin config
 * instead. Values arrive as strings and are parsed here, with null kept for settings the bundle
 * leaves out. After storing a new config, applyConfig calls FilrAppState.setConfig and sends a
 * local NEW_CONFIG_APPLIED broadcast so other components can react.
 */
package com.novell.filr.android.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.novell.common.mdmconfig.ConfigIntentService;
import com.novell.filr.android.AccessSettings;
import com.novell.filr.android.AppConfig;
import com.novell.filr.android.FilrAppState;

/**
 * Applies the app configuration delivered by an MDM configuration provider.
 */
public class FilrMdmConfigService extends ConfigIntentService {
    @Override protected boolean applyDefaultConfig() {
        // Null removes any earlier admin config; returning true reports success to
        // ConfigIntentService.
        FilrAppState.getInstance().setAdminConfig(null);
        return true;
    }

    @Override protected boolean applyConfig(Bundle appConfig) {
        // get the app config values from the bundle
        String filr_server_address = appConfig.getString("server"); //$NON-NLS-1$
        String filr_username;
        filr_username = appConfig.getString("username"); //$NON-NLS-1$
        // Falls back to the "user" key when "username" is missing or empty; if both are absent the
        // username stays null.
        if( TextUtils.isEmpty(filr_username))
            filr_username = appConfig.getString("user");
        String filr_password = appConfig.getString("password"); //$NON-NLS-1$
        String filr_configLocked = appConfig.getString("configLocked");
        String filr_allowCutCopy = appConfig.getString("allowCutCopy");
        String filr_allowOpenIn = appConfig.getString("allowOpenIn");
        String filr_allowOpenIn_lst = appConfig.getString("openInWhiteList");
		String filr_allowScreenCapture = appConfig.getString("allowScreenCapture");

        // An absent key keeps the config locked. Only "false" or "0", ignoring case, unlock it:
        // "FALSE" gives false, while "no" or "1" give true.
        boolean configLocked = true;
        if( filr_configLocked != null) {
            configLocked = !filr_configLocked.equalsIgnoreCase("false") && !filr_configLocked.equalsIgnoreCase("0");
        }
        // Null means the bundle had no value and the setting stays undecided; any present value
        // other than "0", such as "1" or "yes", allows copying.
        Boolean allowCopy = null;
        if( filr_allowCutCopy != null)
            allowCopy = !filr_allowCutCopy.equals("0");

        Boolean allowScreenCapture = null;
		if( filr_allowScreenCapture != null)
			allowScreenCapture = !filr_allowScreenCapture.equals("0");

        //"lst01,dst02,etc"
        AccessSettings.AccessMode openMode = null;
        String[] whiteList = null;
        if( filr_allowOpenIn != null) {
            // "0", "1" and "2" map to Off, All and WhiteList; any other value, such as "3", leaves
            // openMode and whiteList null, the same as an absent key.
            if( filr_allowOpenIn.equals("0"))
                openMode = AccessSettings.AccessMode.Off;
            else if( filr_allowOpenIn.equals("1"))
                openMode = AccessSettings.AccessMode.All;
            else if( filr_allowOpenIn.equals("2")) {
                openMode = AccessSettings.AccessMode.WhiteList;
                // For "a,b" the list becomes ["a","b"]; a missing list gives an empty array, so
                // WhiteList mode always carries a non-null list.
                if(filr_allowOpenIn_lst != null) // white list can be empty
                    whiteList = filr_allowOpenIn_lst.split(",");
                else
                    whiteList = new String[0];
            }
        }

        AccessSettings as = new AccessSettings();
        as.setAllowCopy(allowCopy);
        as.setAllowEmail(allowScreenCapture);
        as.setMode(openMode);
        as.setWhiteList(whiteList);
        // No bundle key feeds the download or view permissions, so both are null.
        as.setAllowDownload(null);
        as.setAllowView(null);

        AppConfig adminCfg = new AppConfig();
        adminCfg.setServer(filr_server_address);
        adminCfg.setUsername(filr_username);
        adminCfg.setPassword(filr_password);
        adminCfg.setConfigLocked(configLocked);
        adminCfg.setAppConfig(as);

        // read these new values and update the FilrAppState class
        FilrAppState.getInstance().setAdminConfig(adminCfg);

        // Broadcast to other interested components that we got a config update
        // so that they can act accordingly
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // setConfig and the broadcast happen only together here, while the admin config above is
        // stored either way.
        if( localBroadcastManager != null ) {
            FilrAppState.getInstance().setConfig(this, null);
            Intent result = new Intent("com.novell.filr.android.NEW_CONFIG_APPLIED");
            localBroadcastManager.sendBroadcast(result);
        }

        return true;
    }
    
}
