/*
 * Walks the settings screen after a sign-in that saved the password. It opens each header in turn,
 * checks the text or web content that header shows, and backs out before opening the next. A
 * second test checks that the Save password preference decides whether the login form comes back
 * filled after sign-out.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Each header of the settings opens its screen. */
public class SettingsJobTest extends JobsTestBase {

	/** Signs alice in from the start with "Save password" ticked on the login form. */
	private void signInSavingPassword() {
		driver.launch();
		driver.clickText(driver.top().getString(R.string.license_accept));
		driver.type(R.id.address, address());
		driver.type(R.id.loginName, "alice");
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.savePasswordCB);
		driver.click(R.id.loginButton);
		// A real-time wait of up to 30 s for the home pager, with the screen dump as the failure
		// message.
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
	}

	private String openHeader(int title) {
		clickItem(driver.top().getString(title));
		// Returns the screen dump taken right after the click, for the caller's text checks.
		return driver.screen();
	}

	private void back() {
		driver.top().onBackPressed();
		// Settling lets the header list come back before the next header is clicked.
		driver.settle();
	}

	@Test
	public void eachHeaderOpensItsScreen() throws Exception {
		signInSavingPassword();
		Activity settings = openSettings();
		assertTrue(settings instanceof PreferenceActivity);

		String account = openHeader(R.string.pref_account);
		assertTrue(account, account.contains("alice") && account.contains("https://" + address()));
		assertTrue(((CheckBoxPreference) preference(settings.getString(R.string.label_save_password))).isChecked());
		back();

		String storage = openHeader(R.string.pref_storage);
		// Both sizes, formatted through the same string resource, must appear on the storage page.
		assertTrue(storage, storage.contains(settings.getString(R.string.pref_current_cache))
				&& storage.contains(settings.getString(R.string.size_in_megabytes, 100))
				&& storage.contains(settings.getString(R.string.size_in_megabytes, 500)));
		back();

		String sync = openHeader(R.string.pref_sync);
		assertTrue(sync, sync.contains(settings.getString(R.string.pref_sync_now)));
		back();

		String camera = openHeader(R.string.pref_camera);
		assertTrue(camera, camera.contains(settings.getString(R.string.auto_upload_settings_title))
				&& camera.contains(settings.getString(R.string.pref_delete_photos)));
		back();

		String autoUpload = openHeader(R.string.auto_upload_settings_title);
		assertTrue(autoUpload, autoUpload.contains(settings.getString(R.string.pref_auto_upload_switch))
				&& autoUpload.contains(settings.getString(R.string.pref_upload_dir)));
		back();

		String passcode = openHeader(R.string.pref_passcode);
		assertTrue(passcode, passcode.contains(settings.getString(R.string.passcode_disabled)));
		back();

		openHeader(R.string.pref_help);
		// The help page loads into a WebView inside the same settings activity, so the view is
		// looked up on settings.
		WebView help = (WebView) settings.findViewById(R.id.webViewhelper);
		assertTrue(shadowOf(help).getLastLoadedUrl(), shadowOf(help).getLastLoadedUrl().contains("mobile_help"));
		back();

		String about = openHeader(R.string.pref_about);
		// Each label is followed by a newline, two spaces and its value: 1.0 for the app and 4.0.0
		// for the server.
		assertTrue(about, about.contains(settings.getString(R.string.pref_app_version) + "\n  1.0")
				&& about.contains(settings.getString(R.string.pref_server_version) + "\n  4.0.0"));
		back();

		openHeader(R.string.pref_third_party);
		WebView licences = (WebView) settings.findViewById(R.id.webviewthirdpartyfrag);
		// The licence page must receive exactly the raw resource's text, decoded as UTF-8, as the
		// data passed to loadDataWithBaseURL.
		try (InputStream raw = settings.getResources().openRawResource(R.raw.thirdpartylicense)) {
			assertEquals(new String(raw.readAllBytes(), StandardCharsets.UTF_8),
					shadowOf(licences).getLastLoadDataWithBaseURL().data);
		}
	}

	/** Save password: kept for the next sign-in while ticked; unticking it in Account forgets it. */
	@Test
	public void untickingSavePasswordForgetsIt() {
		signInSavingPassword();
		signOut();
		// Because the password was saved, the form comes back filled, and pressing login signs in
		// with it.
		assertEquals("alice-pass", ((EditText) driver.top().findViewById(R.id.password)).getText().toString());
		driver.click(R.id.loginButton);
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));

		openSettings();
		openHeader(R.string.pref_account);
		// Clicking the ticked preference unticks it.
		clickItem(driver.top().getString(R.string.label_save_password));
		assertFalse(((CheckBoxPreference) preference(driver.top().getString(R.string.label_save_password))).isChecked());
		// Two backs: one from the account page to the header list, and one from settings to home.
		back();
		back();
		signOut();
		// Once unticked, sign-out leaves the password field empty and the box unticked.
		assertEquals("", ((EditText) driver.top().findViewById(R.id.password)).getText().toString());
		assertFalse(((CheckBox) driver.top().findViewById(R.id.savePasswordCB)).isChecked());
	}
}
