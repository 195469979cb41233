/*
 * Settings screen and a shared store of static helpers over the app's default SharedPreferences.
 * Credentials, passcode, device identity, cache and download limits, file-picker flags and
 * auto-upload choices are all read and written under fixed string keys. Those keys, plus the
 * static autoUploadPreference field, are the state these helpers share. Password and passcode are
 * encrypted with a key that getEncryptionKey creates on first use, so it must be reachable before
 * either secret is written or read. The activity builds one flat screen below Honeycomb and a
 * header list from R.xml.preference_headers on later versions. The setup* methods attach listeners
 * that start or stop the auto-upload and sync services.
 */
package com.novell.filr.android.prefs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.FilrHomePagerActivity;
import com.novell.filr.android.FilrMainActivity;
import com.novell.filr.android.R;
import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FileManager;
import com.novell.filr.android.service.FilrAutoUploadService;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.ReleaseInfo;
import com.novell.filr.android.service.SiteInfo;
import com.novell.filr.android.service.SyncService;
import com.novell.filr.android.util.AesUtil;
import com.novell.filr.android.util.BrandingUtil;
import com.novell.filr.android.util.DateHelper;
import com.novell.filr.android.util.FilrUtils;
import com.novell.filr.android.util.PathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Besides acting as the settings screen, the class serves as a static facade over the same
 * preference keys for the rest of the app. Every static accessor fetches the default
 * SharedPreferences afresh, so values written in one place are seen by the next read elsewhere.
 */
public class FilrPreferences extends SherlockPreferenceActivity {
    
    private static final String TAG = "FilrPreferences";
    
    /**
     * Holds the upload-folder preference handed to setupAutoUploadPreferences so onPostResume can
     * refresh its summary after the user returns from picking a folder. It is static, so it
     * survives across activity instances and stays null until that setup has run once.
     */
    static Preference autoUploadPreference;
    
    /**
     * Wires the account section: sign-out always gets its click handler, while the summaries and
     * the enabled state depend on whether FilrAppState holds a site config.
     */
    public static void initAccountPreferences(final Activity activity, Preference userName, Preference serverUrl, Preference signOut) {
        
        SiteInfo config = FilrAppState.getInstance().getConfig();
        
        // Sign-out is handed off to FilrHomePagerActivity through a custom action. CLEAR_TOP
        // removes activities above an existing instance, so the settings screen does not stay on
        // the back stack.
        signOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                Intent intent = new Intent(activity, FilrHomePagerActivity.class);
                intent.setAction("com.novell.filr.android.SIGNOUT");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                return true;
            }
        });
        
        // A null config means no active session, so both summaries show the not-signed-in text and
        // sign-out is disabled rather than left able to fire.
        if (config != null) {
            
            userName.setSummary(config.getSiteName());
            serverUrl.setSummary(config.getHomeUrl());
            
        } else {
            
            userName.setSummary(activity.getResources().getString(R.string.not_signed_in));
            serverUrl.setSummary(activity.getResources().getString(R.string.not_signed_in));
            signOut.setEnabled(false);
            
        }
    }
    
    /**
     * Launches FilrMainActivity with the "getpermissions" extra when either external-storage write
     * or camera permission is missing. If both are already granted it does nothing.
     */
    public static void requestStoragePermissions(final Activity activity, SwitchPreference autoUpload, CheckBoxPreference wifiOnly, Preference uploadFolder) {
        
        if (activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(activity, FilrMainActivity.class);
            intent.putExtra("getpermissions", true);
            activity.startActivity(intent);
        }
    }
    
    /**
     * Sets the initial enabled state from the auto-upload switch and attaches listeners to the
     * switch, the Wi-Fi-only box and the folder picker. It also fills the folder summary from the
     * entry id stored under "AutoUploadDirectory".
     */
    public static void setupAutoUploadPreferences(final Activity activity, final SwitchPreference autoUpload, 
                                                  final CheckBoxPreference wifiOnly, SwitchPreference deleteAfterUpload, 
                                                  final Preference uploadFolder) {
        
        // Remembered so onPostResume can update this summary once the folder picker closes.
        autoUploadPreference = uploadFolder;
        
        FilrAppState appState = FilrAppState.getInstance();
        SiteInfo config = appState.getConfig();
        
        // Wi-Fi-only and folder choice only make sense while auto-upload is on, so they follow the
        // switch. On N and later, an already-enabled switch also starts the upload service each
        // time this setup runs.
        if (autoUpload.isChecked()) {
            wifiOnly.setEnabled(true);
            uploadFolder.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(activity, FilrAutoUploadService.class);
                activity.startService(intent);
            }
        } else {
            wifiOnly.setEnabled(false);
            uploadFolder.setEnabled(false);
        }
        
        // Opens FilrMainActivity in folder-picking mode through the "AutoUpload" extra. The chosen
        // entry id ends up under "AutoUploadDirectory", which onPostResume reads.
        uploadFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, FilrMainActivity.class);
                intent.putExtra("AutoUpload", true);
                activity.startActivity(intent);
                return false;
            }
        });
        
        // The listener runs before the new value is stored, so isChecked still reports the old
        // state. Unchecked here therefore means the user is turning auto-upload on.
        autoUpload.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
           public boolean onPreferenceChange(Preference preference, Object newValue) {
               // Turning on shows an explanation dialog, and services start only after OK.
               // Returning true below still accepts the switch change right away, before the
               // dialog is answered.
               if (!autoUpload.isChecked()) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                   builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                       @TargetApi(Build.VERSION_CODES.N)
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                       // Prompts for a folder if none is stored or the stored one is no longer in
                       // the database. Its boolean result is not used here, so the dependent
                       // options are enabled either way.
                       checkAutoUploadDirectory(activity, autoUpload, wifiOnly, uploadFolder);
                       wifiOnly.setEnabled(true);
                       uploadFolder.setEnabled(true);
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                           Intent intent = new Intent(activity, FilrAutoUploadService.class);
                           activity.startService(intent);
                       }
                       }

                   });
                   // Not cancelable, so the user must press OK, which also runs the folder check
                   // and the service start.
                   builder.setCancelable(false);
                   builder.setTitle(R.string.auto_upload_settings_title);
                   builder.setMessage(R.string.auto_upload_feature_summary);
                   AlertDialog alert = builder.create();
                   alert.show();
               } else {
                   // When turning off on N and later, cancelScheduledJob runs before the service is
                   // stopped.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                       FilrAutoUploadService.cancelScheduledJob(activity);
                       Intent intent = new Intent(activity, FilrAutoUploadService.class);
                       activity.stopService(intent);
                   }
                   wifiOnly.setEnabled(false);
                   uploadFolder.setEnabled(false);
               }
              // Accepting the change in both branches lets the framework persist the new switch
              // value.
              return true;
           }
        });
        
        // On N and later, toggling Wi-Fi-only stops the upload service and starts it again.
        // Returning false reports the click as unhandled, so the checkbox still toggles normally.
        wifiOnly.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent stopIntent = new Intent(activity, FilrAutoUploadService.class);
                    activity.stopService(stopIntent);
                    Intent intent = new Intent(activity, FilrAutoUploadService.class);
                    activity.startService(intent);
                }
                return false;
            }          
        });
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // -1 is the "no folder chosen" marker, also used by checkAutoUploadDirectory. Here it is
        // passed to the lookup without that check, and only a non-null result changes the summary.
        long autoUploadEntryId = preferences.getLong("AutoUploadDirectory", -1);
        FilrItem autoUploadEntry = FilrDatabaseHelper.findEntryByVibeId(activity, autoUploadEntryId);
        if (autoUploadEntry != null) {
            // The summary is the entry's parent path with its name appended.
            uploadFolder.setSummary(PathUtils.getEntryPath(activity, autoUploadEntry) + autoUploadEntry.getName());
        }
        
        
    }
    
    
    
    
    /**
     * Stored as an int under "notify_share_setting". getNotifyShareSetting falls back to 3 when
     * nothing is stored.
     */
    public static void setNotifyShareSetting(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("notify_share_setting", value)
                .commit();
    }
    
    /**
     * A failing commit is logged and swallowed, so callers are never told the id was not saved.
     */
    public static void setAccountId(Context context, long accountId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .putLong("account_id", accountId)
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "failed to commit change", e);
        }
    }
    
    /**
     * Shows the installed package's versionName. If the package manager cannot find this package,
     * the summary stays as it was and the error is logged.
     */
    public static void setAppVersionSummary(Context context, Preference versionPref) {
        
        try {
        
        PackageInfo packageInfo = context
                .getPackageManager().getPackageInfo(context.getPackageName(),
                        0);
        
        String versionName = packageInfo.versionName;

        versionPref.setSummary(versionName);
        
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application version details", e);
        }
    }
    
    /**
     * Fills the cache and download summaries and attaches listeners that trim the cache on a new
     * limit, refuse download limits below current usage and clear the cache. An IOException at any
     * step logs and stops, leaving the remaining preferences unconfigured.
     */
    public static void setupStoragePreferences(final Context context, final Preference currentCache, final ListPreference maxCache, Preference clearCache, Preference currentDownloads, final ListPreference maxDownloads) {
        
        try {

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final FileManager fileManager = FileManager.getInstance(context);
        
            // Cache Size
            currentCache.setSummary(FilrUtils.formatFileSize(context, fileManager.getCacheSize()));
        
            // Limits are stored as strings because ListPreference saves string values. The
            // defaults of "100" and "500" MB match getMaxCacheSize and getMaxDownloadSize. A
            // non-numeric stored value throws NumberFormatException, which the IOException catch
            // does not handle.
            int cacheSize = Integer.valueOf(preferences.getString("max_cache_size", "100"));
            int downloadsSize = Integer.valueOf(preferences.getString("max_download_size", "500"));
        
            maxCache.setSummary(context.getString(R.string.size_in_megabytes, cacheSize));
        
            maxCache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
                    // The new limit is applied at once by trimming to it, so lowering from 100 to
                    // 50 evicts cached files until the cache fits 50 MB.
                    int cacheSize = Integer.valueOf((String)newValue);
                    
                    maxCache.setSummary(context.getString(R.string.size_in_megabytes, cacheSize));

                    // trim the cache
                    fileManager.trimCache(cacheSize);

                    return true;
                }
            });
        
            // Max Downloads
            maxDownloads.setSummary(context.getString(R.string.size_in_megabytes, downloadsSize));
        
            maxDownloads.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                    // Rejects any limit at or below what downloads already use. For example,
                    // choosing "200" gives 200 * 1024 * 1024 = 209715200 bytes; with 250 MB
                    // downloaded, the change is refused and a dialog explains why.
                    int downloadsSize = Integer.valueOf((String)newValue);
                    long currentSize = FilrDatabaseHelper.getDownloadsSize(context);

                    boolean allow_change = true;
                    // Long.valueOf makes the multiplication 64-bit, so large choices such as 4096
                    // MB (4294967296 bytes) do not overflow as int arithmetic would.
                    long maxBytes = Long.valueOf((String) newValue) * 1024 * 1024;
                
                    if (currentSize >= maxBytes)
                    {
                        allow_change = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setTitle(R.string.notification_title);
                        builder.setMessage(R.string.download_limit_downgrade_error);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else{
                    
                    maxDownloads.setSummary(context.getString(R.string.size_in_megabytes, downloadsSize));
                }   

                    // Returning false keeps the old value stored and displayed, so the summary
                    // changes only on an accepted limit.
                    return allow_change;
                }
            });
        
            // After clearing, the size is read back from FileManager rather than assumed to be
            // zero. If clearing throws IOException, the old summary stays.
            clearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        fileManager.clearCache();

                        // refresh the cache size
                        currentCache.setSummary(FilrUtils.formatFileSize(context, fileManager.getCacheSize()));

                    } catch (IOException e) {
                        Log.e(TAG, "Failed to clear the cache.");
                    }

                    return true;
                }
            });
        
            // Current Downloads
            long downloadsTotal = FilrDatabaseHelper.getDownloadsSize(context);
            // The downloads total comes from the database through FilrDatabaseHelper, not from
            // FileManager as the cache size does.
            currentDownloads.setSummary(FilrUtils.formatFileSize(context, downloadsTotal));
        
        } catch (IOException e) {
            Log.e(TAG, "setup storage prefs failed", e);
        }
        
    }
    
    public static void setFilePickerMultiSelect(Context context, Boolean filePickerMultiSelect) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putBoolean("filepickermultiselect", filePickerMultiSelect)
                         .commit();
    }
    
    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .putString("device_id", deviceId)
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "failed to commit change", e);
        }
    }
    
    /**
     * Looks up the local account row whose username and url both match and stores its _id as
     * account_id, or -1 when there is no row or the cursor is null. All four values go in one
     * commit, so a failure leaves none of them written.
     */
    public static void saveCredentials(Context context, String userId, String password, String serverUrl) {  
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        Long accountId = -1L;
      
        Cursor cursor = context.getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, new String[]{"_id"}, 
                                                           "username = ? AND url = ?", 
                                                           new String[]{userId, serverUrl}, null);
        // Only the first matching row is used.
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                accountId = cursor.getLong(0);
            }
            
            cursor.close();
        }

        try {
            // An empty or null password is stored as plain "", so no key is needed for it. Any
            // other password is encrypted with getEncryptionKey, which may create and save a key
            // as a side effect.
            prefs.edit()
                .putString("username", userId)
                .putString("password", (TextUtils.isEmpty(password)) ? "" : AesUtil.encrypt(getEncryptionKey(context), password))
                .putString("server_url", serverUrl)
                .putLong("account_id", accountId)
                .commit();
            
        } catch (Exception e) {
            Log.e(TAG, "failed to save credentials", e);
        }
    }
    
    public static void setSignedOut(Context context, boolean signedOut) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putBoolean("signed_out", signedOut)
                         .commit();
    }
    
    /**
     * Shows the server appliance version from the config's branding, or an empty summary when
     * there is no config or no branding.
     */
    public static void setUserSummary(Preference preference)
    {
        String mobileVersion = "";
    	SiteInfo config = FilrAppState.getInstance().getConfig();
        if (config != null) {
        	ReleaseInfo branding = config.getBranding();
        	if(branding != null)
        		mobileVersion = branding.getApplianceVersion();
        }
        
        preference.setSummary(mobileVersion);
    }
    
    /**
     * Turns the switch off and disables its dependents without going through the change listener,
     * so no services are stopped and no dialog appears.
     */
    public static void disableAutoUpload(SwitchPreference autoUpload, CheckBoxPreference wifiOnly, Preference uploadFolder) {
        autoUpload.setChecked(false);
        wifiOnly.setEnabled(false);
        uploadFolder.setEnabled(false);
    }
    
    /**
     * Overwrites the password with "" rather than removing the key. getPassword still decrypts
     * whatever is stored.
     */
    public static void clearPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .putString("password", "")
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "failed to clear credentials", e);
        }
    }
    
    public static void setVersion(Context context, int version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("version", version)
                .commit();
    }
    
    /**
     * The summary is the branding build date, formatted by DateHelper with the two flags true and
     * false, then a dot and the build number. Without config or branding it is empty.
     */
    public static void setServerBuildSummary(Context context, Preference buildPref)
    {
        String formattedDate = "";
        SiteInfo config = FilrAppState.getInstance().getConfig();
        if (config != null) {
            ReleaseInfo branding = config.getBranding();
            if(branding != null) {
                Date buildDate = branding.getBuildDate();
                formattedDate = DateHelper.formatDisplayDateTime(context, buildDate, true, false) + "." + branding.getBuildNumber();
            }
        }
        
        buildPref.setSummary(formattedDate);
    }
    
    public static void setDeviceUrl(Context context, String deviceUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
        prefs.edit()
            .putString("device_url", deviceUrl)
            .commit();
        } catch (Exception e) {
            Log.e(TAG, "failed to commit change", e);
        }
    }
    
    public static void setFilePickerEnabled(Context context, boolean enabled) {       
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                         .putBoolean("filepicker", enabled)
                         .commit();
    }
    
    /**
     * Returns true when "AutoUploadDirectory" holds an id that still matches a database entry.
     * Otherwise it shows a dialog whose OK opens the folder picker, and returns false without
     * waiting for the user.
     */
    public static boolean checkAutoUploadDirectory(final Activity activity, final SwitchPreference autoUpload, final CheckBoxPreference wifiOnly, Preference uploadFolder){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        long autoUploadEntryId = preferences.getLong("AutoUploadDirectory", -1);
        boolean hasUploadFolder = true;
        FilrItem autoUploadEntry = null;
        // The database lookup is skipped for the -1 marker.
        if(autoUploadEntryId != -1){
           autoUploadEntry = FilrDatabaseHelper.findEntryByVibeId(activity, autoUploadEntryId);
        }
        // A stored id whose entry has since gone from the database is treated like no folder at
        // all.
        if(autoUploadEntry == null || autoUploadEntryId == -1){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(activity.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {   
                         Intent intent = new Intent(activity, FilrMainActivity.class);
                         intent.putExtra("AutoUpload", true);
                         activity.startActivity(intent);
                         }
                    });          
            builder.setCancelable(true);
            builder.setTitle(R.string.select_upload_folder_title);
            builder.setMessage(R.string.select_upload_folder_summary);
            AlertDialog alert = builder.create();
            alert.show();
            hasUploadFolder = false;
        }
        return hasUploadFolder;
    }
    
    /**
     * Decrypts the stored password with the app key. If decryption throws, the stored value is
     * removed so later calls do not fail the same way, and "" is returned.
     */
    public static String getPassword(Context context) {
        
        String password = "";
    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptionKey = getEncryptionKey(context);
        // A null key, which happens only when key generation failed, returns "" without reading
        // the stored value.
        if (encryptionKey != null) {
            try {
                password = AesUtil.decrypt(encryptionKey, prefs.getString("password", ""));
            } catch (Exception e) {
                Log.e(TAG, "failed to retrieve credentials", e);
                prefs.edit().remove("password").commit();
            }
        }
        
        return password;
    }
    
    /**
     * Sync Now starts SyncService with force_sync set. The parameter is any Context, not
     * necessarily an activity.
     */
    public static void setupSyncNowButton(final Context activity, Preference syncNow) {
        
        syncNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(activity, SyncService.class);
                intent.putExtra("force_sync", true);
                activity.startService(intent);
                return true;
            }
            
        });
        
    }
    
    /**
     * Uses the same scheme as the password in saveCredentials: empty becomes plain "", anything
     * else is encrypted with the app key.
     */
    public static void setPasscode(Context context, String passcode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .putString("passcode", (TextUtils.isEmpty(passcode)) ? "" : AesUtil.encrypt(getEncryptionKey(context), passcode))
                .commit();
            
        } catch (Exception e) {
            Log.e(TAG, "failed to save passcode", e);
        }
    }
    
    /**
     * Disallowing saved passwords also blanks the stored password in the same commit, so the flag
     * and the cleared secret are written together.
     */
    public static void setSavePasswordAllowed(Context context, boolean savePasswordAllowed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("save_password_allowed", savePasswordAllowed);
        
        if (!savePasswordAllowed)
            editor.putString("password", "");
        
        editor.commit();
    }
    
    public static String getServerUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("server_url", "");
    }
    
    /**
     * The save-password option is enabled only while isSavePasswordAllowed holds, and that check
     * is made once, when this runs. Unchecking it clears the stored password immediately.
     */
    public static void setupSavePasswordPreference(final Context context, Preference preference) {
        preference.setEnabled(isSavePasswordAllowed(context));
        
        preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                boolean savePassword = true;
                
                // A missing or non-Boolean value counts as true, so only an explicit false clears
                // the password.
                if (newValue != null && newValue instanceof Boolean)
                    savePassword = (Boolean)newValue;

                if (savePassword == false) {
                    clearPassword(context);
                }
                
                return true;
            }
        });
    }
    
    public static void setSavePassword(Context context, boolean savePassword) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean("save_password", savePassword)
                        .commit();
    }
    
    /**
     * -1 means no account id has been stored, matching the fallback used by saveCredentials.
     */
    public static long getAccountId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("account_id", -1);
    }

    public static void setForcePinActive(Context context, boolean active) {
        PreferenceManager.getDefaultSharedPreferences(context)
                         .edit()
                         .putBoolean("force_pin_active", active)
                         .commit();
    }
    
    public static void setPasscodeLockedOut(Context context, boolean locked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .putBoolean("passcode_locked_out", locked)
                .commit();
            
        } catch (Exception e) {
            Log.e(TAG, "failed to save passcode", e);
        }
    }
    
    public static String getUsername(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("username", "");
    }
    
    /**
     * Defaults to true, so a fresh install counts as signed out until setSignedOut(false) is
     * called.
     */
    public static boolean isSignedOut(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("signed_out", true);
    }
    
    public static int getStoredVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("version", 0);
    }
    
    /**
     * Parses the stored string, so a non-numeric value throws NumberFormatException to the caller.
     * The default is 100 MB.
     */
    public static int getMaxCacheSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sizeString = preferences.getString("max_cache_size", "100");
        int sizeInMB = Integer.parseInt(sizeString);
        return sizeInMB;
    }
    
    public static int getMaxDownloadSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sizeString = preferences.getString("max_download_size", "500");
        int sizeInMB = Integer.parseInt(sizeString);
        return sizeInMB;
    }
    
    public static void setFirstLaunchDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean("first_launch", false)
        .commit();
    }

    public static boolean isFilePickerEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("filepicker", false);
    }

    public static boolean isFilePickerMultiSelect(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("filepickermultiselect", false);
    }

    /**
     * Returns the key stored under "token", creating it on first use. An existing "seed" is
     * converted into a key and replaced by "token"; with no seed, a random key is generated and
     * saved. Either way, later calls simply read "token".
     */
    public static String getEncryptionKey(Context context) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null is the "no key yet" signal, so every branch below is tied to this default.
        String encryptionKey = prefs.getString("token", null);
        
        if (encryptionKey == null) {
            // No key stored yet: either an older seed is present or this is a new login.
            String seed = prefs.getString("seed", null);
            
            // If the seed cannot be converted, it is dropped and the method returns null. A later
            // call then finds neither token nor seed and generates a fresh random key.
            if (seed != null) {
                try {
                    // Derive the key from the stored seed.
                    encryptionKey = AesUtil.deriveKeyFromSeed(seed);
                    
                    // Replace the seed with a token.
                    prefs.edit().remove("seed").putString("token", encryptionKey).commit();
                    
                } catch (Exception e) {
                    // The key cannot be derived from the seed, so drop the seed.
                    prefs.edit().remove("seed").commit();
                }
                
            } else {
                // This is a new login. Generate a random key.
                try {
                    encryptionKey = AesUtil.generateRandomKey();
                    
                    // Save the key.
                    prefs.edit().putString("token", encryptionKey).commit();
                    
                } catch (Exception e) {
                    Log.e(TAG, "Failed to generate key", e);
                }
                
            }
        }
        
        // Null only when key creation failed. getPassword and getPasscode check for this, while
        // setPasscode and saveCredentials pass it straight to AesUtil.encrypt.
        return encryptionKey;
    }
    
    public static boolean isSyncOnlyOnWifi(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("sync_only_on_wifi", true);
    }
    
    public static boolean isDeletePhotosAfterUpload(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("delete_photos_after_upload", false);
    }

    public static boolean isSavePasswordAllowed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("save_password_allowed", true);
    }
    
    public static boolean isSavePassword(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("save_password", false);
    }

    public static boolean isForcePinActive(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("force_pin_active", false);
    }
    
    public static int getNotifyShareSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("notify_share_setting", 3);
    }
    
    public static int getEmailNotifyShareSetting(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("email_notify_share_setting", 0);
    }
    
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("device_id", null);
    }
    
    public static String getDeviceUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("device_url", null);
    }
    
    
    /**
     * Wipes every stored setting, including credentials, the encryption token, passcode and flags,
     * but keeps the device url and id. Those are read before the clear and written back after it.
     */
    public static void resetDeviceSettings(Context context) {
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceUrl = preferences.getString("device_url", "");
        String deviceId = preferences.getString("device_id", "");
        // After the clear, the "token" key is gone, so the next getEncryptionKey generates a new
        // random key.
        preferences.edit().clear().commit();
        
        // Restore the device url and id.
        setDeviceUrl(context, deviceUrl);
        // Values that were absent are restored as "" rather than left absent, so getDeviceUrl and
        // getDeviceId then return "" instead of null.
        setDeviceId(context, deviceId);
        
    }
    
    public static boolean isPasscodeLockedOut(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("passcode_locked_out", false);
    }
    
    public static void clearPasscode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        try {
            prefs.edit()
                .remove("passcode")
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "failed to clear credentials", e);
        }
    }
    
    /**
     * Mirrors getPassword: a decryption failure removes the stored passcode and returns "", and so
     * does a missing key.
     */
    public static String getPasscode(Context context) {
        
        String passcode = "";
    
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptionKey = getEncryptionKey(context);
        if (encryptionKey != null) {
            try {
                passcode = AesUtil.decrypt(encryptionKey, prefs.getString("passcode", ""));
            } catch (Exception e) {
                Log.e(TAG, "failed to retrieve credentials", e);
                prefs.edit().remove("passcode").commit();
            }
        }
        
        return passcode;
    }

    /**
     * Checks only whether the key exists. clearPasscode removes it, so this becomes false, but
     * setPasscode with an empty value stores "" and this stays true.
     */
    public static boolean hasPasscode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains("passcode");
    }
    
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("first_launch", true);
    }
    
    /**
     * Only fragment class names listed in R.xml.preference_headers may be loaded by this activity.
     * A null name is refused.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean isValidFragment (String fragmentName)
    {
      if (fragmentName == null)
          return false;
      List<Header> headers = new ArrayList<Header>();
      // The headers are loaded fresh on each check, so the allowed list always matches the
      // resource.
      loadHeadersFromResource(R.xml.preference_headers, headers);
      for (Header header : headers) {
          if (fragmentName.equals(header.fragment))
              return true;
      }
      return false;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // Below Honeycomb the headers are not loaded, and onCreate builds the flat screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadHeadersFromResource(R.xml.preference_headers, target);
    }
    
    /**
     * Below Honeycomb, every section is added to one screen and the helpers are wired directly. On
     * later versions the header fragments do that wiring. Action bar branding applies to all
     * versions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Each section is a category resource followed by its preference resource, so the headings
        // and their items appear in that order on the single screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // Account settings.
            addPreferencesFromResource(R.xml.account_category_pref);
            addPreferencesFromResource(R.xml.account_prefs);
            
            // Storage settings.
            addPreferencesFromResource(R.xml.storage_category_pref);
            addPreferencesFromResource(R.xml.storage_prefs);
            
            // Sync settings.
            addPreferencesFromResource(R.xml.sync_category_pref);
            addPreferencesFromResource(R.xml.sync_prefs);
            
            // Help settings.
            addPreferencesFromResource(R.xml.help_category_pref);
            addPreferencesFromResource(R.xml.help_prefs);
            
            // About settings.
            addPreferencesFromResource(R.xml.about_category_pref);
            addPreferencesFromResource(R.xml.about_prefs);
            
            // Third party license settings.
            addPreferencesFromResource(R.xml.thirdpartylicense_category_prefs);

            
            addPreferencesFromResource(R.xml.camera_prefs);

            
            // Account preferences
            initAccountPreferences(this, findPreference("user_id"), findPreference("server_url"), findPreference("sign_out"));
            
            //find storage preferences
            Preference currentCache = findPreference("current_cache_size");
            ListPreference maxCache = (ListPreference)findPreference("max_cache_size");
            Preference clearCache = findPreference("delete_cache_button");
            Preference currentDownloads = findPreference("current_downloads_size"); 
            ListPreference maxDownloads = (ListPreference)findPreference("max_download_size"); 

            setupStoragePreferences(this, currentCache, maxCache, clearCache, currentDownloads, maxDownloads);


            // When the server config disallows screen capture, the download limit and usage
            // entries are taken off the screen. Their listeners were already attached above.
            if(FilrAppState.getInstance().getConfig() != null && !FilrAppState.getInstance().getConfig().getAllowScreenCapture())
            {
        	    getPreferenceScreen().removePreference(maxDownloads); 
        	    getPreferenceScreen().removePreference(currentDownloads); 

            }
            
            // About preferences
            setAppVersionSummary(this, findPreference("version_id"));
            setUserSummary(findPreference("server_version_id"));
            setServerBuildSummary(this, findPreference("server_build_id"));

            
            // General preferences
            setupSyncNowButton(this, findPreference("sync_now_button"));
            
            // User preferences
            setupSavePasswordPreference(this, findPreference("save_password"));
            // Writes 3 each time the screen is created, the same value getNotifyShareSetting
            // returns by default.
            setNotifyShareSetting(this, 3);
            }
        
        // The passcode lock is disabled below Ice Cream Sandwich. The null check is needed because
        // the preference only exists on the flat screen built above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Preference lockScreen = findPreference("passcode_lock");
            if (lockScreen != null)
                lockScreen.setEnabled(false);
        }
        
        // Branding supplies the header background and logo. Enabling home-as-up makes the home
        // icon send android.R.id.home, which onOptionsItemSelected handles.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(BrandingUtil.getMainHeaderDrawable(this));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(BrandingUtil.getMainPageLogo(this));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        
        switch (item.getItemId())
        {
            // Home closes the settings screen. Other items go to the superclass, and its result is
            // returned.
            case android.R.id.home:
                finish();
                break;
                
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        
        return retVal;
    }
    
    /**
     * Runs each time the activity comes back, including after returning from the folder picker, so
     * the summary shows the folder saved under "AutoUploadDirectory" while away.
     */
    @Override
    protected void onPostResume() {
        Context ctx = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        long autoUploadEntryId = preferences.getLong("AutoUploadDirectory", -1);
        FilrItem autoUploadEntry = FilrDatabaseHelper.findEntryByVibeId(ctx, autoUploadEntryId);
        // Skipped until setupAutoUploadPreferences has stored the preference. An id with no
        // database entry leaves the current summary unchanged.
        if (autoUploadPreference != null) {
            if (autoUploadEntry != null) {
                autoUploadPreference.setSummary(PathUtils.getEntryPath(ctx, autoUploadEntry) + autoUploadEntry.getName());
            }
        }
        // The superclass is called after the summary update.
        super.onPostResume();
    }
}
