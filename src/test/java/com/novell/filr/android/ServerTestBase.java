/*
 * Gives every test a fresh stub server on a free port and a fresh AppDriver, and stops the server
 * afterwards. Also holds the sign-in steps that many tests share. serverCall lets a test act on
 * the server as another client over HTTPS, through one socket factory that is built on first use
 * and shared by all tests in the JVM.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubServer;

/**
 * Test helper: the replacement server from stubs/server on a free port, with the app's JVM
 * trusting its certificate, and the app started as a device starts it.
 */
public abstract class ServerTestBase extends AppTestBase {
	protected StubServer server;
	protected AppDriver driver;

	@Before
	public void startServer() throws Exception {
		StubServer.useTrustStore();
		// Port 0 lets the server choose a free port; address() reads the chosen port back.
		server = StubServer.start(0, Paths.get("stubs/server/users.properties"), null);
		server.setLogging(false);
		driver = new AppDriver();
	}

	@After
	public void stopServer() {
		// The null check covers a setup that failed before start returned, so the teardown does
		// not throw over the real failure.
		if (server != null) {
			server.stop();
		}
	}

	/** A condition that may call the server. */
	protected interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Turns any exception from the check into an AssertionError. Checks can then run inside
	 * lambdas that may not throw checked exceptions, and a failing server call fails the test.
	 */
	protected static boolean holds(Check check) {
		try {
			return check.holds();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected String address() {
		// Host and port only, with no scheme; this is what the login form's address field
		// receives.
		return "localhost:" + server.getPort();
	}

	/** From the start on a fresh install: accepts the licence and fills and sends the login form. */
	protected Activity typeLogin(String address, String user, String password) {
		driver.launch();
		driver.clickText(driver.top().getString(R.string.license_accept));
		driver.type(R.id.address, address);
		driver.type(R.id.loginName, user);
		driver.type(R.id.password, password);
		driver.click(R.id.loginButton);
		return driver.top();
	}

	/** Signs alice in from the start and waits for the home dashboard. */
	protected Activity signIn() {
		typeLogin(address(), "alice", "alice-pass");
		// Waits up to 30 s of real time for the home pager; the screen dump is the failure
		// message.
		assertTrue(driver.screen(), driver.waitFor(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
		return driver.top();
	}

	/** The server's trust store, for the tests' own calls (the app replaces the JVM's defaults). */
	private static SSLSocketFactory tls;

	/**
	 * A plain HTTPS call on the server's REST API as this user (password "<user>-pass"), as another
	 * client of theirs, with a JSON ("{...}"), form ("a=b") or raw body (on a path with a query,
	 * as an upload); returns the answer's body. A status of 400 or more is an IOException.
	 */
	protected byte[] serverCall(String user, String method, String path, byte[] body) throws IOException {
		// path is appended straight after "/rest", so it must begin with "/" and may carry a
		// query.
		HttpsURLConnection c = (HttpsURLConnection) new URL(server.baseUrl() + "/rest" + path).openConnection();
		c.setSSLSocketFactory(tls());
		// Only the host name localhost passes verification.
		c.setHostnameVerifier((host, session) -> "localhost".equals(host));
		c.setRequestMethod(method);
		// Basic auth from the naming rule: user bob sends "bob:bob-pass", Base64-encoded.
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + user + "-pass").getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			// The JSON test comes first. "{\"a\":1}" is sent as JSON even on a path with a query;
			// "a=b" on a path with no "?" is a form; any other body on a path with "?" is
			// octet-stream. An empty body is decided by the path alone.
			c.setRequestProperty("Content-Type", body.length > 0 && body[0] == '{' ? "application/json"
					: path.contains("?") ? "application/octet-stream" : "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		// For a status of 400 or more the body is on the error stream; getInputStream would throw
		// instead.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			// Either stream may be null, for example when there is no body, and is then read as
			// empty.
			byte[] answer = in == null ? new byte[0] : in.readAllBytes();
			if (status >= 400) {
				throw new IOException(method + " " + path + " -> " + status + " " + new String(answer, StandardCharsets.UTF_8));
			}
			return answer;
		}
	}

	/** serverCall with text in and out. */
	protected String serverCall(String user, String method, String path, String body) throws IOException {
		// A null body stays null, so no request body is written, as for a GET.
		return new String(serverCall(user, method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

	/**
	 * Lazy and synchronized: the factory is built once, and the static field shares it across
	 * tests and threads.
	 */
	private static synchronized SSLSocketFactory tls() throws IOException {
		if (tls == null) {
			try (InputStream in = Files.newInputStream(StubServer.trustStore())) {
				KeyStore trust = KeyStore.getInstance("PKCS12");
				trust.load(in, StubServer.trustStorePassword().toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trust);
				// Only the trust managers are replaced; passing null keeps the default key
				// managers and random source.
				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, tmf.getTrustManagers(), null);
				tls = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return tls;
	}
}
