package com.novell.filr.android.passcode;

import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.novell.filr.android.R;

/**
 * The activity that is displayed when app passcode lock is enabled and the user
 * resumes the app after the lock timeout period.
 * 
 * This is an optional security feature to prevent unauthorized users from
 * accessing the app by preventing access if the device was left in a state
 * where the app was resumed or not shutdown after a period of time.
 * 
 */
public class FilrPasscodeUnlockActivity extends PasscodeActivity {
    /**
     * Count shared across instances, so it is kept when the screen is recreated. Ten consecutive
     * wrong entries sign the user out.
     */
    private static int failedAttempts = 0;

    /**
     * The event handler for when a passcode has been entered. Based on whether
     * the passcode entered is correct or not, this method saves the correct
     * data to ensure that the user will not be prompted for a passcode again
     * until the lock timeout period has expired and the user returns to the app
     * from the background.
     */
    @Override
    protected void onPasscodeEntered() {
        String passcode = pincodeField1.getText().toString()
                + pincodeField2.getText().toString()
                + pincodeField3.getText().toString()
                + pincodeField4.getText();

        if (PasscodeManager.getInstance().getLock().checkPasscode(passcode)) {
            setResult(RESULT_OK);
            failedAttempts = 0;
            finish();
        } else {
            ++failedAttempts;

            // The tenth failure signs out instead of shaking and resetting the fields.
            if (failedAttempts >= 10) {
                failedAttempts = 0;
                signOut();
            } else {
                // Shake and field reset run on the UI thread.
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        // Let the user know that the passcode was incorrect by
                        // shaking the screen!
                        Animation shakeAnimation = AnimationUtils
                                .loadAnimation(FilrPasscodeUnlockActivity.this,
                                        R.anim.shake);
                        findViewById(R.id.AppUnlockLinearLayout1).startAnimation(
                                shakeAnimation);

                        // Reset the state of the passcode fields so the user
                        // can try again
                        pincodeField1.setText("");
                        pincodeField2.setText("");
                        pincodeField3.setText("");
                        pincodeField4.setText("");
                        pincodeField1.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Because this is a lock screen, this method is used to override the Back
     * button behavior. Instead of allowing the user to exit this screen, the
     * clock for passcode timeout will be cleared and then move the app to the
     * background.
     */
    @Override
    public void onBackPressed() {
        // With the unlock time cleared, the next resume asks for the passcode again even within
        // the timeout.
        PasscodeManager.getInstance().getLock().clearUnlockTime();

        // Sends the user to the home screen rather than to the screen behind the lock, then
        // finishes.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);

        finish();
    }
}
