/*
 * Checks device registration and remote wipe against the server. Sign-in registers the device,
 * whose id the app keeps in FilrPreferences, and a wipe scheduled on the server is carried out at
 * the next sync. devices reads the server's list for alice, accounts counts the rows of the app's
 * account table, and assertWiped checks both sides after the wipe. The steps run in one order
 * because the rename, the second sign-in and the wipe all use the same id.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.prefs.FilrPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The device is registered on the server at sign-in, and wiped when the server says so. */
public class DeviceWipeJobTest extends JobsTestBase {

	/** The devices that the server holds for alice. */
	private JSONArray devices() throws Exception {
		return new JSONObject(serverCall("GET", "/self/mobile_devices", null)).getJSONArray("items");
	}

	private String deviceId() {
		// Waits for the device URL as the sign that registration has answered, before the id is
		// read.
		assertTrue(await(() -> FilrPreferences.getDeviceUrl(driver.top()) != null, 30000));
		return FilrPreferences.getDeviceId(driver.top());
	}

	private void signInAgain() {
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
	}

	private int accounts() {
		// try-with-resources closes the cursor; a count of zero means the account rows were
		// removed.
		try (Cursor c = driver.top().getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** The login screen after a wipe: the form and the app's data are empty, the device id stays. */
	private void assertWiped(String id) throws Exception {
		assertTrue(driver.screen(), driver.top() instanceof FilrLoginActivity);
		assertNull(FilrAppState.getInstance().getConfig());
		assertEquals("", ((EditText) driver.top().findViewById(R.id.loginName)).getText().toString());
		assertEquals(0, accounts());
		assertEquals(id, FilrPreferences.getDeviceId(driver.top()));
		// After the wipe, the server's record for the same device has the scheduled flag cleared
		// and a last-wipe value set.
		JSONObject device = devices().getJSONObject(0);
		assertFalse(device.getBoolean("wipe_scheduled"));
		assertFalse(device.isNull("last_wipe"));
	}

	@Test
	public void signInRegistersTheDeviceAndAWipeOrderWipesIt() throws Exception {
		signIn();
		String id = deviceId();
		JSONArray devices = devices();
		assertEquals(1, devices.length());
		assertEquals(id, devices.getJSONObject(0).getString("id"));
		String description = devices.getJSONObject(0).getString("description");
		assertTrue(description, description.contains("Android"));

		// Renamed on the server; the checks below expect the next sign-in to restore the app's own
		// description without adding a second device.
		serverCall("PUT", "/mobile_devices/" + id, "{\"description\":\"renamed by the admin\"}");
		signOut();
		signInAgain();
		// Errors while polling count as "not yet", so the loop keeps trying for up to 5000 ms.
		assertTrue(await(() -> {
			try {
				return description.equals(devices().getJSONObject(0).getString("description"));
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		assertEquals(1, devices().length());
		assertEquals(1, accounts());

		server.scheduleWipe(id);
		openSettings();
		// Sync now makes the app contact the server, and that is when the scheduled wipe is acted
		// on.
		clickItem(driver.top().getString(R.string.pref_sync));
		clickItem(driver.top().getString(R.string.pref_sync_now));
		assertTrue(await(() -> FilrAppState.getInstance().getConfig() == null, 30000));
		// Finishes the screen on top, so the login screen beneath it becomes the top for
		// assertWiped.
		driver.top().finish();
		driver.settle();
		assertWiped(id);
	}
}
