/*
 * Drives the search screen end to end against the stub server. Each test seeds files for users,
 * signs alice in and types a fragment into the search box. It then checks which rows show and
 * where tapping one of them leads.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Searching the server by part of a name. */
public class SearchTest extends BrowsingTestBase {
	@Test
	public void partOfANameListsTheMatchingFilesAndFoldersAndAResultOpens() throws Exception {
		// Three files for alice. The fragment "rep" should match the file name report-2026.txt and
		// the folder name Reports, but not readme.txt, nor x.txt inside Reports.
		seed("alice", "Docs/report-2026.txt", "the report", "Reports/x.txt", "x", "readme.txt", "read me");
		signIn();
		clickRow(str(R.string.search_label));
		typeShown(R.id.searchText, "rep");
		awaitShown("report-2026.txt");
		// Both the folder row and the matched file's parent path "/My Files/Docs" must show; the
		// screen dump is the failure message.
		assertTrue(driver.screen(), shows("Reports") && shows("/My Files/Docs"));
		// x.txt sits inside the matched Reports folder, yet it must not be listed, because its own
		// name does not contain "rep".
		assertFalse(driver.screen(), shows("readme.txt") || shows("x.txt"));
		clickRow("report-2026.txt");
		assertEquals(FileViewActivity.class, driver.top().getClass());
		assertEquals("report-2026.txt", driver.top().getTitle());
	}

	@Test
	public void aFolderResultOpensWithItsChildren() throws Exception {
		seed("alice", "Reports/x.txt", "x", "Reports/Deep/y.txt", "y");
		signIn();
		clickRow(str(R.string.search_label));
		typeShown(R.id.searchText, "repo");
		awaitShown("Reports");
		// Tapping a folder result opens that folder rather than a file viewer.
		clickRow("Reports");
		awaitShown("x.txt");
		// Only direct children are listed: the subfolder Deep shows, but y.txt inside it does not.
		assertTrue(driver.screen(), shows("Deep") && !shows("y.txt"));
	}

	@Test
	public void aWordThatMatchesNothingTheUserCanSeeListsNone() throws Exception {
		seed("alice", "readme.txt", "read me");
		// bob's file exists on the server but must never appear in alice's results.
		seed("bob", "secret-plan.txt", "bob only");
		signIn();
		clickRow(str(R.string.search_label));
		typeShown(R.id.searchText, "read");
		awaitShown("readme.txt");
		// Retyping the box replaces the earlier query, so the readme.txt row from "read" must go
		// as well.
		typeShown(R.id.searchText, "secret");
		awaitShown(str(R.string.no_results));
		assertFalse(driver.screen(), shows("secret-plan.txt") || shows("readme.txt"));
	}
}
