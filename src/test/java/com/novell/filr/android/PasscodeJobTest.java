/*
 * Exercises the passcode lock through the settings screens and the unlock screen. setPasscode
 * enters a code twice, once to set it and once to confirm it, then closes settings. comeBackLater
 * sends the app to the background, waits past the lock time, brings it forward and returns the
 * screen then on top. The tests cover setting a code after a mismatch, the lock-time window, the
 * sign-out after ten wrong codes and how that count survives a new lock screen, changing and
 * turning off with the old code, and a server-forced passcode that can't be switched off and whose
 * end is announced once.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.novell.filr.android.passcode.FilrPasscodeManageActivity;
import com.novell.filr.android.passcode.FilrPasscodeUnlockActivity;
import com.novell.filr.android.prefs.FilrPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's passcode, set, changed and turned off in settings, asked for when the app
 * comes back after the lock time. The passcode that the server's mobile policy requires.
 */
public class PasscodeJobTest extends JobsTestBase {

	/**
	 * Reads the prompt line of the passcode screen now on top; the prompt changes as each step of
	 * entry advances.
	 */
	private String message() {
		return ((TextView) driver.top().findViewById(R.id.top_message)).getText().toString();
	}

	private String text(int id) {
		return driver.top().getString(id);
	}

	/** Settings, Passcode, then the on/off switch or "Change passcode". */
	private void openPasscodeSetting(int item) {
		openSettings();
		clickItem(text(R.string.pref_passcode));
		clickItem(text(item));
	}

	private void setPasscode(String code) {
		openPasscodeSetting(R.string.passcode_turn_on);
		enterPasscode(code);
		enterPasscode(code);
		// Closing the settings screen leaves the app's own screen on top, so the next background
		// and return test the lock and not settings.
		driver.top().finish();
		driver.settle();
	}

	/** The user leaves the app and comes back after the lock time (two seconds). */
	private Activity comeBackLater() {
		driver.background();
		long left = System.currentTimeMillis();
		// The wait runs to 2100 ms, just past the two-second lock time, with 3000 as the cap for
		// the await.
		await(() -> System.currentTimeMillis() > left + 2100, 3000);
		return driver.foreground();
	}

	@Test
	public void passcodeSetInSettingsLocksTheAppAfterTheLockTime() {
		signIn();
		openPasscodeSetting(R.string.passcode_turn_on);
		assertTrue(driver.top() instanceof FilrPasscodeManageActivity);
		enterPasscode("1234");
		assertEquals(text(R.string.re_enter_passcode), message());
		// A confirmation that differs from the first entry is refused with a toast, and entry
		// restarts at the first prompt, so 1234 is then typed twice.
		enterPasscode("1235");
		assertEquals(text(R.string.passcode_wrong_passcode), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.enter_passcode), message());
		enterPasscode("1234");
		enterPasscode("1234");
		assertEquals(text(R.string.passcode_set), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.screen(), driver.screen().contains(text(R.string.passcode_enabled)));
		driver.top().finish();
		driver.settle();

		assertTrue(comeBackLater() instanceof FilrPasscodeUnlockActivity);
		enterPasscode("1234");
		assertTrue(driver.screen(), driver.top() instanceof FilrHomePagerActivity);
	}

	/** Coming back within the lock time asks nothing; a wrong code keeps the lock. */
	@Test
	public void lockTimeAndWrongCodeOnTheLockScreen() {
		signIn();
		setPasscode("4321");
		driver.background();
		// Coming straight back, with no wait, must skip the unlock screen.
		assertTrue(driver.foreground() instanceof FilrHomePagerActivity);

		comeBackLater();
		enterPasscode("1111");
		assertTrue(driver.top() instanceof FilrPasscodeUnlockActivity);
		// After a wrong code, the first digit field is empty again, ready for the next try.
		assertEquals("", ((TextView) driver.top().findViewById(R.id.pincode_1)).getText().toString());
		enterPasscode("4321");
		assertTrue(driver.top() instanceof FilrHomePagerActivity);
	}

	@Test
	public void tenWrongCodesOnTheLockScreenSignOut() {
		signIn();
		setPasscode("4321");
		comeBackLater();
		// Nine wrong codes keep the unlock screen up; the tenth must sign out.
		for (int i = 0; i < 9; i++) {
			enterPasscode("0000");
		}
		assertTrue(driver.top() instanceof FilrPasscodeUnlockActivity);
		enterPasscode("0000");
		// The sign-out runs in the background, hence the wait of up to 30000 for the login screen.
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrLoginActivity, 30000));
		assertNull(FilrAppState.getInstance().getConfig());
		assertFalse(FilrPreferences.hasPasscode(driver.top()));
		// Signing out this way clears the stored passcode and leaves the locked-out flag set.
		assertTrue(FilrPreferences.isPasscodeLockedOut(driver.top()));
	}

	/** Wrong codes still count when the lock screen is left with Back and shown again. */
	@Test
	public void wrongCodesCountAcrossANewLockScreen() {
		signIn();
		setPasscode("4321");
		Activity lock = comeBackLater();
		for (int i = 0; i < 9; i++) {
			enterPasscode("0000");
		}
		// Back leaves this lock screen and a new unlock screen replaces it. The single wrong code
		// entered there still signs out, which proves the nine earlier failures were kept.
		lock.onBackPressed();
		driver.settle();
		assertTrue(driver.top() instanceof FilrPasscodeUnlockActivity && driver.top() != lock);
		enterPasscode("0000");
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrLoginActivity, 30000));
	}

	/** Change needs the current code first; turning off needs it too, and then nothing locks. */
	@Test
	public void changeAndTurnOffNeedTheCurrentCode() {
		signIn();
		setPasscode("4321");

		openPasscodeSetting(R.string.pref_change_passcode);
		assertEquals(text(R.string.enter_old_passcode), message());
		enterPasscode("1111");
		// A wrong old code gives a toast counting one failed attempt and keeps asking for the old
		// code.
		assertEquals(driver.top().getString(R.string.passcode_failed_attemps, 1), ShadowToast.getTextOfLatestToast());
		enterPasscode("4321");
		assertEquals(text(R.string.enter_new_passcode), message());
		enterPasscode("5678");
		assertEquals(text(R.string.re_enter_new_passcode), message());
		enterPasscode("5678");
		driver.top().finish();
		driver.settle();
		comeBackLater();
		// After the change, the old code no longer unlocks; only the new one does.
		enterPasscode("4321");
		assertTrue(driver.top() instanceof FilrPasscodeUnlockActivity);
		enterPasscode("5678");
		assertTrue(driver.top() instanceof FilrHomePagerActivity);

		// The same on/off item now turns the lock off once the current code is entered.
		openPasscodeSetting(R.string.passcode_turn_on);
		enterPasscode("5678");
		assertTrue(driver.screen(), driver.screen().contains(text(R.string.passcode_disabled)));
		driver.top().finish();
		driver.settle();
		assertTrue(comeBackLater() instanceof FilrHomePagerActivity);
	}

	/** The server requires a PIN; when it stops, the notice shows once. */
	@Test
	public void passcodeRequiredByTheServer() {
		server.setForcePinCode(true);
		signIn();
		String home = driver.screen();
		// With the server forcing a passcode, the home screen shows a notice whose OK leads
		// straight to setting one.
		assertTrue(home, home.contains(text(R.string.force_pin_description)));
		driver.clickText(text(R.string.ok));
		assertTrue(driver.top() instanceof FilrPasscodeManageActivity);
		enterPasscode("2468");
		enterPasscode("2468");
		assertTrue(driver.top() instanceof FilrHomePagerActivity);
		assertFalse(driver.screen().contains(text(R.string.force_pin_description)));

		openSettings();
		clickItem(text(R.string.pref_passcode));
		CheckBoxPreference onOff = (CheckBoxPreference) preference(text(R.string.passcode_turn_on));
		assertTrue(onOff.isChecked());
		// The on/off switch shows as on but is disabled, so a forced passcode can't be turned off.
		assertFalse(onOff.isEnabled());
		driver.top().finish();
		driver.settle();

		server.setForcePinCode(false);
		// The server drops the requirement, and the next sign-in must show the notice that the
		// forced passcode ended.
		signOut();
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
		assertTrue(driver.screen(), driver.screen().contains(text(R.string.force_pin_disabled_description)));
		driver.clickText(text(R.string.ok));
		driver.background();
		// After OK, a background and return must not show that notice again.
		driver.foreground();
		assertFalse(driver.screen(), driver.screen().contains(text(R.string.force_pin_disabled_description)));
	}
}
