/*
 * Tests how configuration pushed by a device management agent reaches the login screen.
 * installAgent registers the agent package signed with certificates the app accepts or with
 * another one. applyConfig then starts the APPLY_CONFIG intent from a given sender. The tests
 * check which fields are filled and locked, whether screen capture and "send to" follow the rules,
 * and that untrusted senders change nothing. A sign-in that is already active is ended by a new
 * config. A MobileIron config is started straight on the config service.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.novell.common.mdmconfig.MdmConfigureActivity;
import com.novell.common.mdmconfig.SignatureVerifier;
import com.novell.filr.android.service.FilrMdmConfigService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;

/** Configuration from a device management agent (ZENworks) fills and locks the login. */
public class ManagedConfigJobTest extends JobsTestBase {
	private static final String AGENT = "net.notify.zenworks";

	/** Installs the agent's package, signed with the trusted certificates or with another one. */
	private void installAgent(boolean trusted) {
		// The accepted certificates are read through reflection from SignatureVerifier's private
		// static field. The trusted case signs the package with its first two entries.
		String[] certs = ReflectionHelpers.getStaticField(SignatureVerifier.class, "TRUSTED_SIGNATURES");
		PackageInfo agent = new PackageInfo();
		agent.packageName = AGENT;
		agent.signatures = trusted ? new Signature[] { new Signature(certs[0]), new Signature(certs[1]) }
				: new Signature[] { new Signature("3082") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(agent);
	}

	/** The agent answers the app's request: it starts the APPLY_CONFIG intent with a config. */
	private void applyConfig(String sender, String... keysAndValues) {
		Bundle config = new Bundle();
		// The arguments alternate key and value, and every value is put into the bundle as a
		// string.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The intent targets MdmConfigureActivity explicitly and carries the values under the
		// "config" extra. driver.startFrom sends it as if from the sender package.
		Intent apply = new Intent("com.novell.filr.android.APPLY_CONFIG")
				.setClass(RuntimeEnvironment.getApplication(), MdmConfigureActivity.class).putExtra("config", config);
		driver.startFrom(sender, apply);
	}

	private Activity launchToLogin() {
		driver.launch();
		driver.clickText(driver.top().getString(R.string.license_accept));
		return driver.top();
	}

	private String field(int id) {
		return ((EditText) driver.top().findViewById(id)).getText().toString();
	}

	private boolean secure() {
		// Screen capture is blocked exactly when FLAG_SECURE is set on the top window's
		// attributes.
		return (driver.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
	}

	/** Signs in with the password typed into the (filled) form, then opens My Files. */
	private void signInAndOpenMyFiles() {
		// Only the password is typed, so the address and login name must already come from the
		// config.
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrHomePagerActivity, 30000));
		driver.top().findViewById(R.id.recents_imageView).performClick();
		assertTrue(await(() -> driver.screen().contains("plan.txt"), 30000));
	}

	private void seedPlan() throws Exception {
		Path dir = Files.createTempDirectory("seed");
		Files.writeString(dir.resolve("plan.txt"), "the plan");
		server.seed("alice", dir);
	}

	@Test
	public void trustedAgentConfigFillsAndLocksTheLoginAndAppliesItsRules() throws Exception {
		seedPlan();
		launchToLogin();
		// The first broadcast after launch is the request to the agent. It carries the intent the
		// agent must start to reply, with the APPLY_CONFIG action.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("net.notify.zenworks.REQUEST_CONFIG", request.getAction());
		assertEquals("com.novell.filr.android.APPLY_CONFIG",
				((Intent) request.getParcelableExtra("configIntent")).getAction());

		installAgent(true);
		applyConfig(AGENT, "server", address(), "username", "alice", "configLocked", "true",
				"allowOpenIn", "0", "allowScreenCapture", "0");
		assertTrue(driver.top() instanceof FilrLoginActivity);
		assertEquals(address(), field(R.id.address));
		assertEquals("alice", field(R.id.loginName));
		assertFalse(driver.top().findViewById(R.id.address).isEnabled());
		assertFalse(driver.top().findViewById(R.id.loginName).isEnabled());
		// A locked config disables address and login name but leaves the password open for the
		// user.
		assertTrue(driver.top().findViewById(R.id.password).isEnabled());

		// The screen-capture rule takes effect when a screen resumes (BaseFilrActivity.onResume).
		signInAndOpenMyFiles();
		assertTrue(secure());
		String menu = itemMenuText("plan.txt");
		// allowOpenIn "0" removes the "send to" entry from the item menu.
		assertFalse(menu, menu.contains(driver.top().getString(R.string.menu_send_to)));
	}

	/** configLocked "false", the "user" key, open-in and screen capture allowed. */
	@Test
	public void unlockedConfigLeavesTheFormEditableAndTheRulesOpen() throws Exception {
		seedPlan();
		launchToLogin();
		installAgent(true);
		applyConfig(AGENT, "server", address(), "user", "alice", "configLocked", "false",
				"allowOpenIn", "1", "allowScreenCapture", "1");
		// The "user" key fills the login name just as "username" does.
		assertEquals("alice", field(R.id.loginName));
		assertTrue(driver.top().findViewById(R.id.address).isEnabled());
		assertTrue(driver.top().findViewById(R.id.loginName).isEnabled());
		// Screen capture is still allowed on the login screen itself.
		assertFalse(secure());

		signInAndOpenMyFiles();
		assertFalse(secure());
		String menu = itemMenuText("plan.txt");
		// With allowOpenIn "1" the "send to" entry stays in the menu.
		assertTrue(menu, menu.contains(driver.top().getString(R.string.menu_send_to)));
	}

	/** A config from a sender that the signature check does not trust changes nothing. */
	@Test
	public void untrustedSendersAreRefused() {
		launchToLogin();
		installAgent(false);
		// Two refusals are tested. The first comes from the agent's package name with a signature
		// that is not trusted. The second comes from a package that is not installed at all.
		applyConfig(AGENT, "server", address(), "username", "alice");
		applyConfig("com.example.other", "server", address(), "username", "alice");
		assertTrue(driver.top() instanceof FilrLoginActivity);
		assertEquals("", field(R.id.loginName));
		// Nothing is stored either: the login field stays empty and no admin config is held.
		assertNull(FilrAppState.getInstance().getAdminConfig());
	}

	/** A new config while signed in ends the session and shows it on the login screen. */
	@Test
	public void newConfigWhileSignedInAsksForANewSignIn() {
		signIn();
		installAgent(true);
		applyConfig(AGENT, "server", address(), "username", "bob", "configLocked", "true");
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrLoginActivity, 30000));
		// The signed-in session is ended, so no config remains.
		assertNull(FilrAppState.getInstance().getConfig());
		assertEquals("bob", field(R.id.loginName));
		assertFalse(driver.top().findViewById(R.id.loginName).isEnabled());
	}

	/** MobileIron hands its config straight to the service; the app owns the permission it checks. */
	@Test
	public void mobileIronConfigReachesTheServiceDirectly() {
		launchToLogin();
		Bundle config = new Bundle();
		config.putString("server", address());
		config.putString("username", "alice");
		// The service is started directly with the HANDLE_CONFIG action. No agent package is
		// installed and no activity is involved.
		RuntimeEnvironment.getApplication().startService(new Intent("com.mobileiron.HANDLE_CONFIG")
				.setClass(RuntimeEnvironment.getApplication(), FilrMdmConfigService.class).putExtra("config", config));
		assertTrue(await(() -> "alice".equals(field(R.id.loginName)), 30000));
		// The login name is disabled even though no configLocked key was sent.
		assertFalse(driver.top().findViewById(R.id.loginName).isEnabled());
	}
}
