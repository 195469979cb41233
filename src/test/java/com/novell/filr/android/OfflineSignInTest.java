/*
 * Both tests sign in once online, start the app anew and stop the server before signing in again.
 * The first expects the home screen built from what the online sign-in left behind. The second
 * expects a refusal because the password differs from the one used online.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After one online sign-in, the same user signs in while the server is down. */
public class OfflineSignInTest extends SessionTestBase {
	@Test
	public void sameCredentialsSignInOfflineWithTheOfflineIndicator() throws Exception {
		signIn();
		newStart();
		server.stop();
		driver.type(R.id.password, ALICE_PASS);
		driver.click(R.id.loginButton);
		awaitTop(FilrHomePagerActivity.class);
		assertTrue(isShown(R.id.offline_imageView));
		assertFalse(isShown(R.id.addUpload_imageView));
		// the user and the collections come from what the online sign-in cached
		assertTrue(driver.screen(), driver.screen().contains("Alice"));
		assertTrue(driver.screen(), driver.screen().contains(str(R.string.file_space_shared_with_me)));
		// While signed in offline, the app state must report itself inactive.
		assertFalse(FilrAppState.getInstance().isActive());
	}

	@Test
	public void wrongPasswordIsRefusedOffline() throws Exception {
		signIn();
		newStart();
		server.stop();
		driver.type(R.id.password, "wrong");
		driver.click(R.id.loginButton);
		awaitScreen(str(R.string.error_connect_failed));
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		// The refused offline attempt must leave no site config behind, so nothing counts as
		// signed in.
		assertNull(FilrAppState.getInstance().getConfig());
	}
}
