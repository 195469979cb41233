/*
 * Hosts any of several preference screens, chosen by the "resource" argument, which names an XML
 * resource looked up at runtime. After inflating it, a branch for each known name finds that
 * screen's preferences by key. It passes them to FilrPreferences helpers, or removes and disables
 * entries according to the server config and a system property. Unknown names are inflated with no
 * further setup.
 */
package com.novell.filr.android.prefs;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.novell.filr.android.FilrAppState;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilrPreferenceFragment extends PreferenceFragment {
	private static final String LOG_TAG = FilrPreferenceFragment.class
			.getSimpleName();

	public FilrPreferenceFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment must be created with arguments holding "resource". A missing Bundle or key
		// ends in a NullPointerException in this method.
		String resourceName = getArguments().getString("resource");
		// getIdentifier resolves the name against this package's xml resources, so the argument
		// must match a resource file name exactly, without extension.
		int fileID = getActivity().getResources().getIdentifier(resourceName,
				"xml", getActivity().getPackageName());
		this.addPreferencesFromResource(fileID);

		if (resourceName.equals("account_prefs")) {
			Preference userPref = (Preference) findPreference("user_id");
			Preference serverPref = (Preference) findPreference("server_url");
			Preference signOut = (Preference) findPreference("sign_out");
			Preference savePasswordCheck = (Preference) findPreference("save_password");

			FilrPreferences.setupSavePasswordPreference(getActivity(),
					savePasswordCheck);
			FilrPreferences.initAccountPreferences(getActivity(), userPref,
					serverPref, signOut);

		} else if (resourceName.equals("storage_prefs")) {
			Preference currCachePref = (Preference) findPreference("current_cache_size");
			ListPreference maxCachePref = (ListPreference) findPreference("max_cache_size");
			Preference deleteCachePref = (Preference) findPreference("delete_cache_button");
			Preference currSyncPref = (Preference) findPreference("current_downloads_size");
			ListPreference maxSyncPref = (ListPreference) findPreference("max_download_size");

			FilrPreferences.setupStoragePreferences(getActivity(),
					currCachePref, maxCachePref, deleteCachePref, currSyncPref,
					maxSyncPref);
			// The download-size entries are removed only when a config is loaded and disallows
			// screen capture. With no config yet, they stay on the screen.
			if (FilrAppState.getInstance().getConfig() != null && !FilrAppState.getInstance().getConfig()
					.getAllowScreenCapture()) {
				// we aren't enabled so remove the downloads settings
				getPreferenceScreen().removePreference(maxSyncPref);
				getPreferenceScreen().removePreference(currSyncPref);
			}
		} else if (resourceName.equals("about_prefs")) {
			Preference appVerPref = (Preference) findPreference("version_id");
			FilrPreferences.setAppVersionSummary(getActivity(), appVerPref);
			Preference userVerPref = (Preference) findPreference("server_version_id");
			FilrPreferences.setUserSummary(userVerPref);
            Preference userBuildPref = findPreference("server_build_id");
            FilrPreferences.setServerBuildSummary(getActivity(), userBuildPref);
		} else if (resourceName.equals("sync_prefs")) {
			Preference syncPrefs = (Preference) findPreference("sync_now_button");
			FilrPreferences.setupSyncNowButton(getActivity(), syncPrefs);
        } else if (resourceName.equals("camera_prefs")) {
            // The property defaults to "false", so when it is absent the entries stay enabled.
            // Only a value that Boolean.parseBoolean reads as true, case-insensitively, disables
            // them.
            String isMIWrapped = System.getProperty("com.mobileiron.wrapped", "false");
            if (Boolean.parseBoolean(isMIWrapped)) {
                Log.d(LOG_TAG, "Disabling Auto Upload setting in fragment for a mobileIron wrapped build");
                Preference autoUploadPref = (Preference) findPreference("auto_upload_prefs");
                Preference deletePhotosAfterUpload = (Preference) findPreference("delete_photos_after_upload");
                autoUploadPref.setEnabled(false);
                deletePhotosAfterUpload.setEnabled(false);
            }
        }
	}
}
