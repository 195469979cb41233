/*
 * Tests the licence agreement shown on the first start. Accepting shows what's new once and is
 * remembered across a new start. Declining closes the app, stores no acceptance, and the next
 * launch asks again. A stored app version lowered to 0 stands for an upgrade and brings what's new
 * back. The expected what's-new text is read from the same raw resource the app ships.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The licence agreement on the first start, and what the answer to it does. */
public class LicenceTest extends SessionTestBase {
	/**
	 * Accepting once is enough: the next start goes straight to the login screen with neither
	 * dialog.
	 */
	@Test
	public void acceptIsRememberedAndTheFirstStartShowsWhatsNew() throws Exception {
		driver.launch();
		// No line of the first screen's dump is exactly the Save label.
		assertFalse(driver.screen(), driver.screen().contains("  " + str(R.string.save) + "\n"));
		driver.clickText(str(R.string.license_accept));
		String screen = driver.screen();
		assertFalse(screen, screen.contains(str(R.string.license_agreement)));
		assertTrue(screen, screen.contains(str(R.string.what_is_new_label)));
		// The first line of R.raw.whatsnew must appear, which shows the dialog's body and not only
		// its title.
		assertTrue(screen, screen.contains(firstLineOfWhatsNew()));
		driver.clickText(str(R.string.ok));
		// After OK, the login form is shown with both its button and its address field.
		assertTrue(driver.screen(), isShown(R.id.loginButton) && isShown(R.id.address));

		newStart();
		screen = driver.screen();
		// The launch lands directly on FilrLoginActivity with no other screen before it.
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertFalse(screen, screen.contains(str(R.string.license_agreement)));
		assertFalse(screen, screen.contains(str(R.string.what_is_new_label)));
	}

	/** Decline closes the app and stores nothing, so the next start asks again. */
	@Test
	public void declineClosesTheAppAndTheNextStartAsksAgain() throws Exception {
		driver.launch();
		// The licence dialog's negative button is the decline.
		clickInDialog(R.id.negativeButton);
		assertTrue(driver.isEmpty());
		// The check reads false both when the key is absent and when it is stored as false.
		assertFalse(app().getSharedPreferences("eula_prefs", Context.MODE_PRIVATE).getBoolean("eula_key", false));

		endProcess();
		// A fresh driver after endProcess starts the app as a cold launch.
		driver = new AppDriver();
		driver.launch();
		assertTrue(driver.screen(), driver.screen().contains(str(R.string.license_agreement)));
	}

	/** An upgrade (a stored version below the installed one) shows what's new once more. */
	@Test
	public void anUpgradeShowsWhatsNewAgain() throws Exception {
		driver.launch();
		driver.clickText(str(R.string.license_accept));
		driver.clickText(str(R.string.ok));
		leaveApp();
		// as an older install leaves it
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("version", 0).commit();
		endProcess();
		driver = new AppDriver();
		driver.launch();
		// Only the what's-new line is checked here, not the licence.
		assertTrue(driver.screen(), driver.screen().contains(firstLineOfWhatsNew()));
	}

	private String firstLineOfWhatsNew() throws Exception {
		// Reads the raw resource with the platform's default charset. try-with-resources closes
		// the stream.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app().getResources().openRawResource(R.raw.whatsnew)))) {
			return in.readLine();
		}
	}
}
