/*
 * Both tests browse online first so that listings get stored, then stop the server. Folders
 * already visited must still list their rows and show the offline markers. A folder opened for the
 * first time offline shows its path header but only a timeout message and none of its rows.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Browsing what was already visited while the server is down. */
public class OfflineTest extends BrowsingTestBase {
	@Test
	public void visitedCollectionsAndFoldersShowTheirCachedRowsAndTheOfflineIndicator() throws Exception {
		seed("alice", "Docs/notes.txt", "hello", "readme.txt", "read me");
		signIn();
		openMyFiles("Docs");
		clickRow("Docs");
		awaitShown("notes.txt");
		// The two Backs go from Docs to My Files and then to the home screen, so the offline pass
		// reopens everything from the start.
		back();
		back();
		server.stop();

		openMyFiles("readme.txt");
		clickRow("Docs");
		awaitShown("notes.txt");
		// Refreshing with the server down is what brings up the offline status text checked next.
		pullToRefresh();
		awaitShown(str(R.string.offlineStatus));
		assertTrue(driver.screen(), shows("notes.txt") && shows("/My Files/Docs"));
		back();
		assertTrue(driver.screen(), shows("readme.txt") && shows(str(R.string.offlineStatus)));
		back();
		assertEquals(FilrHomePagerActivity.class, driver.top().getClass());
		assertTrue(driver.top().findViewById(R.id.offline_imageView).isShown());
		assertFalse(driver.top().findViewById(R.id.addUpload_imageView).isShown());
	}

	@Test
	public void aFolderNeverVisitedShowsNoRowsButThatLoadingFailedWithTheServerDown() throws Exception {
		seed("alice", "Docs/notes.txt", "hello", "Docs/Sub/inner.txt", "x");
		signIn();
		openMyFiles("Docs");
		clickRow("Docs");
		awaitShown("Sub");
		server.stop();
		// Sub was listed inside Docs but never opened, so none of its own contents were stored
		// before the server stopped.
		clickRow("Sub");
		awaitShown("/My Files/Docs/Sub");
		awaitShown(str(R.string.listing_timed_out));
		assertFalse(shows("inner.txt"));
	}
}
