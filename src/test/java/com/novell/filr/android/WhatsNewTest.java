/*
 * Drives the app through the what's-new screens against seeded server content. The tests check
 * newest-first order within a collection, opening a file full-screen and on a wide screen beside
 * the list, and which files the All and Shared collections include. Each test seeds files first
 * and only then signs in.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** What's new, by collection. */
public class WhatsNewTest extends BrowsingTestBase {
	@Test
	public void aCollectionListsItsRecentlyChangedFilesNewestFirstAndOneOpens() throws Exception {
		seed("alice", "Docs/notes.txt", "hello");
		// The seeds must differ in time so that summary.txt is strictly newer; the order check
		// below depends on it.
		nextSecond();
		seed("alice", "Reports/summary.txt", "sum");
		signIn();
		clickRow(str(R.string.what_is_new_label));
		clickRow(str(R.string.my_files));
		assertEquals(WhatsNewFileListActivity.class, driver.top().getClass());
		awaitShown("notes.txt");
		String list = driver.screen();
		// Expected order is summary.txt, Reports, notes.txt, Docs: the newest file first, each
		// file name ahead of its folder's name.
		assertTrue(list, list.indexOf("summary.txt") < list.indexOf("Reports") && list.indexOf("Reports") < list.indexOf("notes.txt")
				&& list.indexOf("notes.txt") < list.indexOf("Docs"));
		clickRow("notes.txt");
		await("the viewer", () -> driver.top() instanceof FileViewActivity);
		assertEquals("notes.txt", driver.top().getTitle());
	}

	/** On a wide screen the file opens beside the list, and its header adds it to downloads. */
	@Test
	@Config(qualifiers = "w640dp-h400dp", shadows = DeviceStorageShadow.class)
	public void onAWideScreenTheOpenFilesDownloadButtonAddsItToDownloads() throws Exception {
		seed("alice", "Docs/notes.txt", "hello");
		signIn();
		clickRow(str(R.string.what_is_new_label));
		clickRow(str(R.string.my_files));
		awaitShown("notes.txt");
		clickRow("notes.txt");
		// On the wide layout the list activity stays on top and the file opens inside it, instead
		// of in a separate viewer.
		assertEquals(WhatsNewMainActivity.class, driver.top().getClass());
		await("the file beside the list", () -> driver.top().findViewById(R.id.downloadFileButton).isShown());
		driver.click(R.id.downloadFileButton);
		await("the download", () -> str(R.string.file_added_download).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void allListsEveryCollectionAndSharedOnlyWhatOthersShared() throws Exception {
		seed("alice", "readme.txt", "read me");
		seed("bob", "Team/plan.txt", "plan", "private.txt", "bob only");
		// Only Team is shared with alice, so private.txt stays hidden, while plan.txt and alice's
		// own readme.txt both appear under All.
		share("bob", "binders", idOf("bob", -100, "Team"), "alice", "VIEWER");
		signIn();
		clickRow(str(R.string.what_is_new_label));
		clickRow(str(R.string.all));
		awaitShown("plan.txt");
		assertTrue(driver.screen(), shows("readme.txt") && !shows("private.txt"));
		back();
		clickRow(str(R.string.shared));
		awaitShown("plan.txt");
		// Shared lists only what others shared, so alice's own file must not appear here.
		assertFalse(driver.screen(), shows("readme.txt"));
	}
}
