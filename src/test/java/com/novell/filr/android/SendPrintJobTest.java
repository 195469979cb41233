/*
 * Checks the two item-menu actions that hand a file to another app: Send To, which goes through
 * the system chooser, and Print, which goes straight to a print app. Each test installs a
 * receiving app, seeds a file and opens it in My Files, then picks the entry. It then inspects the
 * last intent the app started, down to reading the bytes behind the shared Uri.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Send a copy of a file to another app, and print it with the print app. */
public class SendPrintJobTest extends FileJobsTestBase {

	/** Chooses the item menu entry and returns the activity that the app then starts. */
	private Intent chooseFromItemMenu(String name, String entry) {
		// The result is thrown away; the list used below is gathered only after the menu entry has
		// been clicked.
		startedActivities();
		itemMenu(name);
		clickMenu(entry);
		List<Intent> started = new ArrayList<>();
		// until polls for up to 30 s. addAll returns true as soon as a poll adds any started
		// intent, so the wait ends at the first non-empty batch.
		assertTrue(until(() -> started.addAll(startedActivities()), 30000));
		// The last intent added is taken as the app's answer to the menu entry.
		return started.get(started.size() - 1);
	}

	@Test
	public void sendToHandsACopyThroughTheChooser() throws Exception {
		// A receiver for ACTION_SEND of text/plain, so the chooser has a target.
		installApp("org.example.mail", Intent.ACTION_SEND, "text/plain");
		seed("notes.txt", "a copy to send");
		openMyFiles("notes.txt");
		itemMenu("notes.txt");
		// The print entry must not be offered, because only the mail receiver is installed.
		assertFalse(menuOffers(text(R.string.file_action_iprint)));
		Intent chooser = chooseFromItemMenu("notes.txt", text(R.string.menu_send_to));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("org.example.mail", send.getPackage());
		// The read grant must be on the inner intent, or the receiving app could not open the
		// content Uri.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("a copy to send", readUri((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void printHandsTheFileToThePrintApp() throws Exception {
		// Installing this package name is what makes the print entry appear in the menu.
		installApp("com.novell.iprint.android", Intent.ACTION_SEND, "text/plain");
		seed("notes.txt", "to the printer");
		openMyFiles("notes.txt");
		// Print starts ACTION_SEND directly, with no chooser around it.
		Intent print = chooseFromItemMenu("notes.txt", text(R.string.file_action_iprint));
		assertEquals(Intent.ACTION_SEND, print.getAction());
		assertEquals("com.novell.iprint.android", print.getPackage());
		assertTrue((print.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("to the printer", readUri((Uri) print.getParcelableExtra(Intent.EXTRA_STREAM)));
	}
}
