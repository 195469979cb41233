/*
 * Plays the part of another app sharing files or text into this one. Each test builds the share
 * intent, checks that UploadActivity is its only target and starts it. After upload is pressed, it
 * reads from the server what arrived. The last two tests share while signed out and on a fresh
 * install, where sign-in comes first and the upload screen follows.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Another app shares into this one. */
public class ShareIntoAppJobTest extends UploadTestBase {
	private static final byte[] REPORT = "quarterly report".getBytes(StandardCharsets.UTF_8);

	/**
	 * Another app's share, as the system hands it to the activity the user picked in the
	 * chooser: the streams (or text) also go into the intent's ClipData.
	 */
	private void share(Intent intent) {
		// Resolves the intent against the registered activity filters. Exactly one target,
		// UploadActivity, is required.
		List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals(1, targets.size());
		assertEquals(UploadActivity.class.getName(), targets.get(0).activityInfo.name);
		// An explicit component, as the intent would carry once the user has picked this app.
		intent.setClassName(RuntimeEnvironment.getApplication(), UploadActivity.class.getName());
		// Calls the framework's hidden migrateExtraStreamToClipData by reflection, as the system
		// does before delivery, so code that reads ClipData sees the streams.
		ReflectionHelpers.callInstanceMethod(intent, "migrateExtraStreamToClipData",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
		driver.start(intent);
	}

	@Test
	public void aSharedFileIsUploaded() throws Exception {
		home();
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, document("report.txt", REPORT)));
		waitForScreen("report.txt");
		upload();
		// Polls for up to 10 s until the listing for -100 holds one file, then compares its bytes.
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		assertArrayEquals(REPORT, content(-100, "report.txt"));
	}

	@Test
	public void twoSharedFilesAreUploaded() throws Exception {
		home();
		ArrayList<Uri> streams = new ArrayList<>();
		streams.add(document("a.txt", "A".getBytes(StandardCharsets.UTF_8)));
		streams.add(document("b.txt", REPORT));
		// ACTION_SEND_MULTIPLE takes an ArrayList of Uris under EXTRA_STREAM; the second file
		// reuses REPORT.
		share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		upload();
		assertTrue(until(() -> files(-100).size() == 2, 10000));
		assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), content(-100, "a.txt"));
		assertArrayEquals(REPORT, content(-100, "b.txt"));
	}

	/** Text without a stream is saved as a .txt file named after its first words. */
	@Test
	public void sharedTextIsSavedAsATextFile() throws Exception {
		home();
		String text = "Buy milk and bread today please";
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		// The expected name from the shared text: "Buy milk and bread today please" becomes "Buy
		// milk and.txt".
		waitForScreen("Buy milk and.txt");
		upload();
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		assertEquals(text, new String(content(-100, "Buy milk and.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void signedOutTheUserSignsInFirstAndTheUploadGoesOn() throws Exception {
		home();
		signOut();
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, document("report.txt", REPORT)));
		// A share while signed out lands on the login screen first.
		assertTrue(driver.screen(), driver.top() instanceof FilrLoginActivity);
		signInAgain();
		// After sign-in the app goes on to UploadActivity with the pending share, within 10 s.
		assertTrue(driver.screen(), until(() -> driver.top() instanceof UploadActivity, 10000));
		waitForScreen("report.txt");
		upload();
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		// Compared as sets, so report.txt must be the only file and no extra upload may appear.
		assertEquals(new HashSet<>(Arrays.asList("report.txt")), new HashSet<>(files(-100)));
	}

	/** On a fresh install the share leads to the licence and sign-in; the upload then goes to My Files. */
	@Test
	public void onAFreshInstallTheShareSignsInAndUploads() throws Exception {
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, document("report.txt", REPORT)));
		assertTrue(driver.screen(), driver.top() instanceof FilrLoginActivity);
		// A fresh install shows the licence first, then the empty form: the address and login name
		// are typed here, and signInAgain completes the sign-in.
		driver.clickText(driver.top().getString(R.string.license_accept));
		driver.type(R.id.address, address());
		driver.type(R.id.loginName, "alice");
		signInAgain();
		assertTrue(driver.screen(), until(() -> driver.top() instanceof UploadActivity, 10000));
		waitForScreen("report.txt");
		upload();
		assertTrue(until(() -> files(-100).size() == 1, 10000));
		assertArrayEquals(REPORT, content(-100, "report.txt"));
	}
}
