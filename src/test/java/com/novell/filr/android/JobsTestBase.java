/*
 * Helpers for tests driven through settings screens, the passcode keypad and the file list. List
 * lookups walk the top activity's view tree for shown ListViews and match entries by title or row
 * text. Every click ends with driver.settle(), so the next helper sees the resulting screen. The
 * item menu helpers read the app's latest popup window. Server checks go through serverCall as
 * alice.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.filr.android.service.FilrItem;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the settings, passcode, managed configuration, device, sync and branding job
 * tests.
 */
abstract class JobsTestBase extends ServerTestBase {
	/**
	 * A digit's value is its index here, so enterPasscode turns '0' to '9' straight into the
	 * matching keypad button.
	 */
	private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	/** Runs the app's work until the condition holds (AppDriver.waitFor). */
	protected boolean await(BooleanSupplier condition, long millis) {
		return driver.waitFor(condition, millis);
	}

	/** The Settings shortcut of the home screen. */
	protected Activity openSettings() {
		// Settings is taken to be the shortcut at position 3, the fourth cell, and a null view is
		// passed for the click. The returned activity is the one settle leaves on top.
		GridView grid = (GridView) driver.top().findViewById(R.id.shortcuts_grid);
		grid.performItemClick(null, 3, 3);
		return driver.settle();
	}

	/** Clicks the settings header or preference with this title on the top screen. */
	protected void clickItem(String title) {
		// Adapter items are searched, not just the rendered children, so an entry scrolled out of
		// view is still found.
		for (ListView list : lists()) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (title.equals(title(list.getAdapter().getItem(i)))) {
					// The click position is offset by the list's header view count, so header rows
					// come before the adapter's items.
					list.performItemClick(null, i + list.getHeaderViewsCount(), list.getAdapter().getItemId(i));
					driver.settle();
					return;
				}
			}
		}
		throw new AssertionError("no item '" + title + "' on screen:\n" + driver.screen());
	}

	/** The preference with this title on the top settings screen. */
	protected Preference preference(String title) {
		for (ListView list : lists()) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (title.equals(title(list.getAdapter().getItem(i)))) {
					return (Preference) list.getAdapter().getItem(i);
				}
			}
		}
		throw new AssertionError("no preference '" + title + "' on screen:\n" + driver.screen());
	}

	private String title(Object item) {
		// Preferences give their title directly. Headers resolve theirs through the top activity's
		// resources. Any other item gives null, which never equals a title.
		CharSequence text = item instanceof Preference ? ((Preference) item).getTitle()
				: item instanceof PreferenceActivity.Header
						? ((PreferenceActivity.Header) item).getTitle(driver.top().getResources()) : null;
		return text == null ? null : text.toString();
	}

	private List<ListView> lists() {
		List<ListView> lists = new ArrayList<>();
		lists(driver.top().getWindow().getDecorView(), lists);
		return lists;
	}

	private static void lists(View view, List<ListView> out) {
		// Only ListViews that are shown count. The walk still goes into a ListView's children, so
		// nested lists are found too.
		if (view instanceof ListView && view.isShown()) {
			out.add((ListView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Types four digits on the passcode keypad. */
	protected void enterPasscode(String digits) {
		for (char c : digits.toCharArray()) {
			// Each char maps to a button by its distance from '0'. For example, "1234" taps
			// button1, button2, button3 and button4. Any number of digits is typed.
			driver.click(KEYS[c - '0']);
		}
	}

	/** The row of the (visible) file list on the top screen that shows this name. */
	protected View listRow(String name) {
		for (ListView list : lists()) {
			// Unlike clickItem, only the rows the list has rendered are checked, so an off-screen
			// item is not found. Rows without a listItemText are skipped.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView text = (TextView) list.getChildAt(i).findViewById(R.id.listItemText);
				if (text != null && name.contentEquals(text.getText())) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + name + " on screen:\n" + driver.screen());
	}

	/** Taps an item of the file list. */
	protected void tapRow(String name) {
		driver.clickRow(listRow(name));
	}

	/** The item that a row of the file list shows. */
	protected FilrItem rowItem(String name) {
		View row = listRow(name);
		// The row's parent is the ListView. Its position for the row leads to the adapter item,
		// which is cast to FilrItem.
		ListView list = (ListView) row.getParent();
		return (FilrItem) list.getItemAtPosition(list.getPositionForView(row));
	}

	/** Opens the action menu of an item in the file list and returns the menu's entries. */
	protected List<TextView> itemMenu(String name) {
		listRow(name).findViewById(R.id.quickActionButton).performClick();
		driver.settle();
		List<TextView> entries = new ArrayList<>();
		// The menu is the application's latest popup window. Every TextView in it is collected,
		// including empty or hidden ones, since this texts does not filter.
		texts(shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				entries);
		return entries;
	}

	/** The entry texts of an item's action menu, one a line. */
	protected String itemMenuText(String name) {
		StringBuilder out = new StringBuilder();
		for (TextView entry : itemMenu(name)) {
			out.append(entry.getText()).append('\n');
		}
		return out.toString();
	}

	/** Chooses an entry of an item's action menu. */
	protected void chooseFromItemMenu(String name, int action) {
		// The entry is matched by the string resource's text in the top activity.
		String title = driver.top().getString(action);
		for (TextView entry : itemMenu(name)) {
			if (title.contentEquals(entry.getText())) {
				entry.performClick();
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no '" + title + "' in the menu of " + name);
	}

	private static void texts(View view, List<TextView> out) {
		if (view instanceof TextView) {
			out.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Settings, Account, Sign Out: back on the login screen. */
	protected void signOut() {
		// Each step depends on the previous screen: Settings, then the Account header, then its
		// sign-out item. The login screen gets up to 30 s to appear.
		openSettings();
		clickItem(driver.top().getString(R.string.pref_account));
		clickItem(driver.top().getString(R.string.main_page_sign_out_label));
		assertTrue(driver.screen(), await(() -> driver.top() instanceof FilrLoginActivity, 30000));
	}

	/**
	 * A plain HTTPS call on the server's REST API as alice (another client of hers), with a JSON
	 * ("{...}"), form ("a=b") or raw body; returns the answer's body.
	 */
	protected String serverCall(String method, String path, String body) throws Exception {
		// Delegates to the user-taking overload with alice.
		return serverCall("alice", method, path, body);
	}
}
