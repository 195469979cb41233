/*
 * Shared base for the upload tests. Before each test it clears statics that survive between tests,
 * and it serves picked files through a test content provider. It also reads and writes alice's
 * server folders through REST calls and drives screens by finding list rows, popups and settings
 * entries by their text. until is the core of every wait: waitForScreen, row, clickPopup and
 * upload all run the app's work through it instead of sleeping blindly. A helper called before a
 * screen is drawn therefore still finds it within its limit.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.FilrAutoUploadService;
import com.novell.filr.android.service.FilrUploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * Test helper for the upload jobs: results delivered as a device delivers them, another app's
 * documents, alice's folders on the server, and the steps a user takes on the app's screens.
 */
public abstract class UploadTestBase extends ServerTestBase {
	/** The authority of the other app whose documents the user picks or shares. */
	static final String DOCS = "test.documents";

	/**
	 * Another app's documents (as a file manager serves them): the name and size of a file under
	 * external storage's Download folder. Its content is registered with Robolectric's content
	 * resolver (see document()): under Robolectric on JDK 17, closing a file descriptor that a
	 * provider opened fails unless java.io is opened to it.
	 */
	public static class Documents extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = downloads(uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name", "_size" });
			cursor.addRow(new Object[] { file.getName(), file.length() });
			return cursor;
		}
	}

	/**
	 * This is the public Download folder under whatever storage root freshDevice set.
	 */
	static File downloads(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	/**
	 * JUnit makes a new instance per test, so the provider is registered at most once per test.
	 */
	private boolean documents;

	/** A file of another app, offered as a content URI of its documents provider. */
	protected Uri document(String name, byte[] content) throws IOException {
		if (!documents) {
			Robolectric.setupContentProvider(Documents.class, DOCS);
			documents = true;
		}
		File file = downloads(name);
		// The Download folder may not exist under a fresh root. An existing file of the same name
		// is replaced.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		Uri uri = Uri.parse("content://" + DOCS + "/" + name);
		// The supplier opens a new stream on every request, so the app may read the URI more than
		// once. A missing file surfaces as UncheckedIOException, since the supplier cannot throw a
		// checked exception.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		return uri;
	}

	/** Statics that a new process would not have (the app's and the support library's). */
	private static final String[] PROCESS_STATE = {
			"android.support.v4.content.LocalBroadcastManager#mInstance",
			"com.novell.filr.android.service.FileUploadService#localBroadcastManager",
			"com.novell.filr.android.FilrMainActivity#browseDialog",
			"com.novell.filr.android.FilrMainActivity#lastBrowseDialog",
			"com.novell.filr.android.FilrMainActivity#localBroadcastManager",
			"com.novell.filr.android.FilrMainActivity#downloadReceiver" };

	/**
	 * A fresh process on a fresh device: the statics kept by Robolectric between tests are
	 * dropped, and the app's external files folder lies below the external storage root, as on a
	 * device.
	 */
	@Before
	public void freshDevice() throws Exception {
		for (String name : PROCESS_STATE) {
			Field field = Class.forName(name.substring(0, name.indexOf('#')))
					.getDeclaredField(name.substring(name.indexOf('#') + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
		// FileProvider keeps a static sCache keyed by authority. It is cleared so the next lookup
		// reads its roots again after the storage root changes below.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		FilePickerDialog.selectedItems.clear();
		// These static settings are put back to a known state, since the same JVM runs every test.
		FilrUploadService.retryOnFailure = true;
		ReflectionHelpers.setStaticField(FilrUploadService.class, "lastCompletedFileName", "");
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The storage root is set three levels above the app's external files folder, so that
		// folder lies inside the root.
		ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
		// A constant that the auto-upload job computes once per process from the storage root.
		Field dcim = FilrAutoUploadService.class.getDeclaredField("dcimPath");
		// dcimPath is written through Unsafe with the DCIM path under this test's root. Otherwise
		// the auto-upload job would keep the value it computed for an earlier root.
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Unsafe unsafe = (Unsafe) unsafeField.get(null);
		unsafe.putObject(unsafe.staticFieldBase(dcim), unsafe.staticFieldOffset(dcim),
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
	}

	/** Puts folders and files (name, then content; a name ending in '/' is a folder) into alice's My Files. */
	protected void seed(String... namesAndTexts) throws IOException {
		// Entries come in pairs of name and content. Files are written as UTF-8 after their
		// parents are created, so "Docs/notes.txt" alone also yields the folder Docs.
		Path dir = Files.createTempDirectory("seed");
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Path file = dir.resolve(namesAndTexts[i]);
			if (namesAndTexts[i].endsWith("/")) {
				Files.createDirectories(file);
			} else {
				Files.createDirectories(file.getParent());
				Files.write(file, namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		server.seed("alice", dir);
	}

	/** Runs the app (its screens, services and the main looper's time) until the condition holds. */
	protected boolean until(Check condition, long millis) {
		// The deadline is wall-clock time. The condition is checked before any work, so one
		// already true returns at once. When stepAll reports nothing done, the loop sleeps 20 ms
		// and advances the main looper 20 ms, so delayed messages come due. It returns false on
		// timeout or interrupt, and callers assert on it or throw.
		long end = System.currentTimeMillis() + millis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!driver.stepAll()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return false;
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		}
		// A final settle lets the screen catch up with the work that made the condition true.
		if (!driver.isEmpty()) {
			driver.settle();
		}
		return true;
	}

	protected void waitForScreen(String text) {
		assertTrue("no '" + text + "' on screen:\n" + driver.screen(), until(() -> driver.screen().contains(text), 10000));
	}

	/** Waits for the row with this text in the list of a shown dialog, or else of the top activity. */
	protected View row(String text) {
		// The one-element array lets the lambda hand the found row out.
		View[] found = new View[1];
		until(() -> {
			List<View> roots = new ArrayList<>();
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					// Dialogs are put ahead of the activity, so a picker dialog's row wins over a
					// row with the same text beneath it.
					roots.add(0, dialog.getWindow().getDecorView());
				}
			}
			roots.add(driver.top().getWindow().getDecorView());
			for (View root : roots) {
				for (AbsListView list : lists(root, new ArrayList<>())) {
					// Only laid-out children are searched, so a row scrolled out of a long list is
					// not found.
					for (int i = 0; i < list.getChildCount(); i++) {
						if (hasText(list.getChildAt(i), text)) {
							found[0] = list.getChildAt(i);
							return true;
						}
					}
				}
			}
			return false;
		}, 10000);
		// A timeout leaves found empty, and the failure includes a dump of the screen.
		if (found[0] == null) {
			throw new AssertionError("no row '" + text + "' on screen:\n" + driver.screen());
		}
		return found[0];
	}

	/** Taps the row with this text, as a user opens a folder or picks an entry. */
	protected void clickRow(String text) {
		driver.clickRow(row(text));
	}

	private static List<AbsListView> lists(View view, List<AbsListView> out) {
		// The walk is depth-first over visible lists only, and nested lists are collected too.
		if (view instanceof AbsListView && view.isShown()) {
			out.add((AbsListView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}


	/** In the shown folder picker: opens the folder with this name and selects it. */
	protected void chooseFolder(String name) {
		clickRow(name);
		// "Up to" appearing shows the picker has entered the folder, so Select applies to it.
		waitForScreen("Up to");
		driver.clickText(driver.top().getString(R.string.select));
	}

	/** What the server holds: GET below /rest as alice. */
	protected JSONObject get(String path) throws Exception {
		return new JSONObject(new String(read(path), StandardCharsets.UTF_8));
	}

	/** Changes the server as another client would: POST below /rest as alice. */
	protected void post(String path, String body) throws IOException {
		serverCall("alice", "POST", path, body);
	}

	private byte[] read(String path) throws IOException {
		return serverCall("alice", "GET", path, (byte[]) null);
	}

	/** The id of the folder with this name in alice's My Files. */
	protected long folderId(String name) throws Exception {
		// Folders in My Files are matched by title, and the first match wins.
		JSONArray items = get("/binders/-100/library_folders").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (name.equals(items.getJSONObject(i).getString("title"))) {
				return items.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("no folder " + name);
	}

	/** The names of the files in a folder on the server. */
	protected List<String> files(long folderId) throws Exception {
		List<String> names = new ArrayList<>();
		JSONArray items = get("/binders/" + folderId + "/library_files").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			names.add(items.getJSONObject(i).getString("name"));
		}
		return names;
	}

	/** The bytes of the named file in a folder on the server, or null when there is none. */
	protected byte[] content(long folderId, String name) throws Exception {
		// The file's id comes from the listing, then its content is fetched. It returns null when
		// no file of that name exists.
		JSONArray items = get("/binders/" + folderId + "/library_files").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (name.equals(items.getJSONObject(i).getString("name"))) {
				return read("/files/" + items.getJSONObject(i).getLong("id") + "/content");
			}
		}
		return null;
	}

	/** The texts of the app's notifications. */
	protected List<String> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// String.valueOf turns a notification without text into "null" rather than failing.
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	/** Another app answers the request with this action that the activity made for a result. */
	protected void answer(Activity asker, String action, int resultCode, Intent data) {
		// The result intent carries only the action, which is what identifies the pending request
		// being answered.
		shadowOf(asker).receiveResult(new Intent(action), resultCode, data);
		driver.settle();
	}

	/**
	 * Signs alice in from the start and waits, as a user does, until the home screen has loaded
	 * My Files (an upload's default folder).
	 */
	protected Activity home() {
		Activity home = signIn();
		// The wait ends once the database holds the My Files entry, id -100.
		assertTrue(until(() -> FilrDatabaseHelper.findEntryByVibeId(home, -100L) != null, 10000));
		return home;
	}

	/** The home screen's Settings shortcut. */
	protected Activity openSettings() {
		((GridView) driver.top().findViewById(R.id.shortcuts_grid)).performItemClick(null, 3, 3);
		// Grid position 3 is Settings. settle returns the new top activity.
		return driver.settle();
	}

	/** Clicks the settings header or preference with this title on the top settings screen. */
	protected void clickSetting(int title) {
		String text = driver.top().getString(title);
		for (AbsListView list : lists(driver.top().getWindow().getDecorView(), new ArrayList<>())) {
			int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Both preferences and preference headers carry titles. Other items have none and
				// are passed over. contentEquals compares the text whatever the CharSequence type.
				CharSequence itemTitle = item instanceof Preference ? ((Preference) item).getTitle()
						: item instanceof PreferenceActivity.Header
								? ((PreferenceActivity.Header) item).getTitle(driver.top().getResources()) : null;
				if (itemTitle != null && text.contentEquals(itemTitle)) {
					list.performItemClick(null, i + headers, list.getAdapter().getItemId(i));
					driver.settle();
					return;
				}
			}
		}
		throw new AssertionError("no setting '" + text + "' on screen:\n" + driver.screen());
	}

	/** Clicks the upload dialog's Upload button (the dialog may be the last screen, which then closes). */
	protected void upload() {
		// Waits up to 5 s for the Upload button to be enabled, then clicks it.
		assertTrue(driver.screen(), until(() -> driver.top().findViewById(R.id.positiveButton).isEnabled(), 5000));
		driver.top().findViewById(R.id.positiveButton).performClick();
		runAll();
	}

	/** Runs the app's work until nothing is left to do, with or without a screen. */
	protected void runAll() {
		// At most 50 rounds, stopping at the first round where stepAll did nothing. The cap keeps
		// work that keeps rescheduling from looping forever.
		for (int i = 0; i < 50 && driver.stepAll(); i++) {
		}
	}

	/** Leaves the top screen with the back key. */
	protected void back() {
		// Unlike finish(), the back key lets the activity handle it, for example by closing a
		// dialog first.
		driver.top().onBackPressed();
		driver.settle();
	}

	/** Signs out through the home screen's sign-in button; the login screen then shows. */
	protected void signOut() {
		driver.click(R.id.SignIn_Button);
		clickRow(driver.top().getString(R.string.main_page_sign_out_label));
		assertTrue(driver.screen(), driver.top() instanceof FilrLoginActivity);
	}

	/** Signs alice in again on the login screen (it remembers the server and the user). */
	protected void signInAgain() {
		driver.type(R.id.password, "alice-pass");
		driver.click(R.id.loginButton);
	}

	/** From the home screen: My Files on the main screen, then the folder with this name. */
	protected Activity openFolder(String name) {
		driver.click(R.id.recents_imageView);
		clickRow(name);
		waitForScreen("Up to");
		return driver.top();
	}

	/** Waits for the entry with this text in the newest popup window (the item menu) and taps it. */
	protected void clickPopup(String text) {
		WindowManager manager = (WindowManager) driver.top().getSystemService(Context.WINDOW_SERVICE);
		View[] entry = new View[1];
		until(() -> {
			List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
			// The newest window added to the window manager is searched, where a just-opened item
			// menu sits. The search repeats until the text appears or 10 s pass.
			entry[0] = findText(windows.get(windows.size() - 1), text);
			return entry[0] != null;
		}, 10000);
		if (entry[0] == null) {
			throw new AssertionError("no '" + text + "' in the popup over:\n" + driver.screen());
		}
		entry[0].performClick();
		driver.settle();
	}


	/** The home upload button's menu, then the item with this text. */
	protected void uploadMenu(Activity home, int item) {
		driver.click(R.id.addUpload_imageView);
		// The upload menu's entries are list rows, so clickRow finds them by text.
		clickRow(home.getString(item));
	}
}
