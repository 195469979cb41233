/*
 * Shared base for the file-job tests. It rebuilds a fresh app process before each test and tears
 * the last one down after it. Its helpers act as a user on the top screen through driver and
 * inspect the test server over HTTPS. freshDevice clears statics by reflection, re-roots external
 * storage and installs a chooser app. endBackgroundWork waits for the app's threads, then closes
 * dialogs and the driver's screen stack newest first. Screen helpers find views by text in the
 * windows' decor views, climb to the row under an AdapterView so a list sees the tap, and call
 * settle so queued main-thread work runs before the next step. Server helpers find a file's id by
 * name in the listing, then read or write its content by that id.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.novell.filr.android.db.FilrDatabaseProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the file jobs: a device with storage, results delivered as a device delivers
 * them, alice's My Files seeded with files, and the steps a user takes on the app's screens.
 */
@Config(shadows = DeviceStorageShadow.class)
public abstract class FileJobsTestBase extends ServerTestBase {

	/**
	 * Each entry is "class#field" naming a static field. freshDevice splits it at '#', loads the
	 * class and resets the field: boolean fields to false, all others to null. An entry must name
	 * a static field, since the reset passes no instance, and a field of another primitive type
	 * cannot take null.
	 */
	private static final String[] PROCESS_STATE = {
			"com.novell.filr.android.util.NotificationHelper#notificationManager",
			"com.novell.filr.android.util.DownloadUtils#progressDialog",
			"com.novell.filr.android.FileViewFragment#currentItem",
			"com.novell.filr.android.FileViewFragment#downloadReceiver",
			"com.novell.filr.android.FileViewFragment#localBroadcast",
			"com.novell.filr.android.FileViewFragment#downloadDialog",
			"com.novell.filr.android.FileViewFragment#downloadInProgress",
			"com.novell.filr.android.FileViewFragment#downloadCanceled",
			"com.novell.filr.android.FilrMainActivity#browseDialog",
			"com.novell.filr.android.FilrMainActivity#lastBrowseDialog",
			"com.novell.filr.android.FilrMainActivity#localBroadcastManager",
			"com.novell.filr.android.FilrMainActivity#downloadReceiver",
			"com.novell.filr.android.FilrMainActivity#fileDownloader" };

	/**
	 * A fresh process on a fresh device. The work of the last test's process has ended (see
	 * endBackgroundWork; a test of another class may have left some). Robolectric keeps the
	 * classes between tests, so the statics that a new process would not have are dropped: the
	 * FileProvider's roots, the local broadcast manager (with the receivers of the last test's
	 * screens) and what the app keeps in statics of its own. As on a device, the app's external
	 * files folder lies below the external storage root, and the system's chooser is installed.
	 */
	@Before
	public void freshDevice() throws Exception {
		// Waiting first keeps leftover background threads from writing into the statics while they
		// are being cleared.
		waitForAppThreads();
		// After a test of another Robolectric sandbox, the resolver may still hand out that test's
		// provider (with its database); the app's own is installed again.
		Robolectric.setupContentProvider(FilrDatabaseProvider.class, "com.novell.filr.android.db.provider");
		// FileProvider's static cache of path strategies per authority is emptied, so the next
		// lookup builds them again from this test's application.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// With the singleton nulled, the next getInstance builds a new manager that holds no
		// receivers from earlier screens.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		for (String name : PROCESS_STATE) {
			// For example "com.novell.filr.android.util.DownloadUtils#progressDialog" splits into
			// the class name before '#' and the field name progressDialog after it.
			int hash = name.indexOf('#');
			Field field = Class.forName(name.substring(0, hash)).getDeclaredField(name.substring(hash + 1));
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// The storage root is set three folders above the app's external files folder, so that
		// folder lies below the root as the code expects.
		ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
		// Gives ACTION_CHOOSER intents an activity to resolve to, so starting the chooser does not
		// fail for lack of a handler.
		installApp("com.android.intentresolver", Intent.ACTION_CHOOSER, null);
	}

	/**
	 * The end of the process: the work that the app left running on its own threads (services,
	 * tasks) ends before the next test's fresh process starts, as a killed process's would.
	 */
	@After
	public void endBackgroundWork() throws Exception {
		// App threads finish before any screen is destroyed, so their late callbacks do not run
		// into screens that are already gone.
		waitForAppThreads();
		// Robolectric's main thread outlives the test: the windows of the screens that are left
		// (dialogs, then activities, newest first) go, so that none of them draws in the next test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// AppDriver's private stack of ActivityControllers is read by reflection, since the driver
		// gives no other access to the screens it started.
		Field field = AppDriver.class.getDeclaredField("stack");
		field.setAccessible(true);
		List<?> stack = (List<?>) field.get(driver);
		// The walk runs from the newest screen down to the oldest.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = (ActivityController<?>) stack.get(i);
			try {
				// The top screen alone is treated as resumed, so it alone is paused and stopped
				// before being destroyed.
				if (i == stack.size() - 1) {
					screen.pause().stop();
				}
				screen.destroy();
			} catch (RuntimeException e) {
				// The screen's own closing failed; the next test starts a new process anyway.
			}
		}
		// Runs the main-thread work that the dismiss and destroy calls posted, so none of it is
		// left for the next test.
		AppDriver.idle();
	}

	private static void waitForAppThreads() throws InterruptedException {
		// Polls every 20 ms for at most 10 seconds. After the deadline it returns without error
		// even if threads are still busy.
		long end = System.currentTimeMillis() + 10000;
		while (appThreadsBusy() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	private static boolean appThreadsBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// A thread counts as busy if any frame of its stack is in a class whose name
				// starts with "com.novell.", the caller's thread excepted. A thread parked inside
				// app code keeps the wait going until the deadline.
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.novell.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Puts files (name, then content; a name with '/' makes folders) into alice's My Files. */
	protected void seed(String... namesAndTexts) throws Exception {
		Path dir = Files.createTempDirectory("seed");
		// The arguments are taken in pairs, so an odd count fails with an index error on the last
		// name. For example "Docs/a.txt", "first file" creates Docs in the temporary folder and
		// writes a.txt there.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			Path file = dir.resolve(namesAndTexts[i]);
			// For a name with no '/', the parent is the temporary folder itself, which already
			// exists.
			Files.createDirectories(file.getParent());
			Files.write(file, namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// The whole temporary tree is handed to the test server for that account in one call.
		server.seed("alice", dir);
	}

	/** Runs the app, with time passing, until the condition holds. */
	protected boolean until(BooleanSupplier condition, long millis) {
		// Returns false when the time runs out; callers pass the result to an assertion.
		return driver.waitFor(condition, millis);
	}

	protected void waitForScreen(String text) {
		// The failure message carries the full screen dump, and the wait is capped at 30 seconds.
		assertTrue("'" + text + "' not on screen:\n" + driver.screen(),
				until(() -> driver.screen().contains(text), 30000));
	}

	/** From the start: signs alice in and opens My Files from the home screen. */
	protected void openMyFiles(String expectedName) {
		signIn();
		driver.click(R.id.recents_imageView);
		waitForScreen(expectedName);
	}

	protected String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The first view of this type on the top screen (or below the given view). */
	protected <T extends View> T find(Class<T> type) {
		return find(driver.top().getWindow().getDecorView(), type);
	}

	/** The list row that shows this name on the top screen. */
	protected View row(String name) {
		// Fails early with the screen dump when the name is not shown at all.
		View view = findText(driver.top().getWindow().getDecorView(), name);
		assertNotNull("no row '" + name + "' on screen:\n" + driver.screen(), view);
		// Climbs from the text view to the view whose parent is the AdapterView, which is the row
		// that the list maps to an item; the name must sit inside a list.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Taps a row, as a user opens a file or folder. */
	protected void tapRow(String name) {
		driver.clickRow(row(name));
	}

	/**
	 * Taps the text on screen, in a dialog first, else in the newest window: a list entry is
	 * chosen as its list does on a tap, any other view is clicked.
	 */
	protected void tapText(String text) {
		// A copy of the window list, so appending dialogs leaves the shadow's own list untouched;
		// dialogs go last, so the backward loop searches them first.
		List<View> windows = windows();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		// Searches newest to oldest and acts on the first window that shows the text.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = findText(windows.get(i), text);
			if (view == null) {
				continue;
			}
			View child = view;
			// Climbs until it reaches the list's direct child or runs out of View parents.
			while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
				child = (View) child.getParent();
			}
			// Inside a list the row is tapped as the list does it, so its item-click listener
			// runs; elsewhere the found view's own click runs, then settle flushes queued work.
			if (child.getParent() instanceof AdapterView) {
				driver.clickRow(child);
			} else {
				view.performClick();
				driver.settle();
			}
			return;
		}
		throw new AssertionError("no '" + text + "' on screen:\n" + driver.screen());
	}

	/** Opens a text file from the list and waits until the file view shows it; returns that file. */
	protected File openFile(String name) {
		tapRow(name);
		// The file view shows text files in a WebView, and the wait succeeds once that WebView has
		// loaded a file: URL.
		WebView web = find(WebView.class);
		assertTrue(until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("file:"), 30000));
		// The local path is taken from that loaded URL.
		return new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath());
	}

	/** Opens the item menu of a row (its action icon). */
	protected void itemMenu(String name) {
		// The action icon sits inside the row, so the row lookup scopes the search to the right
		// item.
		row(name).findViewById(R.id.quickActionButton).performClick();
		driver.settle();
	}

	private List<View> windows() {
		WindowManager manager = (WindowManager) driver.top().getSystemService(Context.WINDOW_SERVICE);
		// The shadow lists views in the order they were added, so the last one is the newest
		// window, which the menu helpers take to be the popup.
		return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews());
	}

	/** Whether the popup menu (the newest window) offers this entry. */
	protected boolean menuOffers(String title) {
		List<View> windows = windows();
		// Reads only the newest window; with no window open at all, the index -1 fails.
		return findText(windows.get(windows.size() - 1), title) != null;
	}

	protected void clickMenu(String title) {
		List<View> windows = windows();
		View entry = findText(windows.get(windows.size() - 1), title);
		assertNotNull("no menu entry " + title, entry);
		entry.performClick();
		driver.settle();
	}

	/** The options menu of the top screen, as its window builds and prepares it. */
	protected Menu optionsMenu() throws Exception {
		// MenuBuilder is an internal class, so it is made by reflection with the screen as its
		// context.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
				.getConstructor(Context.class).newInstance(driver.top());
		// Creating and then preparing the menu runs the same activity callbacks, in the same
		// order, that the window uses.
		driver.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		driver.top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The visible entry of the options menu (or its submenus) with this title, or null. */
	protected MenuItem option(String title) throws Exception {
		return option(optionsMenu(), title);
	}

	/**
	 * Searches depth first and returns the first match.
	 */
	private static MenuItem option(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The visibility check covers only the title match; submenus of hidden items are still
			// searched.
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				return item;
			}
			if (item.hasSubMenu() && option(item.getSubMenu(), title) != null) {
				return option(item.getSubMenu(), title);
			}
		}
		return null;
	}

	protected void clickOption(String title) throws Exception {
		MenuItem item = option(title);
		assertNotNull("no menu entry " + title, item);
		// The item goes through the same panel callback a tap on the options menu uses.
		driver.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		driver.settle();
	}

	/** Answers the system's permission prompt, if the top screen asked, as a user who allows. */
	protected void allowRequestedPermissions() {
		// Does nothing if the top screen has not asked for a permission.
		ShadowActivity.PermissionsRequest request = shadowOf(driver.top()).getLastRequestedPermission();
		if (request != null) {
			// The permission is granted in the shadow first, so permission checks made during the
			// callback see it.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
			// every requested permission is reported as allowed.
			int[] results = new int[request.requestedPermissions.length];
			driver.top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			driver.settle();
		}
	}

	/** Installs another app on the device with an activity that takes this action (and type). */
	protected ComponentName installApp(String packageName, String action, String mimeType) {
		// The component is named after the package plus ".Main".
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		packages.installPackage(info);
		packages.addActivityIfNotPresent(component);
		// With no MIME type the filter matches on the action alone.
		IntentFilter filter = mimeType == null ? new IntentFilter(action) : IntentFilter.create(action, mimeType);
		// Implicit startActivity calls resolve only to filters with CATEGORY_DEFAULT, so without
		// it the app would not be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(component, filter);
		return component;
	}

	/** The activities started since the last call, in order (the app's own and other apps'). */
	protected List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// Draining the shadow's queue means a second call returns only activities started after
		// the first.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(intent);
		}
		return started;
	}

	/**
	 * Another app that the top screen started runs (the screen stops meanwhile; the other app
	 * works while away) and returns with the result code, which the screen receives as it starts
	 * again.
	 */
	protected void returnFromOtherApp(Intent started, int resultCode, Runnable whileAway) {
		Activity activity = driver.top();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// The steps follow the platform's order: pause, stop, the other app's work, restart,
		// start, result, resume. The result therefore arrives before onResume, as it does on a
		// device.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		whileAway.run();
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		// The result carries no data Intent, only the code.
		shadowOf(activity).receiveResult(started, resultCode, null);
		instrumentation.callActivityOnResume(activity);
		driver.settle();
	}

	/**
	 * The file behind a content URI of the app's FileProvider, as its openFile resolves it before
	 * it opens it for the other app (opening a ParcelFileDescriptor needs JVM internals that
	 * Robolectric cannot reach on JDK 17).
	 */
	protected File fileOf(Uri uri) throws Exception {
		// Only URIs of the app's own provider can be resolved here.
		assertEquals("com.novell.filr.android.fileprovider", uri.getAuthority());
		// getPathStrategy is private and static, so it is reached by reflection.
		Method strategyOf = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
		strategyOf.setAccessible(true);
		Object strategy = strategyOf.invoke(null, RuntimeEnvironment.getApplication(), uri.getAuthority());
		Method fileFor = strategy.getClass().getMethod("getFileForUri", Uri.class);
		fileFor.setAccessible(true);
		// Errors thrown by the strategy, such as a path outside its roots, arrive wrapped in
		// InvocationTargetException.
		return (File) fileFor.invoke(strategy, uri);
	}

	/** The bytes that another app reads from a content URI that it was handed. */
	protected String readUri(Uri uri) throws Exception {
		return new String(Files.readAllBytes(fileOf(uri).toPath()), StandardCharsets.UTF_8);
	}

	/** The texts of the notifications that the app shows. */
	protected List<String> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// A notification without text shows up as "null", because String.valueOf is used.
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	/** A plain HTTPS call to the server as alice (another device of hers); returns the body. */
	protected byte[] serverCall(String method, String path, byte[] body) throws Exception {
		return serverCall("alice", method, path, body);
	}

	/** The files in alice's My Files as the server holds them: name to content. */
	protected Map<String, String> serverFiles() {
		try {
			// TreeMap keeps the entries sorted by name, so maps compare the same regardless of the
			// order the server lists them in.
			Map<String, String> files = new TreeMap<>();
			// The listing gives names and ids, and each file's content then takes its own call.
			JSONArray items = new JSONObject(new String(serverCall("GET", "/binders/-100/library_files", null),
					StandardCharsets.UTF_8)).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				files.put(item.getString("name"), new String(serverCall("GET", "/files/" + item.getLong("id")
						+ "/content", null), StandardCharsets.UTF_8));
			}
			return files;
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, so the method declares no exceptions and
			// can be called inside a BooleanSupplier.
			throw new IllegalStateException(e);
		}
	}

	/** The server's id of a file in alice's My Files. */
	protected long serverFileId(String name) throws Exception {
		JSONArray items = new JSONObject(new String(serverCall("GET", "/binders/-100/library_files", null),
				StandardCharsets.UTF_8)).getJSONArray("items");
		// When two files share a name, the first listed wins; with no match the test fails.
		for (int i = 0; i < items.length(); i++) {
			if (name.equals(items.getJSONObject(i).getString("name"))) {
				return items.getJSONObject(i).getLong("id");
			}
		}
		throw new AssertionError("no file " + name + " on the server");
	}

	/** Writes a new version of a file of alice's My Files on the server, from another device. */
	protected void serverWrite(String name, String text) throws Exception {
		// Two calls: the id lookup by name, then the POST of the new bytes to that id's content.
		serverCall("POST", "/files/" + serverFileId(name) + "/content", text.getBytes(StandardCharsets.UTF_8));
	}
}
