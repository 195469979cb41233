/*
 * Checks a fresh install's first screen: the application is FilrApplication, launch lands on
 * FilrLoginActivity, and the screen shows the licence text with its accept and decline buttons.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The program's start on a fresh install: the login screen with the licence agreement over it. */
public class StartTest extends AppTestBase {
	@Test
	public void freshInstallShowsLoginWithLicenceAgreement() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FilrApplication);
		AppDriver driver = new AppDriver();
		Activity top = driver.launch();
		assertEquals(FilrLoginActivity.class, top.getClass());
		String screen = driver.screen();
		// The texts are read from the activity's resources, so the check follows whatever the
		// strings hold.
		assertTrue(screen, screen.contains(top.getString(R.string.license_agreement)));
		assertTrue(screen, screen.contains(top.getString(R.string.license_accept)));
		assertTrue(screen, screen.contains(top.getString(R.string.license_decline)));
	}
}
