/*
 * Signs in by an address that the certificate does not name, so the untrusted-certificate dialog
 * appears. Each test then taps one button and checks which activity is on top and whether
 * FilrAppState holds a config.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * An address that the server's certificate does not name (the stub's certificate names
 * DNS:localhost only, so 127.0.0.1 does not match) gets the untrusted-certificate dialog;
 * Continue trusts the certificate and signs in, Cancel does not.
 */
public class CertificateTest extends SessionTestBase {
	private void typeMismatchedHost() {
		typeLogin("127.0.0.1:" + server.getPort(), ALICE, ALICE_PASS);
		awaitScreen(str(R.string.untrusted_cert));
	}

	@Test
	public void continueTrustsTheCertificateAndSignsIn() {
		typeMismatchedHost();
		driver.clickText(str(R.string.str_continue));
		awaitTop(FilrHomePagerActivity.class);
		// A config in FilrAppState shows that the sign-in completed.
		assertNotNull(FilrAppState.getInstance().getConfig());
	}

	@Test
	public void cancelSignsNothingIn() {
		typeMismatchedHost();
		driver.clickText(str(R.string.cancel));
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		// With Cancel, the login screen stays on top and no config is set.
		assertNull(FilrAppState.getInstance().getConfig());
	}
}
