/*
 * Tests browsing the server's collections through the UI against seeded content: opening My Files
 * and a subfolder and going back, what each collection tab shows for a user given shares and a net
 * folder, pull-to-refresh showing a file added on the server, and a folder of 520 files loading
 * all its rows page by page. Seeding, sharing, waiting and tapping all come from BrowsingTestBase.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Browsing the collections and folders that the server holds. */
public class BrowseTest extends BrowsingTestBase {
	@Test
	public void myFilesListsTheServerItemsAndASubfolderOpensAndBackReturns() throws Exception {
		// Arguments alternate path and text, so this seeds three files, two of them under Docs.
		seed("alice", "Docs/notes.txt", "hello", "Docs/Sub/inner.txt", "x", "readme.txt", "read me");
		signIn();
		openMyFiles("readme.txt");
		// The top level must show the Docs folder but not the file inside it.
		assertTrue(driver.screen(), shows("Docs") && !shows("notes.txt"));
		clickRow("Docs");
		awaitShown("notes.txt");
		assertTrue(driver.screen(), shows("/My Files/Docs") && shows("Sub") && !shows("readme.txt"));
		back();
		assertEquals(FilrMainActivity.class, driver.top().getClass());
		assertTrue(driver.screen(), shows("readme.txt") && shows("Docs") && !shows("notes.txt"));
	}

	@Test
	public void eachCollectionListsWhatTheServerHoldsForTheUser() throws Exception {
		seed("alice", "Docs/notes.txt", "hello");
		seed("bob", "Team/plan.txt", "plan", "pub.txt", "for all", "private.txt", "bob only");
		// Bob shares Team with Alice and pub.txt publicly (null recipient); Alice shares Docs with
		// Bob; private.txt stays unshared.
		share("bob", "binders", idOf("bob", -100, "Team"), "alice", "VIEWER");
		share("bob", "entries", idOf("bob", -100, "pub.txt"), null, "VIEWER");
		share("alice", "binders", idOf("alice", -100, "Docs"), "bob", "VIEWER");
		Path net = Files.createTempDirectory("net");
		write(net, "spec.txt", "spec".getBytes(StandardCharsets.UTF_8));
		server.addNetFolder("Projects", net);
		signIn();
		openMyFiles("Docs");
		driver.selectTab("SHARED_FILES");
		awaitShown("Team");
		// Shared-with-me shows the sharer's name and only what was shared with Alice.
		assertTrue(driver.screen(), shows("Bob") && !shows("pub.txt") && !shows("private.txt"));
		clickRow("Team");
		awaitShown("plan.txt");
		driver.selectTab("SHARED_BY_ME");
		awaitShown("Docs");
		assertTrue(driver.screen(), shows("Bob") && !shows("Team"));
		driver.selectTab("PUBLIC");
		awaitShown("pub.txt");
		assertFalse(driver.screen(), shows("private.txt") || shows("Team"));
		driver.selectTab("NET_FOLDERS");
		awaitShown("Projects");
		clickRow("Projects");
		awaitShown("spec.txt");
		assertTrue(driver.screen(), shows("/Net Folders/Projects") && !shows("plan.txt"));
	}

	@Test
	public void pullToRefreshShowsAFileAddedOnTheServerMeanwhile() throws Exception {
		seed("alice", "readme.txt", "read me");
		signIn();
		openMyFiles("readme.txt");
		// Added on the server after the list loaded, so only a refresh can show it.
		seed("alice", "added.txt", "new");
		assertFalse(shows("added.txt"));
		pullToRefresh();
		awaitShown("added.txt");
	}

	@Test
	public void aFolderOfMoreThanOnePageListsAllItsItems() throws Exception {
		// 520 files as path and text pairs, so the array is twice as long; %03d keeps names f000
		// to f519 in order.
		String[] files = new String[2 * 520];
		for (int i = 0; i < 520; i++) {
			files[2 * i] = String.format("Big/f%03d.txt", i);
			files[2 * i + 1] = "x";
		}
		seed("alice", files);
		signIn();
		openMyFiles("Big");
		clickRow("Big");
		awaitShown("f000.txt");
		ListView list = fileList().getRefreshableView();
		// The row count before any scrolling, when only the first page is loaded.
		int rows = list.getCount();
		// Scrolls down as a finger does, a screenful at a time, to the end of the list.
		for (int pos = 0; pos < list.getCount() - 3; pos += 40) {
			list.setSelection(pos);
			driver.settle();
		}
		// The second page must add exactly 20 rows.
		await("the second page", () -> list.getCount() == rows + 20);
		list.setSelection(list.getCount() - 3);
		awaitShown("f519.txt");
		// Reaching f519.txt must load no further page.
		assertEquals(rows + 20, list.getCount());
	}
}
