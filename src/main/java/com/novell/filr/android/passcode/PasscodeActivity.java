package com.novell.filr.android.passcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.filr.android.FilrHomePagerActivity;
import com.novell.filr.android.R;
import com.novell.filr.android.prefs.FilrPreferences;
import com.novell.filr.android.util.BrandingUtil;

/**
 * The base implementation of an Activity that provides the look and feel of a
 * passcode entry screen.
 * 
 */
public abstract class PasscodeActivity extends Activity {

    /**
     * The digits entered by the user are filtered by the EditTexts, so should
     * only ever be a value of 0 to 9.
     */
    protected EditText pincodeField1 = null;
    /**
     * Four one-digit fields filled left to right. Subclasses join fields 1 to 4 to form the
     * passcode.
     */
    protected EditText pincodeField2 = null;
    protected EditText pincodeField3 = null;
    protected EditText pincodeField4 = null;

    /**
     * Used to force the user to type only digits into the passcode fields.
     */
    protected InputFilter digitFilters[] = null;

    /**
     * Used to allow the user to display a message somewhere along the top of
     * the passcode page, such as "Enter Current Passcode".
     */
    protected TextView messageView = null;

    /**
     * The application logo that is located at the top of the screen when the
     * user is prompted for an passcode.
     */
    protected ImageView logoView = null;

    /**
     * Event handler for any of the number keys that are pressed by the user on
     * the passcode prompt.
     * 
     * If the passcode has been completely entered, this method will invoke
     * onPasscodeEntered() for subclasses to handle the passcode.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps each keypad button id to its digit.
            int keyValue = -1;

            switch (v.getId()) {
            case R.id.button0:
                keyValue = 0;
                break;
            case R.id.button1:
                keyValue = 1;
                break;
            case R.id.button2:
                keyValue = 2;
                break;
            case R.id.button3:
                keyValue = 3;
                break;
            case R.id.button4:
                keyValue = 4;
                break;
            case R.id.button5:
                keyValue = 5;
                break;
            case R.id.button6:
                keyValue = 6;
                break;
            case R.id.button7:
                keyValue = 7;
                break;
            case R.id.button8:
                keyValue = 8;
                break;
            case R.id.button9:
                keyValue = 9;
                break;
            }

            String key = String.valueOf(keyValue);

            // Only the focused field takes the digit. Focus then moves on and the next field is
            // cleared, so an old digit there cannot complete the passcode early.
            if (pincodeField1.isFocused()) {
                pincodeField1.setText(key);
                pincodeField2.requestFocus();
                pincodeField2.setText("");
            } else if (pincodeField2.isFocused()) {
                pincodeField2.setText(key);
                pincodeField3.requestFocus();
                pincodeField3.setText("");
            } else if (pincodeField3.isFocused()) {
                pincodeField3.setText(key);
                pincodeField4.requestFocus();
                pincodeField4.setText("");
            } else if (pincodeField4.isFocused()) {
                // The last field keeps focus, and the completion check below fires.
                pincodeField4.setText(key);
            }

            // Fires only when all four fields hold a digit. Subclasses must clear the fields, or
            // the next key press on the filled last field fires again.
            if (pincodeField4.getText().toString().length() > 0
                    && pincodeField3.getText().toString().length() > 0
                    && pincodeField2.getText().toString().length() > 0
                    && pincodeField1.getText().toString().length() > 0) {
                onPasscodeEntered();
            }
        }
    };

    /**
     * Method called when a passcode has been completely entered by the user.
     * This method must be implemented by subclasses.
     */
    protected abstract void onPasscodeEntered();

    /**
     * Called when a passcode has been completely entered by the user, but the
     * passcode was not entered correctly to match the expected passcode. This
     * method displays a toast message to the user to notify them that the
     * passcode was not correct.
     */
    protected void showWrongPasscodeToast() {
        Toast toast = Toast.makeText(this,
                getString(R.string.passcode_wrong_passcode), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Called when a passcode has been completely entered by the user, but the
     * passcode was not entered correctly to match the expected passcode. This
     * method displays a toast message to the user to notify him or her of the
     * current failed passcode attempts.
     * 
     * @param attempts
     *            The number of failed attempts.
     */
    protected void showFailedAttemptsToast(int attempts) {
        // The failed-attempt count is passed as the format argument of the string.
        Toast.makeText(this,
                getString(R.string.passcode_failed_attemps, attempts),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Used to customize the initial state of the passcode fields. This method
     * prevents those fields from having anything displayed for the passcode as
     * well as prevents them from being typed into or otherwise changed by the
     * user using the default Android keyboard. It is expected that the user
     * will enter their passcode via the passcode view's own keyboard.
     * 
     * @param editText The element to be configured.
     */
    protected void setupPincodeField(EditText editText) {
        // TYPE_NULL keeps the soft keyboard away, so input arrives only through the keypad
        // buttons.
        editText.setInputType(InputType.TYPE_NULL);
        // The same filter array is shared by all four fields.
        editText.setFilters(digitFilters);
        editText.setOnTouchListener(clearOnTouchListener);
        // Masks the digit so the entered passcode is not shown.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Used to sign the user out of the application. This method sets the
     * locked out flag, removes any credentials for the user in the application
     * settings, clears whatever passcode lock was in use and moves the user to
     * the home screen.
     */
    protected void signOut() {
        // Sets the lockout flag before clearing credentials and passcode, then returns to the home
        // pager with the SIGNOUT action. CLEAR_TOP closes activities stacked above it.
        FilrPreferences.setPasscodeLockedOut(getApplication(), true);
        FilrPreferences.clearPassword(getApplication());
        PasscodeManager.getInstance().getLock().setPasscode(null);

        Intent intent = new Intent(this, FilrHomePagerActivity.class);
        intent.setAction("com.novell.filr.android.SIGNOUT");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Used when a touch event is captured by a EditText instead of prompting
     * the user to use an external keyboard to enter the passcode, the
     * EditTexts, once touched, are emptied so they don't show the passcode.
     */
    private View.OnTouchListener clearOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent arg1) {
            if (view instanceof EditText) {
                ((EditText) view).setText("");
            }

            // Returning false leaves the touch unconsumed, so normal focus handling still runs.
            return false;
        }
    };

    /**
     * Used to prevent any other characters from being entered in the passcode
     * fields other than digits.
     */
    private InputFilter digitFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int destStart, int destEnd) {
            // Null tells the framework to accept the source unchanged; an empty string rejects it.
            CharSequence result = null;

            // Multi-character input is rejected whole.
            if (source.length() > 1) {
                result = "";
            } else if (source.length() == 0) {
                // Deletions arrive as an empty source and are allowed.
                result = null;
            } else {
                result = "";

                try {
                    // Non-digit characters throw and leave result empty. Any single character that
                    // parseInt accepts is replaced by String.valueOf of its value.
                    int value = Integer.parseInt(source.toString());
                    if ((value >= 0) && (value <= 9)) {
                        result = String.valueOf(value);
                    }
                } catch (NumberFormatException ex) {
                }
            }

            return result;
        }
    };

    /**
     * Sets up the layout for mimicking a passcode virtual keyboard that helps
     * reduce the amount of logic in subclasses that are trying to parse the
     * passcode.
     * 
     * @param savedInstanceState The saved instance state, if any.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_passcode_keyboard);

        // Create app logo Image View
        logoView = (ImageView) findViewById(R.id.passcode_logo);
        // Load logo
        logoView.setImageDrawable(BrandingUtil
                .getLauncherIcon(this));
        logoView.setAdjustViewBounds(true);

        messageView = (TextView) findViewById(R.id.top_message);

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            // The optional "message" extra replaces the layout's top text.
            String message = (String) extra.getString("message");
            if (message != null) {
                messageView.setText(message);
            }
        }

        // LengthFilter(1) runs first and caps each field at one character before digitFilter
        // checks it.
        digitFilters = new InputFilter[2];
        digitFilters[0] = new InputFilter.LengthFilter(1);
        digitFilters[1] = digitFilter;

        pincodeField1 = (EditText) findViewById(R.id.pincode_1);
        setupPincodeField(pincodeField1);
        
        pincodeField2 = (EditText) findViewById(R.id.pincode_2);
        setupPincodeField(pincodeField2);
        
        pincodeField3 = (EditText) findViewById(R.id.pincode_3);
        setupPincodeField(pincodeField3);
        
        pincodeField4 = (EditText) findViewById(R.id.pincode_4);
        setupPincodeField(pincodeField4);

        ((Button) findViewById(R.id.button0)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button1)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button2)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button3)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button4)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button5)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button6)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button7)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button8)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button9)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.button_erase))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On field 1, erase does nothing. Elsewhere it steps back one field and
                        // clears that field.
                        if (pincodeField1.isFocused()) {
                        } else if (pincodeField2.isFocused()) {
                            pincodeField1.requestFocus();
                            pincodeField1.setText("");
                        } else if (pincodeField3.isFocused()) {
                            pincodeField2.requestFocus();
                            pincodeField2.setText("");
                        } else if (pincodeField4.isFocused()) {
                            pincodeField3.requestFocus();
                            pincodeField3.setText("");
                        }
                    }
                });
    }
}
