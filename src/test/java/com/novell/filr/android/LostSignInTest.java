/*
 * Tests how the app reacts when the server stops accepting a session. A password changed on the
 * server sends the user back to the login screen and clears the saved password. A stopped server
 * turns the offline indicator on after a manual sync, and a restarted server turns it off again.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.novell.filr.android.prefs.FilrPreferences;

import org.junit.Test;

/** The server stops accepting the sign-in, or goes away and comes back. */
public class LostSignInTest extends SessionTestBase {
	@Test
	public void passwordChangedOnTheServerReturnsToTheLoginScreen() throws Exception {
		signInSavingPassword();
		// Waiting for the server to go quiet first makes sure the sign-in's own requests are done
		// before the password changes under them.
		awaitServerQuiet();
		server.setPassword(ALICE, "changed");
		// opening My Files asks the server for its list
		driver.click(R.id.recents_imageView);
		awaitTop(FilrLoginActivity.class);
		// AUTH_FAILED: the saved password is dropped, in the settings and the account row
		assertEquals("", FilrPreferences.getPassword(app()));
		// The saved password must be cleared in both places, the preferences and the stored
		// account.
		assertEquals("", accountValue("password"));
		assertTrue(FilrPreferences.isSignedOut(app()));
	}

	@Test
	public void serverDownAndBackSwitchesTheOfflineIndicator() throws Exception {
		signIn();
		assertFalse(isShown(R.id.offline_imageView));
		awaitServerQuiet();

		server.stop();
		syncNowAndReturnHome(false);
		assertTrue(isShown(R.id.offline_imageView));

		server.restart();
		syncNowAndReturnHome(true);
		assertFalse(isShown(R.id.offline_imageView));
	}

	private void syncNowAndReturnHome(boolean online) {
		tapSetting(R.string.pref_sync, R.string.pref_sync_now);
		// A sync can take up to 30 s to settle the app's active state to the expected value.
		assertTrue(await(() -> FilrAppState.getInstance().isActive() == online, 30000));
		// Back presses go on until the home pager is on top, however many settings screens are
		// open.
		while (!(driver.top() instanceof FilrHomePagerActivity)) {
			driver.top().onBackPressed();
			driver.settle();
		}
	}
}
