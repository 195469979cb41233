/*
 * Shared helpers for the sharing job tests. Each test seeds alice's file on the server, signs in
 * and navigates with driver, then polls conditions for up to 15 seconds through check. Views are
 * found by their text on the top screen, in showing dialogs, in popups or in list rows. The
 * server's state is read back with plain REST calls through serverCall. The order matters:
 * seedReport (and any shareWithBob) must come before openMyFiles, which signs in and waits for the
 * report.txt row. The TreeContentResolver shadow, named in @Config, is active in every subclass.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.novell.filr.android.service.FilrRestService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Helpers for the sharing, link, e-mail and comment job tests: alice's My Files on the server,
 * waiting on the app within real time, the item menu, dialogs and lists on screen, and plain
 * HTTPS calls that look at what the server holds.
 */
@Config(shadows = SharingTestBase.TreeContentResolver.class)
public abstract class SharingTestBase extends ServerTestBase {
	/**
	 * Gives each test a fresh directory, deleted afterwards, to hold the files to seed; newFolder
	 * fails on a name already made, so seedReport runs once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Robolectric's ContentResolver tells a change only to the observers of that URI and of its
	 * ancestors; Android also tells the observers of the URIs below it (a change to .../comments
	 * reaches the cursor of .../comments/5). This adds those.
	 */
	@Implements(ContentResolver.class)
	public static class TreeContentResolver extends ShadowContentResolver {
		@Implementation
		@Override
		protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
			// super keeps Robolectric's own delivery to the URI and its ancestors; the loop adds
			// only the descendants.
			super.notifyChange(uri, observer, flags);
			// Reads Robolectric's private static list of registrations by reflection, so it
			// depends on the field names contentObservers, uri and observer.
			List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
			for (Object entry : entries) {
				Uri registered = ReflectionHelpers.getField(entry, "uri");
				ContentObserver listener = ReflectionHelpers.getField(entry, "observer");
				// The notifying observer is skipped. A registration must have the same authority
				// and a path that starts with the changed path plus "/". So a change to /comments
				// reaches /comments/5 but not /comments itself (super already told it) and not
				// /comments2.
				if (listener != observer && uri.getAuthority() != null && uri.getAuthority().equals(registered.getAuthority())
						&& registered.getPath() != null && registered.getPath().startsWith(uri.getPath() + "/")) {
					// selfChange is false, since the change came from elsewhere.
					listener.dispatchChange(false, uri);
				}
			}
		}
	}

	/** Puts report.txt into alice's My Files; gives the file's id. */
	protected long seedReport() throws Exception {
		File dir = folder.newFolder("seed");
		Files.write(new File(dir, "report.txt").toPath(), "Quarterly numbers\n".getBytes(StandardCharsets.UTF_8));
		server.seed("alice", dir.toPath());
		// The id comes from the server's own listing after seeding, not from the seed call.
		return fileId("alice", "report.txt");
	}

	/** From the start: alice makes report.txt's public link on its link screen; returns its id. */
	protected long makeLink() throws Exception {
		long id = seedReport();
		openMyFiles();
		itemMenu("report.txt", "Send Link");
		driver.click(R.id.getFilrLinkTextView);
		// "Remove Link" appears only once the link exists, so it marks the link as made.
		awaitText("Remove Link");
		return id;
	}

	/** Signs alice in from the start and opens My Files from the home screen. */
	protected void openMyFiles() {
		signIn();
		driver.click(R.id.recents_imageView);
		// Waits for the row, so the file must have been seeded before this call.
		awaitText("report.txt");
	}

	/** Runs the app's work until the condition holds (AppDriver.waitFor). */
	protected boolean await(BooleanSupplier condition, long millis) {
		return driver.waitFor(condition, millis);
	}

	/**
	 * Waits until the rest service has answered every request that the app made, as a user who
	 * pauses lets the screen catch up, so no late answer overtakes a later action.
	 */
	protected void awaitRequests() {
		// Idle means FilrRestService's executor has no running task and an empty queue, read by
		// reflection from its field executor. A missing service or executor counts as idle.
		check("the requests are answered", () -> {
			Object service = driver.service(FilrRestService.class);
			ThreadPoolExecutor executor = service == null ? null : ReflectionHelpers.getField(service, "executor");
			return executor == null || (executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
		});
	}

	protected void check(String what, Check condition) {
		// On timeout the message holds the step's description and a dump of the screen.
		assertTrue(what + "\n" + driver.screen(), await(() -> holds(condition), 15000));
	}

	/** The shown view with exactly this text on the top screen or a dialog over it, or null. */
	protected View onScreen(String text) {
		// Only dialogs that are showing are searched, and before the screen behind them, so text
		// in a dialog wins.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			View found = dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return findText(driver.top().getWindow().getDecorView(), text);
	}

	/** Waits for the text to show on the top screen and returns its view. */
	protected View awaitText(String text) {
		check("no '" + text + "' on screen", () -> onScreen(text) != null);
		// The view is looked up again because the one found inside the check is not kept.
		return onScreen(text);
	}

	/** The list row that holds this view. */
	protected static View rowOf(View view) {
		// Climbs until the parent is an AbsListView, so the result is the row itself. Without a
		// list ancestor it ends at the topmost view.
		while (view.getParent() instanceof View && !(view.getParent() instanceof AbsListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The list row on the top screen that shows this text, or null. */
	protected View listRow(String text) {
		return listRow(driver.top().getWindow().getDecorView(), text);
	}

	/**
	 * Searches depth first. Inside a list it returns the direct child, the row, that holds the
	 * text. Elsewhere it descends only through views that are shown.
	 */
	private static View listRow(View view, String text) {
		if (view instanceof AbsListView) {
			for (int i = 0; i < ((AbsListView) view).getChildCount(); i++) {
				View row = ((AbsListView) view).getChildAt(i);
				if (findText(row, text) != null) {
					return row;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = view.isShown() ? listRow(((ViewGroup) view).getChildAt(i), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows this name, as a user opens an item. */
	protected void openRow(String name) {
		check("no row '" + name + "' on screen", () -> listRow(name) != null);
		driver.clickRow(listRow(name));
	}

	/** Opens the item menu of the row with this name and clicks its action with this title. */
	protected void itemMenu(String name, String action) {
		// Waits for the row, opens its quick-action menu and settles, so the popup exists before
		// its entries are polled.
		check("no row '" + name + "' on screen", () -> listRow(name) != null);
		listRow(name).findViewById(R.id.quickActionButton).performClick();
		driver.settle();
		// The menu grows once the item's rights arrive from the server.
		check("no '" + action + "' in the item menu", () -> menuEntry(action) != null);
		// The entry is looked up afresh, clicked, and the app is settled so the chosen screen or
		// dialog is up.
		menuEntry(action).performClick();
		driver.settle();
	}

	/** The entry with this title in the item menu that shows, or null. */
	protected static View menuEntry(String action) {
		// Uses the latest popup window Robolectric recorded; none, or one that is not showing,
		// gives null.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup == null || !popup.isShowing() ? null : findText(popup.getContentView(), action);
	}

	/** Clicks the row with this label in the list of the dialog that shows on top. */
	protected void chooseInDialog(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog == null || !dialog.isShowing() ? null : dialog.getListView();
		// Rows come straight from the adapter with no convertView, so entries that are not laid
		// out still match. The label matches either a row's text or the item's string value.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (hasText(row, label) || label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// performItemClick runs the list's item-click listener as a tap would.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no '" + label + "' in the dialog:\n" + driver.screen());
	}

	/** Clicks the action bar item with this title (its text, or its description when it shows an icon). */
	protected void clickAction(String title) {
		// Some actions show only once the item's rights arrive from the server.
		check("no action '" + title + "' on screen", () -> findAction(driver.top().getWindow().getDecorView(), title) != null);
		// The action is looked up again because the view found inside the check is not kept.
		findAction(driver.top().getWindow().getDecorView(), title).performClick();
		driver.settle();
	}

	private static View findAction(View view, String title) {
		// A hidden view and everything under it are skipped.
		if (!view.isShown()) {
			return null;
		}
		// Icon actions match by content description. Text actions must match exactly and be
		// clickable, so a plain label with the same words is passed over.
		if (title.equals(String.valueOf(view.getContentDescription()))
				|| (view instanceof TextView && title.contentEquals(((TextView) view).getText()) && view.isClickable())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findAction(((ViewGroup) view).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Types into an empty recipient field and picks the suggestion with this text once the server's
	 * answer is listed. Robolectric's windows report themselves as not shown (GONE), so
	 * AutoCompleteTextView does not open its drop-down by itself; it is opened as a device opens
	 * it when the suggestions arrive.
	 */
	protected void pickSuggestion(int fieldId, String typed, String suggestion) {
		// The field must be empty: append adds the typed text at the end, as keys do at the
		// cursor.
		AutoCompleteTextView field = (AutoCompleteTextView) driver.top().findViewById(fieldId);
		field.requestFocus();
		// Typed at the cursor of the empty field, as keys do.
		field.append(typed);
		// A non-empty adapter means the server's suggestions have arrived.
		check("no suggestions for '" + typed + "'", () -> field.getAdapter().getCount() > 0);
		field.showDropDown();
		driver.settle();
		// The drop-down opened above is the latest ListPopupWindow; only its laid-out rows are
		// searched.
		ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		ListView list = popup.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), suggestion) != null) {
				// The item id comes from the row's position, as a tap would report it.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no suggestion '" + suggestion + "'");
	}

	/** A plain HTTPS call to the server as this user (password "<user>-pass"); the JSON answer. */
	protected JSONObject rest(String user, String method, String path, String body) throws Exception {
		String text = serverCall(user, method, path, body);
		// An empty answer becomes an empty JSONObject, so a caller that then asks for "items" gets
		// a JSONException rather than a parse error.
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	/** The id of the item with this name in the user's My Files on the server. */
	protected long fileId(String user, String name) throws Exception {
		JSONArray items = rest(user, "GET", "/binders/-100/library_children", null).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			// An item is matched by its "name", or by its "title" when it has no name.
			if (name.equals(items.getJSONObject(i).optString("name", items.getJSONObject(i).optString("title")))) {
				return items.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("no " + name + " in My Files of " + user);
	}

	/** The shares of alice's file on the server. */
	protected JSONArray shares(long fileId) throws Exception {
		// Always reads as alice, the owner, so it works only for alice's files.
		return rest("alice", "GET", "/entries/" + fileId + "/shares", null).getJSONArray("items");
	}

	/** Shares alice's file with bob on the server, as another client of alice's would. */
	protected void shareWithBob(long fileId, String role) throws Exception {
		// Takes the first hit of the name search for "bob" as his user id.
		long bob = rest("alice", "GET", "/search/name?name=bob", null).getJSONArray("items").getJSONObject(0).getLong("id");
		// The body is built by hand, with the role inserted as given; "VIEWER" yields
		// {"recipient":{"type":"user","id":<bob's id>},"access":{"role":"VIEWER"}}.
		rest("alice", "POST", "/entries/" + fileId + "/shares", "{\"recipient\":{\"type\":\"user\",\"id\":" + bob
				+ "},\"access\":{\"role\":\"" + role + "\"}}");
	}

	/** The next intent with this action that the app started towards another app, or null. */
	protected Intent started(String action) {
		Intent next;
		// getNextStartedActivity consumes each intent, so intents with other actions before a
		// match are dropped and no later call sees them.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (action.equals(next.getAction())) {
				return next;
			}
		}
		return null;
	}
}
