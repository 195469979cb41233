package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.novell.filr.android.prefs.FilrPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Signing out from the home screen's sign-in button and from the settings. */
public class SignOutTest extends SessionTestBase {
	@Test
	public void signOutFromTheHomeMenuShowsTheLoginScreen() throws Exception {
		signInSavingPassword();
		File cached = cachedFile();
		driver.click(R.id.SignIn_Button);
		// Picks the dialog's first entry, which here is expected to be the sign-out choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		driver.settle();
		assertSignedOut(cached);
	}

	@Test
	public void signOutFromSettingsShowsTheLoginScreen() throws Exception {
		signInSavingPassword();
		File cached = cachedFile();
		tapSetting(R.string.pref_account, R.string.main_page_sign_out_label);
		assertSignedOut(cached);
	}

	/** A file as a viewed one lies in the app's file cache. */
	private File cachedFile() throws Exception {
		File file = new File(app().getFilesDir(), "cache/files/42");
		// Files.write does not create folders, so cache/files must already exist after sign-in.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	/**
	 * The session and the file cache are gone and the login screen shows. The code keeps the saved
	 * password (it fills the form) but marks the user signed out, so no start signs in by itself.
	 */
	private void assertSignedOut(File cached) throws Exception {
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertNull(FilrAppState.getInstance().getConfig());
		assertTrue(FilrPreferences.isSignedOut(app()));
		assertFalse(cached.exists());
		// A new start must not sign in on its own, even though the password is still saved.
		newStart();
		driver.settle();
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertNull(FilrAppState.getInstance().getConfig());
	}
}
