/*
 * Runs the passcode settings screen: an on/off checkbox and a change-passcode entry, both
 * launching FilrPasscodeManageActivity with a "type" extra that also serves as the request code.
 * The checkbox never changes itself. Instead onActivityResult calls updateUI, which redraws both
 * controls from PasscodeManager's current setting, so the screen shows what the manage activity
 * actually stored. A server config that forces a PIN locks the checkbox on at setup.
 */
package com.novell.filr.android.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.novell.filr.android.R;
import com.novell.filr.android.FilrAppState;
import com.novell.filr.android.passcode.FilrPasscodeManageActivity;
import com.novell.filr.android.passcode.PasscodeManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilrPasscodePreferenceFragment extends PreferenceFragment {
    private static final String LOG_TAG = FilrPasscodePreferenceFragment.class.getSimpleName();
    /**
     * Both fields are assigned only on API 14 and later in onCreate, and setUpPasscode and
     * updateUI dereference them.
     */
    private Preference changePasscode;
    private CheckBoxPreference turnPasscodeOnOff;

    private void setUpPasscode() {
        final Activity activity = getActivity();
        PreferenceManager.getDefaultSharedPreferences(activity);
        turnPasscodeOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 1 removes the existing passcode, 0 sets a new one
                int code = PasscodeManager.getInstance().getSettings().isPasscodeEnabled() ? 1
                        : 0;
                Intent i = new Intent(activity, FilrPasscodeManageActivity.class);
                i.putExtra("type", code);
                startActivityForResult(i, code);

                // Returning false rejects the checkbox change, so its checked state only moves
                // when updateUI runs after the result comes back.
                return false;

            }
        });
        changePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(activity, FilrPasscodeManageActivity.class);
                i.putExtra("type", 2);
                i.putExtra("message", activity.getString(R.string.enter_old_passcode));
                // Request code 2 marks a passcode change, and the message extra supplies the
                // prompt for the old passcode.
                startActivityForResult(i, 2);
                return false;
            }
        });
        if (PasscodeManager.getInstance().getSettings().isPasscodeEnabled()) {
            turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
            turnPasscodeOnOff.setChecked(true);
            changePasscode.setEnabled(true);

        } else {
            turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
            turnPasscodeOnOff.setChecked(false);
            changePasscode.setEnabled(false);

        }
        // This runs after the enabled/disabled branch and overrides it. With a config that forces
        // a PIN, the checkbox shows on and is disabled, and the change entry is enabled even when
        // no passcode is stored.
        if (FilrAppState.getInstance().getConfig() != null && FilrAppState.getInstance().getConfig().getForcePinCode()) {
            turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
            turnPasscodeOnOff.setChecked(true);
            turnPasscodeOnOff.setEnabled(false);
            changePasscode.setEnabled(true);
        }

    }

    private void updateUI() {
        if (PasscodeManager.getInstance().getSettings().isPasscodeEnabled()) {
            turnPasscodeOnOff.setChecked(true);
            turnPasscodeOnOff.setTitle(R.string.passcode_turn_off);
            turnPasscodeOnOff.setSummary(R.string.passcode_enabled);
            changePasscode.setEnabled(true);

        } else {
            turnPasscodeOnOff.setChecked(false);
            turnPasscodeOnOff.setTitle(R.string.passcode_turn_on);
            turnPasscodeOnOff.setSummary(R.string.passcode_disabled);
            changePasscode.setEnabled(false);

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 0 (set) and 2 (change) show the confirmation toast on RESULT_OK. Request 1
        // (remove) and cancelled results show nothing. Both cases fall through to the default
        // break.
        switch (requestCode) {
            case 0:
            case 2: {

                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), getString(R.string.passcode_set), Toast.LENGTH_SHORT).show();
                }

            }
            default:
                break;
        }
        // This runs for every request code and result, cancellations included, so the controls
        // always resync with the stored setting.
        updateUI();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.passcode_prefs);

        if (Build.VERSION.SDK_INT >= 14) {
            turnPasscodeOnOff = (CheckBoxPreference) findPreference("turn_passcode_on_off");
            changePasscode = (Preference) findPreference("change_passcode");
            setUpPasscode();
        }
    }
}
