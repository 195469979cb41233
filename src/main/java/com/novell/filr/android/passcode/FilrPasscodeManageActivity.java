package com.novell.filr.android.passcode;

import android.os.Bundle;
import android.widget.TextView;

import com.novell.filr.android.R;

/**
 * The passcode prompt activity displayed when the user initially sets a
 * passcode, changes a passcode, or turns off the passcode requirement.
 * 
 */
public class FilrPasscodeManageActivity extends PasscodeActivity {
    /**
     * Set from the "type" extra. 0 sets a new passcode (entered twice), 1 turns the passcode off,
     * and 2 changes it. -1 matches no case, so entries are ignored.
     */
    private int mode = -1;

    private String pendingPasscode = null;

    /**
     * 2 marks that case 0 was reached through a change, which selects the "new passcode" prompts.
     */
    private int changeStage = -1;

    /**
     * Shared by modes 1 and 2; reaching 10 signs the user out. Mismatched confirmations in mode 0
     * are not counted.
     */
    private int failedAttempts = 0;

    /**
     * Event handler for when a passcode has been completely entered.
     * 
     * This event handler determines how to parse the entered passcode based on
     * the context in which this activity was launched.
     */
    @Override
    protected void onPasscodeEntered() {
        String passcode = pincodeField1.getText().toString()
                + pincodeField2.getText().toString()
                + pincodeField3.getText().toString()
                + pincodeField4.getText();

        // Fields are cleared before handling, so the next entry starts empty whatever the outcome.
        pincodeField1.setText("");
        pincodeField2.setText("");
        pincodeField3.setText("");
        pincodeField4.setText("");
        pincodeField1.requestFocus();

        switch (mode) {
        // During initial setup or change, prompt the user to enter the new
        // passcode twice and require both entries to match.
        case 0:
            // The first entry is held in pendingPasscode, and the second must match it.
            if (pendingPasscode == null) {
                if (changeStage == 2) {
                    ((TextView) findViewById(R.id.top_message))
                            .setText(R.string.re_enter_new_passcode);
                } else {
                    ((TextView) findViewById(R.id.top_message))
                            .setText(R.string.re_enter_passcode);
                }
                pendingPasscode = passcode;
            } else {
                if (passcode.equals(pendingPasscode)) {
                    setResult(RESULT_OK);
                    PasscodeManager.getInstance().getLock()
                            .setPasscode(passcode);
                    finish();
                    changeStage = -1;
                } else {
                    // A mismatch discards the first entry, so the user starts over with two fresh
                    // entries.
                    pendingPasscode = null;

                    if (changeStage == 2) {
                        messageView.setText(R.string.enter_new_passcode);
                    } else {
                        messageView.setText(R.string.enter_passcode);
                    }

                    showWrongPasscodeToast();
                }
            }
            break;

        case 1:
            if (PasscodeManager.getInstance().getLock()
                    .checkPasscode(passcode)) {
                setResult(RESULT_OK);
                PasscodeManager.getInstance().getLock().setPasscode(null);
                failedAttempts = 0;
                finish();
            } else {
                ++failedAttempts;
                showFailedAttemptsToast(failedAttempts);

                if (failedAttempts >= 10) {
                    signOut();
                }
            }
            break;

        case 2:
            if (PasscodeManager.getInstance().getLock()
                    .checkPasscode(passcode)) {
                messageView.setText(R.string.enter_new_passcode);

                // The current passcode is verified, so the next two entries go through case 0 as
                // the new passcode.
                mode = 0;
                changeStage = 2;
            } else {
                ++failedAttempts;
                showFailedAttemptsToast(failedAttempts);

                if (failedAttempts >= 10) {
                    signOut();
                }
            }
            break;
        }
    }

    /**
     * Sets up this activity based on any data that was passed to it when it was
     * created.
     * 
     * @param savedInstanceState
     *            The state data from a saved instance of this Activity, if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            mode = extra.getInt("type", -1);
        }
    }
}
