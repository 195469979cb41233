/*
 * Covers three ways the sign-in screen behaves at start: a saved password signs in at the next
 * start with no typing, a sign-in without a saved password leaves a filled form waiting for the
 * password, and managed app restrictions fill and lock the form and then sign in at each start.
 * Each test signs in, then uses newStart to start the app again and checks the screen it reaches.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.TextView;

import com.novell.filr.android.prefs.FilrPreferences;

import org.junit.Test;

/** Signing in with no typing, from a saved password or from managed app restrictions. */
public class AutoSignInTest extends SessionTestBase {
	@Test
	public void savedPasswordSignsInAtTheNextStartWithNoTyping() throws Exception {
		signInSavingPassword();
		// The next start must reach the home screen and show the user's name with no input.
		newStart();
		awaitTop(FilrHomePagerActivity.class);
		assertTrue(driver.screen(), driver.screen().contains("Alice"));
	}

	/** Without a saved password the next start fills the form and waits for the password. */
	@Test
	public void withoutSavedPasswordTheNextStartWaitsOnTheForm() throws Exception {
		signIn();
		newStart();
		driver.settle();
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertEquals(ALICE, text(R.id.loginName));
		assertEquals(address(), text(R.id.address));
		assertEquals("", text(R.id.password));
		// No config means no session was made without the password.
		assertNull(FilrAppState.getInstance().getConfig());
	}

	/** An MDM's restrictions fill and lock the form; once signed in, each start signs in by itself. */
	@Test
	public void managedRestrictionsFillLockAndSignIn() throws Exception {
		Bundle restrictions = new Bundle();
		restrictions.putString("server", address());
		restrictions.putString("username", ALICE);
		restrictions.putString("password", ALICE_PASS);
		restrictions.putBoolean("config_locked", true);
		// The restrictions are set on the shadow RestrictionsManager before launch, so the first
		// start already reads them.
		shadowOf((RestrictionsManager) app().getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(restrictions);

		driver.launch();
		// The form is reached only after the license is accepted.
		driver.clickText(str(R.string.license_accept));
		assertEquals(address(), text(R.id.address));
		assertEquals(ALICE, text(R.id.loginName));
		assertEquals(ALICE_PASS, text(R.id.password));
		assertFalse(driver.top().findViewById(R.id.address).isEnabled());
		assertFalse(driver.top().findViewById(R.id.password).isEnabled());
		// The save-password box is hidden when the config is locked.
		assertFalse(isShown(R.id.savePasswordCB));
		driver.click(R.id.loginButton);
		awaitTop(FilrHomePagerActivity.class);
		// a locked password from the config is never saved
		assertEquals("", FilrPreferences.getPassword(app()));

		newStart();
		awaitTop(FilrHomePagerActivity.class);
		assertTrue(driver.screen(), driver.screen().contains("Alice"));
	}

	/**
	 * Reads from the top screen; a view with this id that is not a TextView throws
	 * ClassCastException.
	 */
	private String text(int id) {
		return ((TextView) driver.top().findViewById(id)).getText().toString();
	}
}
