/*
 * Seeds alice's report and shares it with Bob as editor on the server. It then unshares the report
 * from the My Files item menu after confirming with Yes. Finally it checks that the server holds
 * no share and the Shared by Me tab shows the empty-folder text.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the item menu's Unshare removes the item's shares on the server, and the lists follow. */
public class UnshareTest extends SharingTestBase {
	@Test
	public void unshareRemovesTheSharesAndSharedByMeFollows() throws Exception {
		long id = seedReport();
		shareWithBob(id, "EDITOR");
		openMyFiles();
		driver.selectTab("SHARED_BY_ME");
		awaitText("Shared with Bob");
		awaitRequests();
		driver.selectTab("MY_FILES");
		itemMenu("report.txt", "Unshare");
		awaitText(driver.top().getString(R.string.unshare_option));
		driver.clickText("Yes");
		check("the server holds no share", () -> shares(id).length() == 0);
		driver.selectTab("SHARED_BY_ME");
		awaitText(driver.top().getString(R.string.empty_folder));
		assertEquals(null, onScreen("report.txt"));
	}
}
