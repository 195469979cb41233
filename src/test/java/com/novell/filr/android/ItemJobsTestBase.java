/*
 * Base for tests that work on items in a user's folders. A @Before method seeds alice's My Files
 * with a small tree on the server. UI helpers then drive the app as a user would: open a section,
 * read and tap list rows, open the item menu from a row's icon or the new-item menu from the
 * list's "+", and fill and press dialog buttons. Each UI step ends in driver.settle() or a bounded
 * wait, so the next helper sees the screen it caused. The rest/serverChildren helpers read the
 * server's state back over its REST API, independent of the app, so tests can compare the two.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.novell.filr.android.service.FilrRestService;

import org.junit.Before;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.Json;

/**
 * Test helper for the item jobs: alice's My Files seeded with a folder tree, the list,
 * the item menu from a row's icon, the list's new-item menu and the dialogs they lead to, and a
 * plain HTTPS client that asks the replacement server what it then holds.
 */
@Config(shadows = { ItemJobsTestBase.DeviceTabHost.class, ItemJobsTestBase.DeviceTabSpec.class })
public abstract class ItemJobsTestBase extends ServerTestBase {

	/**
	 * TabHost as Android runs it. Robolectric's own shadow keeps its own tab list, so the first
	 * addTab selects no tab and the change listener is never told (FilePickerDialog relies on it
	 * to start on My Files).
	 */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	// Declares no methods, so it replaces Robolectric's own TabSpec shadow and the framework's
	// TabSpec code runs, to match DeviceTabHost.
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	/** My Files: notes.txt, Docs/ (report.txt, Inner/ (deep.txt)), Archive/ (empty). */
	@Before
	public void seedMyFiles() throws Exception {
		// The tree is built on local disk first and then handed to the server for alice.
		// openMyFiles waits for notes.txt, so that root file must stay in the seed.
		Path seed = Files.createTempDirectory("myfiles");
		Files.write(seed.resolve("notes.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(seed.resolve("Docs/Inner"));
		Files.write(seed.resolve("Docs/report.txt"), "report body".getBytes(StandardCharsets.UTF_8));
		Files.write(seed.resolve("Docs/Inner/deep.txt"), "deep".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(seed.resolve("Archive"));
		// Runs before every test, so each test starts from this same tree.
		server.seed("alice", seed);
	}

	// ---- the app, as a user sees and drives it ----

	/** Signs alice in from the start and opens My Files from the home screen. */
	protected Activity openMyFiles() {
		// notes.txt is the root file seeded above, so it is the child that proves My Files has
		// loaded.
		signIn();
		openSection(driver.top().getString(R.string.my_files), "notes.txt");
		return driver.top();
	}

	/** On the home screen, taps the icon of a section's panel and waits for its list. */
	protected void openSection(String title, String expectedChild) {
		// Panels are found by their title text. The icon is the recents_imageView under the same
		// parent as that title.
		View home = driver.top().getWindow().getDecorView();
		View icon = null;
		// There is no break, so if two panels share a title the last one on screen wins.
		for (TextView t : texts(home, R.id.recents_collection_title_View)) {
			if (title.contentEquals(t.getText())) {
				icon = ((View) t.getParent()).findViewById(R.id.recents_imageView);
			}
		}
		// On failure the message carries the whole screen dump, which shows which titles were
		// there.
		assertNotNull(title + " on\n" + driver.screen(), icon);
		icon.performClick();
		driver.settle();
		// Both conditions must hold together: the main activity is on top and the expected child
		// is in its list. A list still showing stale content would not pass.
		assertTrue(driver.screen(), until(() -> driver.top() instanceof FilrMainActivity && listed(expectedChild)));
	}

	/**
	 * Runs the app until the rest service has no request left running or queued and the results
	 * are delivered (a result that starts new requests is followed too).
	 */
	protected void serviceIdle() {
		// There is a hard 10 s real-time limit, and on timeout it returns without failing, so a
		// caller's own assertions must catch a stuck service.
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		// Idle means three rounds in a row with no app work and no rest request running or queued.
		// For example, busy, idle, idle, idle leaves quiet at 0, 1, 2, 3 and ends the loop. Any
		// busy round resets the count to 0.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			boolean busy = driver.step();
			ThreadPoolExecutor executor = restExecutor();
			if (executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())) {
				busy = true;
				try {
					// Requests run on the executor's own threads, so this real sleep gives them
					// time to finish before the next step.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait at once, without the final settle.
					return;
				}
			}
			quiet = busy ? 0 : quiet + 1;
		}
		// A final settle delivers whatever the last requests posted back to the main thread.
		driver.settle();
	}

	// Reaches into the driver's private "services" map, keyed by class name. It then reads the
	// private "executor" field of the rest service. It returns null while that service has not
	// been started, and serviceIdle then only watches driver.step().
	private ThreadPoolExecutor restExecutor() {
		Map<String, ServiceController<?>> services = ReflectionHelpers.getField(driver, "services");
		ServiceController<?> rest = services.get(FilrRestService.class.getName());
		return rest == null ? null : ReflectionHelpers.getField(rest.get(), "executor");
	}

	/** Runs the app until the condition holds, for at most 10 s of real time. */
	protected boolean until(BooleanSupplier condition) {
		return driver.waitFor(condition, 10000);
	}

	/** The names of the items in the main list, in their order (without the "Up to" row). */
	protected List<String> listNames() {
		// The up_to string formatted with an empty argument gives the prefix shared by all "Up to"
		// rows, so rows starting with it are left out.
		String up = driver.top().getString(R.string.up_to, "");
		List<String> names = new ArrayList<>();
		// texts only returns visible TextViews with non-empty text, so blank or hidden rows never
		// appear in the names.
		for (TextView t : texts(driver.top().findViewById(R.id.fileListFragment), R.id.listItemText)) {
			if (!t.getText().toString().startsWith(up)) {
				names.add(t.getText().toString());
			}
		}
		return names;
	}

	// True only for an exact, case-sensitive match of a whole row text.
	protected boolean listed(String name) {
		return listNames().contains(name);
	}

	/** The row of the main list that shows this name. */
	protected View row(String name) {
		return row(driver.top().findViewById(R.id.fileListFragment), name);
	}

	/** The row of a list under this view that shows this name. */
	protected View row(View root, String name) {
		// The first row whose text matches exactly is used.
		for (TextView t : texts(root, R.id.listItemText)) {
			if (name.contentEquals(t.getText())) {
				View v = t;
				// The text must sit inside a ListView. The loop climbs to the view whose parent is
				// the list, so the row is the list's child, the view that clickRow and
				// quickActionButton lookups need.
				while (!(v.getParent() instanceof ListView)) {
					v = (View) v.getParent();
				}
				return v;
			}
		}
		// The failure message lists the names the main list does show.
		throw new AssertionError("no row " + name + " in " + listNames());
	}

	/** Opens a folder of the main list by tapping its row. */
	protected void openFolder(String name, String expectedChild) {
		// The expected child is what proves the folder's content has loaded. The row name alone
		// would still be listed from the parent.
		driver.clickRow(row(name));
		assertTrue(listNames().toString(), until(() -> listed(expectedChild)));
	}

	/** The window of the dialog that shows last. */
	protected View dialogView() {
		// ShadowDialog remembers the last dialog shown, so this is its window even if another one
		// is showing.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the icon at the end of a row and returns the item menu's entries. */
	protected List<String> itemMenu(String name) {
		// The menu opens from the row's own quickActionButton, so the row must be on screen.
		row(name).findViewById(R.id.quickActionButton).performClick();
		driver.settle();
		return menuTexts();
	}

	/** The entries of the item menu that shows (a popup window over the activity). */
	protected List<String> menuTexts() {
		List<String> out = new ArrayList<>();
		for (TextView t : popupRows()) {
			out.add(t.getText().toString());
		}
		return out;
	}

	/** The roots of the popup windows that show over the activity. */
	private List<View> popups() {
		// Popup windows are added straight to the window manager, not to the activity's view tree.
		// Their roots are picked out by the framework's PopupDecorView class name, and only those
		// that are shown count.
		ShadowWindowManagerImpl wm = Shadow.extract(driver.top().getWindowManager());
		List<View> roots = new ArrayList<>();
		for (View root : wm.getViews()) {
			if (root.getClass().getName().endsWith("PopupDecorView") && root.isShown()) {
				roots.add(root);
			}
		}
		return roots;
	}

	private List<TextView> popupRows() {
		List<TextView> rows = new ArrayList<>();
		for (View root : popups()) {
			// View.NO_ID makes texts take every visible, non-empty TextView, so each entry text of
			// every showing popup becomes one row.
			rows.addAll(texts(root, View.NO_ID));
		}
		return rows;
	}

	/** Closes the item menu with the back key, as a user does. */
	protected void dismissMenu() {
		for (View root : popups()) {
			// A full back press takes both a down and an up event. Each popup root gets its own
			// pair.
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		driver.settle();
		// The check proves the back key closed every popup, not just the one expected.
		assertTrue(menuTexts().toString(), menuTexts().isEmpty());
	}

	/** Chooses an entry of the item menu that shows. */
	protected void chooseMenu(String title) {
		// The first entry with exactly this text is clicked. A later duplicate is never reached.
		for (TextView t : popupRows()) {
			if (title.contentEquals(t.getText())) {
				t.performClick();
				driver.settle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title + " in " + menuTexts());
	}

	/** Taps the list's "+" and chooses an entry of its new-item menu. */
	protected void newItemMenu(int itemId) {
		// The "+" is looked up inside the list fragment, and the assertion makes sure a user could
		// see and tap it.
		View plus = driver.top().findViewById(R.id.fileListFragment).findViewById(R.id.newFolderIcon);
		assertTrue("no new-item icon", plus.isShown());
		plus.performClick();
		// The popup menu is reached through Robolectric's record of the last PopupMenu shown,
		// which is the one the click just opened.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertNotNull(menu);
		MenuItem item = menu.getMenu().findItem(itemId);
		// A disabled entry fails the test instead of being chosen, as a user could not tap it.
		assertTrue(item.getTitle() + " is disabled", item.isEnabled());
		ShadowPopupMenu shadow = Shadow.extract(menu);
		// The app's click listener is called directly with the item, then the menu is dismissed as
		// a tap on the entry would do.
		shadow.getOnMenuItemClickListener().onMenuItemClick(item);
		menu.dismiss();
		driver.settle();
	}

	/** Types into the field of the dialog that shows. */
	protected void typeInDialog(int id, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(id)).setText(text);
		driver.settle();
	}

	/** The button with this text in the dialog that shows. */
	protected Button dialogButton(String text) {
		// Every dialog ever shown is searched, but only those still showing. The first button with
		// this text wins, so the order follows ShadowDialog's list.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				Button b = findButton(d.getWindow().getDecorView(), text);
				if (b != null) {
					return b;
				}
			}
		}
		throw new AssertionError("no button " + text + " on screen:\n" + driver.screen());
	}

	/** Presses a dialog's button, as a user can only while it is enabled. */
	protected void press(String text) {
		Button b = dialogButton(text);
		// performClick fires a button's listener even when it is disabled, so this check keeps
		// tests from doing what a user cannot.
		assertTrue(text + " is disabled", b.isEnabled());
		b.performClick();
		driver.settle();
	}

	// Formats against the top activity's resources, so the text matches what that screen shows.
	protected String string(int id, Object... args) {
		return driver.top().getString(id, args);
	}


	// Results are in depth-first layout order, parents before their children.
	protected static List<TextView> texts(View v, int id) {
		List<TextView> out = new ArrayList<>();
		collect(v, id, out);
		return out;
	}

	private static void collect(View v, int id, List<TextView> out) {
		// A view that is INVISIBLE or GONE is skipped with its whole subtree.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		// NO_ID matches any TextView. Empty texts are never collected, whatever the id.
		if (v instanceof TextView && (id == View.NO_ID || v.getId() == id)
				&& ((TextView) v).getText().length() > 0) {
			out.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, out);
			}
		}
	}

	// ---- the server, asked over plain HTTPS ----

	/** A REST call to the replacement server as this user; returns the parsed JSON answer. */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> rest(String user, String method, String path, String form) throws Exception {
		// The user-taking serverCall is used. An empty answer body gives null, and any other body
		// is parsed as a JSON object.
		String text = serverCall(user, method, path, form);
		return text.isEmpty() ? null : (Map<String, Object>) Json.parse(text);
	}

	/** The children that the server holds in a folder, as name → id ("/" after folder names). */
	@SuppressWarnings("unchecked")
	protected Map<String, Long> serverChildren(String user, long binderId) throws Exception {
		// A TreeMap keeps the names sorted, so two such maps compare in a stable order.
		Map<String, Long> out = new TreeMap<>();
		// Only a single page of up to 500 children is asked for.
		Map<String, Object> page = rest(user, "GET", "/binders/" + binderId + "/library_children?count=500", null);
		for (Object o : (List<Object>) page.get("items")) {
			Map<String, Object> item = (Map<String, Object>) o;
			// Folders (doc_type "binder") are named by their title and files by their name. For
			// example, the seed gives "Archive/", "Docs/" and "notes.txt" under the root.
			boolean folder = "binder".equals(item.get("doc_type"));
			String name = (String) (folder ? item.get("title") : item.get("name"));
			// The id is read as a Number and widened to long, whatever numeric type the parser
			// returned. A repeated name keeps the last id.
			out.put(folder ? name + "/" : name, ((Number) item.get("id")).longValue());
		}
		return out;
	}

	// Folder names must be given with their trailing "/", as serverChildren keys them.
	protected long serverId(String user, long binderId, String name) throws Exception {
		Long id = serverChildren(user, binderId).get(name);
		if (id == null) {
			// The failure message asks the server a second time to list what it holds.
			throw new AssertionError(name + " not in " + serverChildren(user, binderId).keySet());
		}
		return id;
	}

	protected static final long MY_FILES = -100L;
}
