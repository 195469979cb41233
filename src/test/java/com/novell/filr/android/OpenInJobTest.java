package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Open a file in another app, as the server's policy allows. */
public class OpenInJobTest extends FileJobsTestBase {

	/** Signs in, opens the file from My Files and taps the file view's open button. */
	private Intent openInOtherApp(String name) throws Exception {
		openMyFiles(name);
		openFile(name);
		// The list returned here is dropped; only the intents gathered after the tap go into
		// started.
		startedActivities();
		clickOption(text(R.string.label_open_external));
		List<Intent> started = new ArrayList<>();
		// addAll is true only when new intents arrived, so polling stops on the first started
		// activity, on any toast, or at the 5000 limit.
		until(() -> started.addAll(startedActivities()) || ShadowToast.shownToastCount() > 0, 5000);
		// The last intent started wins; null means nothing was started, as when only a toast
		// appeared.
		return started.isEmpty() ? null : started.get(started.size() - 1);
	}

	@Test
	public void openHandsTheFileToAViewerThroughTheFileProvider() throws Exception {
		installApp("org.example.viewer", Intent.ACTION_VIEW, "text/plain");
		seed("notes.txt", "hello other app");
		Intent view = openInOtherApp("notes.txt");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The read grant is what lets the receiving app open the content URI that is read back
		// next.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("hello other app", readUri(view.getData()));
	}

	@Test
	public void selectedAppsPolicyOffersOnlyTheAllowedApps() throws Exception {
		server.setOpenInApps("selected", "org.example.viewer");
		installApp("org.example.viewer", Intent.ACTION_VIEW, "text/plain");
		installApp("org.example.other", Intent.ACTION_VIEW, "text/plain");
		seed("notes.txt", "only for the allowed app");
		Intent chooser = openInOtherApp("notes.txt");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.viewer", target.getPackage());
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Under the selected-apps policy, the other installed viewer must not appear among the
		// chooser's extra targets.
		assertEquals(0, others.length);
		assertEquals("only for the allowed app", readUri(target.getData()));
	}

	@Test
	public void withNoAppThatOpensTheFileTheUserIsTold() throws Exception {
		seed("notes.txt", "nobody opens this");
		assertNull(openInOtherApp("notes.txt"));
		assertEquals("No app can open notes.txt.", ShadowToast.getTextOfLatestToast());
	}

	/** A server that forbids opening in other apps: no open, send or print is offered. */
	@Test
	public void serverThatForbidsOtherAppsHidesOpenSendAndPrint() throws Exception {
		server.setOpenInApps("none");
		installApp("org.example.viewer", Intent.ACTION_VIEW, "text/plain");
		// A send handler is installed as well, so the missing send and print entries come from the
		// policy and not from a lack of apps.
		installApp("com.novell.iprint.android", Intent.ACTION_SEND, "text/plain");
		seed("notes.txt", "stays here");
		openMyFiles("notes.txt");
		itemMenu("notes.txt");
		assertTrue(menuOffers(text(R.string.details)));
		assertFalse(menuOffers(text(R.string.menu_send_to)));
		assertFalse(menuOffers(text(R.string.file_action_iprint)));
		tapText(text(R.string.details));
		driver.top().onBackPressed();
		driver.settle();
		openFile("notes.txt");
		assertNotNull(option(text(R.string.details)));
		assertNull(option(text(R.string.label_open_external)));
	}
}
