/*
 * Signs alice in through the login form against the test server. It checks the home screen and its
 * five collections, the account's sync stamp and the device the server registered. It also checks
 * that Login is enabled only once address, user and password are all filled. A wrong password, and
 * then a stopped server, must each keep the form with its own message and leave no config.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

/** Signing in through the login form. */
public class SignInTest extends SessionTestBase {
	@Test
	public void signInShowsHomeWithTheUserAndCollectionsAndSyncs() throws Exception {
		signIn();
		String screen = driver.screen();
		assertTrue(screen, screen.contains("Alice"));
		// the collections: My Files, Shared with Me, Net Folders, Shared by Me, Public
		assertEquals(5, ((ViewPager) driver.top().findViewById(R.id.homePhoneViewPager)).getAdapter().getCount());
		assertTrue(screen, screen.contains(str(R.string.file_space_shared_with_me)));
		// A hidden offline icon shows the session counts as online after sign-in.
		assertFalse(isShown(R.id.offline_imageView));
		// sync ran: it stamps the account with its start time
		assertTrue(await(() -> accountValue("sync_time") != null && Double.parseDouble(accountValue("sync_time")) > 0, 30000));
		// the server holds the device that the sign-in registered
		assertTrue(await(() -> serverGet("/self/mobile_devices", ALICE).contains("\"total\":1"), 30000));
	}

	/** The code has no message for an empty address or user name: Login stays off until all are given. */
	@Test
	public void loginStaysOffUntilAddressUserAndPasswordAreGiven() {
		// The licence agreement covers the form on a fresh start, so it is accepted first.
		driver.launch();
		driver.clickText(str(R.string.license_accept));
		View login = driver.top().findViewById(R.id.loginButton);
		driver.type(R.id.loginName, ALICE);
		driver.type(R.id.password, ALICE_PASS);
		// User and password alone are not enough: with no address, Login stays off.
		assertFalse(login.isEnabled());
		driver.type(R.id.address, address());
		driver.type(R.id.loginName, "");
		// Filling the address while emptying the user name still leaves Login off; only all three
		// together turn it on.
		assertFalse(login.isEnabled());
		driver.type(R.id.loginName, ALICE);
		assertTrue(login.isEnabled());
	}

	@Test
	public void wrongPasswordAndServerDownStayOnTheFormWithTheirMessages() {
		typeLogin(address(), ALICE, "wrong");
		awaitScreen(str(R.string.error_invalid_credentials));
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		// The failed attempt clears the password field, so the next try must type it again.
		assertEquals("", text(R.id.password));
		// A null config means no session was kept after the failure.
		assertNull(FilrAppState.getInstance().getConfig());
		driver.clickText(str(R.string.ok));

		int port = server.getPort();
		// With the server stopped, the same form is reused with the password retyped, so the
		// failure is the connection, not the credentials.
		server.stop();
		driver.type(R.id.password, ALICE_PASS);
		driver.click(R.id.loginButton);
		awaitScreen(str(R.string.error_connect_failed));
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertNull(FilrAppState.getInstance().getConfig());
	}

	private String text(int id) {
		return ((android.widget.TextView) driver.top().findViewById(id)).getText().toString();
	}
}
