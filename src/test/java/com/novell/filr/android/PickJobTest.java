/*
 * Tests the app acting as a file picker for other apps. startPicker resolves an openable
 * GET_CONTENT request and starts the one activity that handles it. pick waits for a file in the
 * picker dialog's list, scrolls to it and taps it. resultFiles checks the finished picker's result
 * and reads back each returned content URI. The tests cover a single pick, two picks in
 * multi-select, a cleared selection, and a picker started before sign-in that asks for the login
 * first and returns nothing on Cancel.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.novell.filr.android.service.FilrItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Pick a file for another app. */
public class PickJobTest extends FileJobsTestBase {

	/**
	 * Another app asks for content: the system resolves the request to this app's picker, which
	 * starts (returned: the screen then on top).
	 */
	private Activity startPicker() {
		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
				.addCategory(Intent.CATEGORY_OPENABLE);
		List<ResolveInfo> apps = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(getContent, PackageManager.MATCH_DEFAULT_ONLY);
		// Exactly one activity must answer the request, and it must be the app's main activity;
		// the request is then made explicit so that one starts.
		assertEquals(1, apps.size());
		assertEquals(FilrMainActivity.class.getName(), apps.get(0).activityInfo.name);
		getContent.setClassName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name);
		return driver.start(getContent);
	}

	/** The picker's list and the position of the file in it, or null while it isn't listed. */
	private Object[] pickerRow(String name) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing are searched; each one's decor view is scanned for its
			// ListView.
			ListView list = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
			// The loop ends at once when a dialog has no list.
			for (int i = 0; list != null && i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				if (item instanceof FilrItem && name.equals(((FilrItem) item).getName())) {
					// The pair is the list and the row index, which pick uses to scroll.
					return new Object[] { list, i };
				}
			}
		}
		return null;
	}

	/** Scrolls the picker's list (it shows a row or two at a time) to the file, and taps it. */
	private void pick(String name) {
		// Waits up to 8000 for the file to be listed, failing with the file's name in the message.
		assertTrue("the picker lists no " + name, until(() -> pickerRow(name) != null, 8000));
		// The row is looked up again now that it is listed, then selected so that it scrolls into
		// view; settling lets the tap find its text on screen.
		Object[] row = pickerRow(name);
		((ListView) row[0]).setSelection((Integer) row[1]);
		driver.settle();
		tapText(name);
	}

	/** The content URIs of the picker's result, with the bytes that the calling app reads. */
	private List<String> resultFiles(Activity picker) throws Exception {
		// The picker finishes by itself after Select, and its result code and intent are then read
		// from the shadow.
		assertTrue(until(picker::isFinishing, 8000));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// Without the read grant, the calling app could not open the URIs read here.
		assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		List<String> files = new ArrayList<>();
		ClipData clip = result.getClipData();
		// There is one clip item per picked file, in the order picked, which the two-file test
		// relies on.
		for (int i = 0; i < clip.getItemCount(); i++) {
			files.add(readUri(clip.getItemAt(i).getUri()));
		}
		return files;
	}

	@Test
	public void pickingAFileReturnsItsContentUri() throws Exception {
		seed("notes.txt", "picked text", "other.txt", "not picked");
		signIn();
		Activity picker = startPicker();
		pick("notes.txt");
		driver.clickText(text(R.string.select));
		assertEquals(List.of("picked text"), resultFiles(picker));
		// The intent's data also carries the first picked file, here the only one.
		assertEquals("picked text", readUri(shadowOf(picker).getResultIntent().getData()));
	}

	@Test
	public void pickingTwoInMultiSelectReturnsBoth() throws Exception {
		seed("notes.txt", "picked text", "other.txt", "second pick", "third.txt", "not picked");
		signIn();
		Activity picker = startPicker();
		pick("notes.txt");
		pick("other.txt");
		assertTrue(driver.screen().contains("2 selected"));
		driver.clickText(text(R.string.select));
		assertEquals(List.of("picked text", "second pick"), resultFiles(picker));
	}

	@Test
	public void aClearedSelectionReturnsNothing() throws Exception {
		seed("notes.txt", "picked text");
		signIn();
		Activity picker = startPicker();
		pick("notes.txt");
		// Clearing empties the selection, so Select ends the picker with RESULT_CANCELED.
		driver.clickText(text(R.string.clear_selection));
		driver.clickText(text(R.string.select));
		assertTrue(until(picker::isFinishing, 8000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	/** Before anyone signed in, the picker asks for the sign-in first; Cancel returns nothing. */
	@Test
	public void pickerNeedsASessionAndCancelReturnsNothing() throws Exception {
		seed("notes.txt", "picked text");
		// With no session, the request lands on the login screen; the license must be accepted and
		// the full form filled in.
		assertEquals(FilrLoginActivity.class, startPicker().getClass());
		driver.clickText(text(R.string.license_accept));
		driver.type(R.id.address, address());
		driver.type(R.id.loginName, "alice");
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
		// After sign-in the picker comes up by itself and is taken as ready once its list holds
		// the seeded file.
		assertTrue(until(() -> pickerRow("notes.txt") != null, 10000));
		Activity picker = driver.top();
		assertEquals(FilrMainActivity.class, picker.getClass());
		// The picker is the only screen (another app started it), so it closes without the driver.
		View cancel = null;
		// Scans every dialog shown and keeps the Cancel button of the last one still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			cancel = dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text(R.string.cancel)) : cancel;
		}
		cancel.performClick();
		// Idling lets the click's work run, after which the picker is finishing with
		// RESULT_CANCELED.
		AppDriver.idle();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
