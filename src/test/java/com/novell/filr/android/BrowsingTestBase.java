/*
 * Base for the browsing tests: it points the device's data partition at a temp folder, seeds a
 * user's files on the test server, calls the server's REST API as a user, waits by driving the app
 * and the main looper, and finds or taps views in the top screen. dataPartition runs before each
 * test and endDownloads after it, putting the original partition back. View helpers walk the decor
 * view depth-first and, except for texts, count only views that are shown.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the home, browse, view, details, search, what's new and offline jobs: a seeded
 * server, plain calls to it as a user, and a finger on lists, tabs and fields.
 */
public abstract class BrowsingTestBase extends ServerTestBase {
	/**
	 * The partition in place before the test, restored by endDownloads.
	 */
	private File dataPartition;

	/** The device's data partition is a folder of this machine, so its free space is real. */
	@Before
	public void dataPartition() throws Exception {
		// Read before the swap, so the original can be put back.
		dataPartition = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_DATA");
		setDataPartition(Files.createTempDirectory("data").toFile());
	}

	/** Closes this test's screens and gives the device its data partition back. */
	@After
	public void endDownloads() {
		// The test's screens are ended first, then the partition is restored.
		driver.endActivities();
		setDataPartition(dataPartition);
	}

	protected static void setDataPartition(File dir) {
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dir);
	}

	/** Writes files (path, text, path, text...) into a fresh folder and copies it into a user's My Files. */
	protected void seed(String user, String... pathsAndTexts) throws Exception {
		Path dir = Files.createTempDirectory("seed");
		// Steps two at a time through path and text pairs, for example ("a.txt", "x", "b/c.txt",
		// "y") writes two files and makes folder b; an odd count throws
		// ArrayIndexOutOfBoundsException at the last path.
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			write(dir, pathsAndTexts[i], pathsAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		server.seed(user, dir);
	}

	protected static void write(Path dir, String path, byte[] data) throws Exception {
		Path file = dir.resolve(path);
		// Parent folders are made first; an existing file is overwritten.
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	/** The id of the item with this name in a folder, as the server lists it to the user. */
	protected long idOf(String user, long folder, String name) throws Exception {
		String list = serverCall(user, "GET", "/binders/" + folder + "/library_children", (String) null);
		// Matches the compact JSON text, with fields in the order id, href, then title or name,
		// and no spaces between them; the name is quoted so dots and the like are literal. For
		// {"id":42,"href":"/x","title":"Docs"} and name Docs the result is 42; the first match
		// wins.
		Matcher m = Pattern.compile("\"id\":(\\d+),\"href\":\"[^\"]*\",\"(title|name)\":\"" + Pattern.quote(name) + "\"").matcher(list);
		if (!m.find()) {
			throw new AssertionError(name + " not in " + list);
		}
		return Long.parseLong(m.group(1));
	}

	/** Shares an item ("binders" or "entries") of the owner with a user in a role, or publicly (to null). */
	protected void share(String owner, String kind, long id, String to, String role) throws Exception {
		// With to = "bob" and role VIEWER, the body is {"recipient":{"type":"user","id":<Bob's
		// id>},"access":{"role":"VIEWER"}}; with to = null the recipient is {"type":"public"}.
		String recipient = to == null ? "{\"type\":\"public\"}" : "{\"type\":\"user\",\"id\":" + userId(to) + "}";
		serverCall(owner, "POST", "/" + kind + "/" + id + "/shares", "{\"recipient\":" + recipient + ",\"access\":{\"role\":\"" + role + "\"}}");
	}

	protected long userId(String user) throws Exception {
		// Takes the first "id" in the /self response; if there is none, group throws
		// IllegalStateException, because the result of find is not checked.
		Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(serverCall(user, "GET", "/self", (String) null));
		m.find();
		return Long.parseLong(m.group(1));
	}

	/** The server stamps times in whole seconds: waits for the next one, so what changes next is newer. */
	protected static void nextSecond() throws InterruptedException {
		// Polls every 20 ms until the whole-second count changes; at 12.98 s it returns at about
		// 13.00 s.
		long now = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == now) {
			Thread.sleep(20);
		}
	}

	/** Runs the app, with the looper's clock and real time passing, until the condition holds. */
	protected void await(String what, BooleanSupplier condition) {
		// A ten-second limit in real time, whatever the looper's clock reads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + ":\n" + driver.screen());
			}
			// When driver.step returns false, the main looper's clock moves 50 ms and the thread
			// sleeps 10 ms, so delayed messages and background threads can both move on.
			if (!driver.step()) {
				ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt flag is set again and the wait goes on until the condition or
					// the limit.
					Thread.currentThread().interrupt();
				}
			}
		}
		driver.settle();
	}

	protected void awaitShown(String text) {
		await("'" + text + "'", () -> shows(text));
	}

	protected boolean shows(String text) {
		// A substring test on the whole screen text, so "Docs" also matches "My Docs".
		return driver.screen().contains(text);
	}

	protected String str(int id, Object... args) {
		return driver.top().getString(id, args);
	}

	protected Activity back() {
		// Returns the top screen once the app has settled after the back press.
		driver.top().onBackPressed();
		return driver.settle();
	}

	/** From the home screen: taps the icon of a collection's page, then waits for a row. */
	protected void openCollection(String title, String rowToWaitFor) {
		// Each icon is assumed to sit inside a FilrRecentView, which is found by walking up its
		// parents.
		for (View icon : shown(R.id.recents_imageView)) {
			View page = icon;
			while (!(page instanceof FilrRecentView)) {
				page = (View) page.getParent();
			}
			// The page is chosen by its own visible texts, so only the icon of the page with that
			// title is tapped.
			if (texts(page).contains(title)) {
				icon.performClick();
				driver.settle();
				awaitShown(rowToWaitFor);
				return;
			}
		}
		throw new AssertionError("no page " + title + ":\n" + driver.screen());
	}

	protected void openMyFiles(String rowToWaitFor) {
		openCollection(str(R.string.my_files), rowToWaitFor);
	}

	protected String selectedTab() {
		return (String) ((SherlockFragmentActivity) driver.top()).getSupportActionBar().getSelectedTab().getTag();
	}

	/** Taps the shown list row that shows this text. */
	protected void clickRow(String text) {
		if (!tapRow(driver.top().getWindow().getDecorView(), text)) {
			throw new AssertionError("no row '" + text + "':\n" + driver.screen());
		}
		driver.settle();
	}

	/**
	 * Searches depth-first for a list whose on-screen row shows the text; the list's children are
	 * only the rows on screen, so the adapter position is the first visible position plus the
	 * child index, e.g. 12 + 3 = 15.
	 */
	private static boolean tapRow(View view, String text) {
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (texts(row).contains(text)) {
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					return true;
				}
			}
		}
		// Lists are ViewGroups too, so this also searches inside rows and nested lists.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// Tests only the view's own visibility, not isShown; an INVISIBLE or GONE view hides its
		// whole subtree from the result.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.add(String.valueOf(((TextView) view).getText()));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out;
	}

	/** The shown views of the top activity with this id (a screen may hold hidden twins). */
	protected List<View> shown(int id) {
		List<View> out = new ArrayList<>();
		collectShown(driver.top().getWindow().getDecorView(), id, out);
		return out;
	}

	private static void collectShown(View view, int id, List<View> out) {
		// Every match is kept in depth-first order, so a view and one of its descendants can both
		// appear.
		if (view.getId() == id && view.isShown()) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectShown(((ViewGroup) view).getChildAt(i), id, out);
			}
		}
	}

	protected void typeShown(int id, String text) {
		List<View> fields = shown(id);
		// Exactly one shown field with this id, or the test fails with the screen text.
		assertEquals(driver.screen(), 1, fields.size());
		((TextView) fields.get(0)).setText(text);
		driver.settle();
	}

	/** The text that the viewer's web view shows: the file it was pointed at. */
	protected String shownText() throws Exception {
		WebView[] web = new WebView[1];
		// The one-element array lets the lambda keep the web view it found; String.valueOf turns a
		// null URL into "null", so the wait goes on until a file: URL has loaded.
		await("the web view", () -> (web[0] = find(driver.top().getWindow().getDecorView(), WebView.class)) != null
				&& String.valueOf(shadowOf(web[0]).getLastLoadedUrl()).startsWith("file:"));
		// The path of that file URL is read as UTF-8.
		File file = new File(Uri.parse(shadowOf(web[0]).getLastLoadedUrl()).getPath());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The shown pull-to-refresh list (the file list of the open collection or folder). */
	protected PullToRefreshListView fileList() {
		List<View> lists = shown(R.id.fileList);
		assertEquals(driver.screen(), 1, lists.size());
		return (PullToRefreshListView) lists.get(0);
	}

	/** Pulls the shown list down past its header and lets go, as a finger does. */
	protected void pullToRefresh() {
		View list = fileList();
		long t = SystemClock.uptimeMillis();
		// Down at y = 10, then 29 moves from y = 20 to 600 in 20-pixel steps with event times 20
		// ms apart, then up at y = 600 at t + 700 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		driver.settle();
	}
}
