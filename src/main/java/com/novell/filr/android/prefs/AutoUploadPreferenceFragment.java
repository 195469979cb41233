/*
 * Builds the auto-upload settings screen from its XML resource and keeps its switch, Wi-Fi
 * checkbox, delete-photos switch and upload-directory entry in step with the stored
 * "auto_upload_switch" flag. onCreate wires the controls once through FilrPreferences. onResume
 * reads the default shared preferences again each time the screen returns to the front, so a
 * permission or directory change made while it was hidden shows up.
 */
package com.novell.filr.android.prefs;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.novell.filr.android.R;

public class AutoUploadPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.auto_upload_prefs);
        getActivity().setTitle(R.string.auto_upload_settings_title);

        // SwitchPreference exists only from API 14, so the casts and the setup call are skipped on
        // older platforms.
        if (Build.VERSION.SDK_INT >= 14) {
            SwitchPreference autoUploadSwitch = (SwitchPreference) findPreference("auto_upload_switch");
            CheckBoxPreference autoUploadCheckBox = (CheckBoxPreference) findPreference("wifi_upload");
            SwitchPreference deletePhotoSwitch = (SwitchPreference) findPreference("delete_photos_after_upload");
            Preference autoUploadDir = (Preference) findPreference("upload_dir");

            FilrPreferences.setupAutoUploadPreferences(getActivity(), autoUploadSwitch, autoUploadCheckBox, deletePhotoSwitch, autoUploadDir);
        }
    }

    @Override
    public void onResume() {
        // These are looked up again by their XML keys instead of being kept in fields, so onResume
        // works the same whether or not onCreate ran the API 14 setup.
        SwitchPreference autoUploadSwitch = (SwitchPreference) findPreference("auto_upload_switch");
        CheckBoxPreference autoUploadCheckBox = (CheckBoxPreference) findPreference("wifi_upload");
        SwitchPreference deletePhotoSwitch = (SwitchPreference) findPreference("delete_photos_after_upload");
        Preference autoUploadDir = (Preference) findPreference("upload_dir");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean isAutoUploadEnabled = prefs.getBoolean("auto_upload_switch", false);
        // When the flag is on, storage permissions are requested first and the switch is forced
        // on. The request repeats only if checkAutoUploadDirectory reports that the default
        // location is in use. A false or missing flag takes the disable branch.
        if(isAutoUploadEnabled) {
            FilrPreferences.requestStoragePermissions(getActivity(), autoUploadSwitch, autoUploadCheckBox, autoUploadDir);
            autoUploadSwitch.setChecked(true);
            boolean usesDefaultLocation = FilrPreferences.checkAutoUploadDirectory(getActivity(), autoUploadSwitch, autoUploadCheckBox, autoUploadDir);
            if(usesDefaultLocation) {
                FilrPreferences.requestStoragePermissions(getActivity(), autoUploadSwitch, autoUploadCheckBox, autoUploadDir);
            }

        }else{
            FilrPreferences.disableAutoUpload(autoUploadSwitch, autoUploadCheckBox, autoUploadDir);
        }

        super.onResume();
    }


}
