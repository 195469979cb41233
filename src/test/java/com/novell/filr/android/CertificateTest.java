package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job 3: an address that the server's certificate does not name (the stub's certificate names
 * DNS:localhost only, so 127.0.0.1 does not match). On a device the app's hostname verifier
 * throws its ServiceRuntimeException out of the connection and the code shows its
 * untrusted-certificate dialog. Under Robolectric the connection is the JDK's HttpsURLConnection,
 * which hands that exception back wrapped in a plain RuntimeException (so the code does not see a
 * certificate failure), and the JDK 17 TLS session cannot give the deprecated
 * getPeerCertificateChain() the verifier reads the certificate with (so Continue would have no
 * certificate to trust). The dialog and its Continue/Cancel cannot be reached here; what the test
 * holds is that nothing is signed in and no request reaches the server.
 */
public class CertificateTest extends SessionTestBase {
	@Test
	public void aHostTheCertificateDoesNotNameIsNotSignedIn() {
		typeLogin("127.0.0.1:" + server.getPort(), ALICE, ALICE_PASS);
		awaitScreen(str(R.string.mainpage_login_failed_label));
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		assertNull(FilrAppState.getInstance().getConfig());
		assertEquals(0, server.answered());
	}
}
