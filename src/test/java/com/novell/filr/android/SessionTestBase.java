/*
 * Adds the helpers that session tests share on top of ServerTestBase. It reads strings from the
 * application, waits on the app's work with a real-time limit, taps home shortcuts and settings
 * lists as a user would, ends and restarts the app, and reads the account row and the server's
 * data directly. Every wait goes through driver.waitFor, so the app's work keeps running while the
 * condition is polled. Every tap is followed by driver.settle, or by stepping the driver until it
 * has nothing left to run.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the sign-in jobs: waiting in real time, a new start of the app (the user
 * leaves it, the process ends, the launcher starts it again), and plain HTTPS calls that read
 * what the server holds.
 */
public abstract class SessionTestBase extends ServerTestBase {
	protected static final String ALICE = "alice";
	protected static final String ALICE_PASS = "alice-pass";

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected String str(int id) {
		return app().getString(id);
	}

	/** Runs the app's work until the condition holds, for at most this much real time. */
	protected boolean await(BooleanSupplier condition, long millis) {
		return driver.waitFor(condition, millis);
	}

	/**
	 * Lets the app finish the calls that it has under way (the sync after a sign-in): runs its work
	 * until the server has answered nothing new for half a second.
	 */
	protected void awaitServerQuiet() {
		// One-element arrays hold the state the lambda changes, because a lambda can capture only
		// effectively final locals.
		int[] seen = { -1 };
		long[] since = { 0 };
		await(() -> {
			long now = System.currentTimeMillis();
			// Any change in the server's answered count restarts the half-second clock. Since seen
			// starts at -1, the first poll always counts as a change.
			if (server.answered() != seen[0]) {
				seen[0] = server.answered();
				since[0] = now;
			}
			// Example: answers arrive at 0 ms and 300 ms, then stop; the condition holds on the
			// first poll after 800 ms. await's result is ignored, so after 15 s this returns even
			// if calls are still coming.
			return now - since[0] > 500;
		}, 15000);
	}

	protected void awaitScreen(String text) {
		assertTrue("'" + text + "' not shown:\n" + driver.screen(), await(() -> driver.screen().contains(text), 30000));
	}

	protected void awaitTop(Class<? extends Activity> cls) {
		// The empty check comes first, so top() is asked only while an activity is open.
		assertTrue(driver.screen(), await(() -> !driver.isEmpty() && cls.isInstance(driver.top()), 30000));
	}

	/** From the start on a fresh install, signs alice in with "Save password" ticked. */
	protected void signInSavingPassword() {
		driver.launch();
		driver.clickText(str(R.string.license_accept));
		driver.type(R.id.address, address());
		driver.type(R.id.loginName, ALICE);
		driver.type(R.id.password, ALICE_PASS);
		driver.click(R.id.savePasswordCB);
		driver.click(R.id.loginButton);
		awaitTop(FilrHomePagerActivity.class);
	}

	/** Taps a shortcut of the home screen (What's New, Downloads, Search, Settings). */
	protected void tapShortcut(int labelId) {
		GridView grid = (GridView) driver.top().findViewById(R.id.shortcuts_grid);
		// Only the grid's current children are searched. The child index serves as both position
		// and id for the click.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if (((TextView) item.findViewById(R.id.shortcuts_icon_text)).getText().toString().equals(str(labelId))) {
				grid.performItemClick(item, i, i);
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no shortcut " + str(labelId));
	}

	/** Taps the row with this title in the list that shows (settings headers and preferences). */
	protected void tapListItem(String title) {
		ListView list = first(driver.top().getWindow().getDecorView(), ListView.class, null, true);
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			// Header lists hold PreferenceActivity.Header items and preference screens hold
			// Preference items; any other item has no title and is skipped.
			CharSequence text = item instanceof PreferenceActivity.Header
					? ((PreferenceActivity.Header) item).getTitle(app().getResources())
					: item instanceof Preference ? ((Preference) item).getTitle() : null;
			if (text != null && title.contentEquals(text)) {
				// A ListView has children only for visible rows, so the adapter index is shifted
				// by the first visible position to find the row's view.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, items.getItemId(i));
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no item '" + title + "' on screen:\n" + driver.screen());
	}

	/** Home, Settings, a settings page, an item on it: the way a user opens a setting. */
	protected void tapSetting(int pageTitle, int itemTitle) {
		tapShortcut(R.string.settings);
		tapListItem(str(pageTitle));
		tapListItem(str(itemTitle));
	}

	/** The user backs out of every screen, the process ends, and the launcher starts the app again. */
	protected Activity newStart() throws Exception {
		// Order matters: back out first, then end the process, then build a new AppDriver so
		// nothing from the old run is reused.
		leaveApp();
		endProcess();
		driver = new AppDriver();
		return driver.launch();
	}

	/** Presses back on each screen in turn until the app has closed. */
	protected void leaveApp() {
		// At most 20 presses, so a screen that never closes fails the assertion instead of
		// looping. An activity already finishing is not pressed again, and after each press the
		// driver steps until it is idle or empty.
		for (int i = 0; i < 20 && !driver.isEmpty(); i++) {
			if (!driver.top().isFinishing()) {
				driver.top().onBackPressed();
			}
			while (!driver.isEmpty() && driver.step()) {
			}
		}
		assertTrue(driver.isEmpty());
	}

	/** Clicks a button of the newest dialog without settling (it may close the app). */
	protected void clickInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View button = dialog.findViewById(id);
		button.performClick();
		// Steps one task at a time and stops as soon as no activity is left, which settle would
		// not tolerate.
		while (!driver.isEmpty() && driver.step()) {
		}
	}

	protected boolean isShown(int id) {
		View view = driver.top().findViewById(id);
		// False both when the view is absent and when it, or a parent, is not shown.
		return view != null && view.isShown();
	}

	/** The app's account row for the signed-in account: the column's value. */
	protected String accountValue(String column) {
		try (Cursor c = app().getContentResolver().query(FilrDatabaseProvider.ACCOUNT_URI, null, null, null, null)) {
			// Null when there is no cursor or no row; only the first row is read. An unknown
			// column throws IllegalArgumentException.
			return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		}
	}

	/** A plain HTTPS GET on the server's REST API, as the user; returns the JSON text. */
	protected String serverGet(String path, String user) {
		try {
			// The cast picks the String overload, since a bare null would match both. An
			// IOException becomes unchecked so the call can be used inside lambdas.
			return serverCall(user, "GET", path, (String) null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
