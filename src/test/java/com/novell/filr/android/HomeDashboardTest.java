/*
 * Exercises the home screen after sign-in through the inherited browsing helpers: paging the
 * collections carousel, opening files so they land in the recent list, the shortcut rows, and the
 * overview reached by touching the slide bar. Each test starts from signIn and moves between
 * screens with clicks and back, checking the top activity's class and the selected tab after each
 * step.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.novell.filr.android.prefs.FilrPreferences;

import org.junit.Test;

/** The home dashboard after sign-in. */
public class HomeDashboardTest extends BrowsingTestBase {
	@Test
	public void homeShowsCollectionsAndRecentItemsNewestFirstThatOpenAgain() throws Exception {
		seed("alice", "first.txt", "one", "second.txt", "two");
		signIn();
		// Paging right through the four collections, waiting each time for the collection's title
		// to show.
		for (int title : new int[] { R.string.file_space_shared_with_me, R.string.file_space_net_folders,
				R.string.file_space_shared_by_me, R.string.file_space_public }) {
			driver.click(R.id.recents_imageView_navRight);
			awaitShown(str(title));
		}
		// Pages back left until the left arrow disappears, so the carousel is on its first page
		// before My Files opens.
		while (shown(R.id.recents_imageView_navLeft).size() > 0) {
			driver.click(R.id.recents_imageView_navLeft);
		}

		openMyFiles("first.txt");
		clickRow("first.txt");
		assertEquals("one", shownText());
		back();
		clickRow("second.txt");
		assertEquals("two", shownText());
		back();
		back();
		// Recent order is read from positions in the screen dump: the file opened last must come
		// first.
		await("recent items newest first", () -> {
			String home = driver.screen();
			return home.indexOf("second.txt") < home.indexOf("first.txt") && home.contains("first.txt");
		});

		// A recent row opens FileViewActivity directly, titled with the file's name.
		clickRow("first.txt");
		assertEquals(FileViewActivity.class, driver.top().getClass());
		assertEquals("first.txt", driver.top().getTitle());
		assertEquals("one", shownText());
	}

	@Test
	public void shortcutsOpenWhatsNewDownloadsSearchAndSettings() {
		signIn();
		clickRow(str(R.string.what_is_new_label));
		assertEquals(WhatsNewMainActivity.class, driver.top().getClass());
		back();
		clickRow(str(R.string.downloads_label));
		assertEquals(FilrMainActivity.class, driver.top().getClass());
		assertEquals("DOWNLOADS", selectedTab());
		back();
		clickRow(str(R.string.search_label));
		assertEquals(FilrMainActivity.class, driver.top().getClass());
		assertEquals(1, shown(R.id.searchText).size());
		// back returns the new top screen; the empty loop keeps going back until the home pager is
		// on top.
		while (!(back() instanceof FilrHomePagerActivity)) {
		}
		clickRow(str(R.string.settings));
		assertEquals(FilrPreferences.class, driver.top().getClass());
	}

	@Test
	public void overviewOpensTheTabOfEachCollection() throws Exception {
		seed("bob", "Team/plan.txt", "plan");
		share("bob", "binders", idOf("bob", -100, "Team"), "alice", "VIEWER");
		signIn();
		int[] entries = { R.id.myfiles_overview_layout, R.id.shared_overview_layout, R.id.netfolder_overview_layout,
				R.id.sharedby_overview_layout, R.id.public_overview_layout };
		String[] tabs = { "MY_FILES", "SHARED_FILES", "NET_FOLDERS", "SHARED_BY_ME", "PUBLIC" };
		for (int i = 0; i < entries.length; i++) {
			// A single ACTION_DOWN on the slide bar is enough to open the overview screen.
			View slideBar = driver.top().findViewById(R.id.recents_slidebar_layout);
			long t = SystemClock.uptimeMillis();
			slideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			driver.settle();
			assertEquals(FilrHomePageOverviewActivity.class, driver.top().getClass());
			driver.click(entries[i]);
			assertEquals(FilrMainActivity.class, driver.top().getClass());
			assertEquals(tabs[i], selectedTab());
			// Index 1 is the shared tab, where the folder shared at the start must be listed.
			if (i == 1) {
				awaitShown("Team");
			}
			// Two backs leave the tab and then the overview, returning to home for the next entry.
			back();
			back();
		}
	}
}
