package com.novell.filr.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Paths;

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
		server = StubServer.start(0, Paths.get("stubs/server/users.properties"), null);
		server.setLogging(false);
		driver = new AppDriver();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	protected String address() {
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
		assertTrue(driver.screen(), driver.waitFor(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
		return driver.top();
	}
}
