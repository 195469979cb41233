/*
 * Seeds items through server calls, signs in, and opens an item's details through the row's
 * quick-action popup. It then checks what the details screen shows against the server's JSON for
 * the same item. openDetails finds the row's action button, taps Details in the popup through
 * tapText, and requires FileDetailsActivity on top. shownDate pulls a date out of that JSON and
 * formats it with the app's DateHelper, so the expected text is built the same way the screen
 * builds it. nextSecond separates the creation and modification times before a second write.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import com.novell.filr.android.util.DateHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An item's details as the server gives them. */
public class DetailsTest extends BrowsingTestBase {
	@Test
	public void detailsShowNameSizeDatesOwnerAccessAndShares() throws Exception {
		seed("alice", "readme.txt", "read me");
		long id = idOf("alice", -100, "readme.txt");
		// Moves on to a later second, so the second upload gets a modification time distinct from
		// the creation time.
		nextSecond();
		serverCall("alice", "POST", "/files/" + id + "/content", "read me again");
		share("alice", "entries", id, "bob", "EDITOR");
		signIn();
		openMyFiles("readme.txt");
		// Waits until Bob shows on the shared-by-me tab, so the app knows of the share before the
		// details are opened.
		driver.selectTab("SHARED_BY_ME");
		awaitShown("Bob");
		openDetails("readme.txt");
		assertEquals(str(R.string.file_details_title), title());
		String file = serverCall("alice", "GET", "/files/" + id, (String) null);
		// 13 B is the byte length of "read me again", the second upload: 4 + 1 + 2 + 1 + 5
		// characters.
		for (String text : new String[] { "readme.txt", "13 B", str(R.string.label_created_by), "Alice",
				str(R.string.file_property_created, shownDate(file, "creation")),
				str(R.string.file_property_modified, shownDate(file, "modification")), str(R.string.shared_with_pre),
				str(R.string.file_property_access, "Editor") }) {
			assertTrue(text + " in\n" + driver.screen(), shows(text));
		}
		// The share label must come before the last Bob on screen, which ties Bob to the sharing
		// section and not to the owner line.
		assertTrue(driver.screen(), driver.screen().indexOf(str(R.string.shared_with_pre)) < driver.screen().lastIndexOf("Bob"));
	}

	@Test
	public void theRecipientSeesTheSharerAndAChangeByAnotherUserShowsTheModifier() throws Exception {
		seed("alice", "readme.txt", "read me");
		long id = idOf("alice", -100, "readme.txt");
		share("alice", "entries", id, "bob", "EDITOR");
		// A later second, so Bob's write gets a modification time distinct from the creation time.
		nextSecond();
		serverCall("bob", "POST", "/files/" + id + "/content", "changed by bob");
		typeLogin(address(), "bob", "bob-pass");
		await("home", () -> driver.top() instanceof FilrHomePagerActivity);
		// Bob's own folder is empty; the shared file is reached through the shared-files tab.
		openMyFiles(str(R.string.empty_folder));
		driver.selectTab("SHARED_FILES");
		awaitShown("readme.txt");
		openDetails("readme.txt");
		awaitShown(str(R.string.label_modified_by));
		String above = driver.screen();
		ListView list = (ListView) driver.top().findViewById(R.id.shared_details_list_view);
		// Scrolls the details list to its end, where the sharer appears; the screen text is
		// captured both before and after the scroll.
		list.setSelection(list.getCount() - 1);
		awaitShown(str(R.string.shared_by_pre));
		String file = serverCall("bob", "GET", "/files/" + id, (String) null);
		assertTrue(above, above.indexOf(str(R.string.label_created_by)) < above.indexOf("Alice")
				&& above.indexOf(str(R.string.label_modified_by)) < above.lastIndexOf("Bob")
				&& above.contains(str(R.string.file_property_modified, shownDate(file, "modification"))));
		String below = driver.screen();
		// After the scroll, the sharer Alice must follow the shared-by label.
		assertTrue(below, below.indexOf(str(R.string.shared_by_pre)) < below.lastIndexOf("Alice"));
	}

	@Test
	public void aFolderShowsFolderDetails() throws Exception {
		seed("alice", "Docs/notes.txt", "hello");
		signIn();
		openMyFiles("Docs");
		openDetails("Docs");
		assertEquals(str(R.string.folder_details_title), title());
		awaitShown("Alice");
		assertTrue(driver.screen(), shows("Docs") && shows(str(R.string.label_created_by)));
	}

	private CharSequence title() {
		return ((SherlockFragmentActivity) driver.top()).getSupportActionBar().getTitle();
	}

	/** Taps the row's action icon and then Details in the menu that pops up. */
	private void openDetails(String row) {
		// Kept so the test can check that the list is still shown while the popup is open.
		View list = fileList();
		View icon = null;
		// The last button whose parent row contains the name is chosen; if no row matches, icon
		// stays null and the click below fails the test.
		for (View button : shown(R.id.quickActionButton)) {
			if (texts((View) button.getParent()).contains(row)) {
				icon = button;
			}
		}
		icon.performClick();
		driver.settle();
		// The quick-action menu is a PopupWindow, so it is reached through the shadow application
		// and not through the activity's views.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(list.isShown() && menu.isShowing());
		tapText(menu.getContentView(), str(R.string.details));
		driver.settle();
		assertEquals(FileDetailsActivity.class, driver.top().getClass());
	}

	/**
	 * Depth-first search for a clickable view for which texts reports only the given string; the
	 * first such view is clicked, and true returns up the recursion. A view that holds other texts
	 * is not clicked itself, but its children are searched.
	 */
	private static boolean tapText(View view, String text) {
		if (texts(view).size() == 1 && texts(view).contains(text) && view.hasOnClickListeners()) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (tapText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A date of the server's item JSON as the app's screens show it. */
	private String shownDate(String json, String which) {
		// Matches "which":{"date":"…"} in the raw JSON text, so it relies on there being no spaces
		// around the colon; the captured text must be an instant that Instant.parse accepts.
		Matcher m = Pattern.compile("\"" + which + "\":\\{\"date\":\"([^\"]+)\"").matcher(json);
		assertTrue(json, m.find());
		return DateHelper.formatDisplayDate(driver.top(), Date.from(Instant.parse(m.group(1))), true);
	}
}
