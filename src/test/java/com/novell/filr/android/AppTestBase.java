/*
 * Makes each Robolectric test start like a fresh install in a fresh process, and gives tests
 * depth-first searches of a view tree. Before each test, newBroadcastManager drops any
 * LocalBroadcastManager left from earlier and makes a new one, installs the app's database
 * provider again and empties FileProvider's cache of roots. After each test, dropBroadcastManager
 * unregisters every receiver, and endProcess closes the drivers and resets static fields of the
 * app's classes through set. The view helpers all delegate to first, which walks the tree in child
 * order.
 */
package com.novell.filr.android;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.novell.filr.android.db.FilrDatabaseProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Test helper: each test is a fresh install in a fresh process. Robolectric makes a new
 * application and data folder for each test but keeps the app's classes, so the singletons that
 * a process would lose are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * endProcess sets the static field "instance" of each class here to null; each class must
	 * declare that field and it must not be final, or the teardown throws and the test fails.
	 */
	private static final String[] SINGLETONS = {
			"com.novell.filr.android.FilrAppState", "com.novell.filr.android.IconCache",
			"com.novell.filr.android.service.AvatarCache", "com.novell.filr.android.service.NetworkMonitor",
			"com.novell.filr.android.service.FileManager", "com.novell.filr.android.service.FileCache",
			"com.novell.filr.android.service.BitmapCache" };

	/** Another app's content provider, as a test serves it: what the test leaves out does nothing. */
	public abstract static class TestProvider extends ContentProvider {
		/**
		 * query is left abstract, so each subclass must write it; onCreate returning true lets the
		 * provider count as started.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The shown text view (a button too) below the view that holds this text, or null. */
	protected static View findText(View view, String text) {
		return first(view, TextView.class, text, true);
	}

	/** The shown button below the view with this text, or null. */
	static Button findButton(View view, String text) {
		return first(view, Button.class, text, true);
	}

	/** Whether a text view below the view, shown or not, holds this text. */
	protected static boolean hasText(View view, String text) {
		return first(view, TextView.class, text, false) != null;
	}

	/** The first view of this type below the view (the view too), shown or not, or null. */
	protected static <T extends View> T find(View view, Class<T> type) {
		return first(view, type, null, false);
	}

	/**
	 * The first view of this type below the view (the view too), or null; with a text, a text view
	 * that holds it; when shown is set, only among the views that show.
	 */
	protected static <T extends View> T first(View view, Class<T> type, String text, boolean shown) {
		// A hidden view ends the search for its whole subtree; its descendants could not be shown
		// anyway.
		if (shown && !view.isShown()) {
			return null;
		}
		// With a text, only a TextView whose characters equal it exactly can match; for example a
		// shown Button reading "OK" matches "OK" but not "OK ". A view of the right type that is
		// not a TextView never matches once a text is given.
		if (type.isInstance(view)
				&& (text == null || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))) {
			return type.cast(view);
		}
		// Children are searched depth-first in order, so a deep match in an earlier child wins
		// over a shallow one in a later child; a view that is not a ViewGroup ends the loop at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type, text, shown);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A process has a LocalBroadcastManager of its own. Unless it is dropped, the one
	 * that an earlier test made would still hold that test's receivers, and a worker of that test
	 * still running would make one for its application. When a test ends, its receivers go, as
	 * they would with its process, so a late broadcast reaches none of its screens.
	 */
	@Before
	public void newBroadcastManager() throws Exception {
		// The old manager is dropped before getInstance, so the new one is bound to this test's
		// application and carries no receivers over.
		dropBroadcastManager();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		// After a test of another Robolectric sandbox, the resolver may still hand out that test's
		// provider (with its database); the app's own is installed again, and the FileProvider's
		// roots of the last process go.
		Robolectric.setupContentProvider(FilrDatabaseProvider.class, "com.novell.filr.android.db.provider");
		// sCache is a private static map, read with a null target; if the support library has no
		// field of that name, getDeclaredField throws and every test fails in setup.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * This also runs at the start of newBroadcastManager, so it must cope with no manager having
	 * been made yet (mInstance null).
	 */
	@After
	@SuppressWarnings("unchecked")
	public void dropBroadcastManager() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		LocalBroadcastManager manager = (LocalBroadcastManager) instance.get(null);
		if (manager != null) {
			Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
			receivers.setAccessible(true);
			// The receivers are copied into a list first, because unregisterReceiver removes them
			// from this same map, and iterating the map directly would throw
			// ConcurrentModificationException.
			synchronized (receivers.get(manager)) {
				for (BroadcastReceiver receiver : new ArrayList<>(((Map<BroadcastReceiver, ?>) receivers.get(manager)).keySet())) {
					manager.unregisterReceiver(receiver);
				}
			}
		}
		// With mInstance null, the next getInstance builds a new manager.
		instance.set(null, null);
	}

	@After
	public void endProcess() throws Exception {
		// Each reset below goes through set, so a field that is missing or final fails the test
		// here instead of carrying state into the next test.
		AppDriver.closeAll();
		for (String name : SINGLETONS) {
			set(Class.forName(name), null, "instance", null);
		}
		// lock is an instance field, so it is cleared on the object that getInstance returns; the
		// PasscodeManager itself is kept.
		Class<?> passcode = Class.forName("com.novell.filr.android.passcode.PasscodeManager");
		set(passcode, passcode.getMethod("getInstance").invoke(null), "lock", null);
		set(Class.forName("com.novell.filr.android.passcode.FilrPasscodeUnlockActivity"), null, "failedAttempts", 0);
		Class<?> rest = Class.forName("com.novell.filr.android.service.FilrRestService");
		set(rest, null, "deviceWiped", false);
		set(rest, null, "cachedValue", null);
		set(rest, null, "sslContext", null);
		Class<?> download = Class.forName("com.novell.filr.android.service.FileDownloadService");
		set(download, null, "downloadInProgress", false);
		set(download, null, "currentItem", null);
		set(download, null, "bytesRead", 0L);
		Class<?> view = Class.forName("com.novell.filr.android.FileViewFragment");
		set(view, null, "downloadInProgress", false);
		set(view, null, "downloadCanceled", false);
		set(view, null, "currentItem", null);
		// Flags go back to false and counters to zero; the list fields get new empty lists, not
		// null.
		Class<?> downloads = Class.forName("com.novell.filr.android.util.DownloadUtils");
		set(downloads, null, "downloadActive", false);
		set(downloads, null, "currentItem", null);
		set(downloads, null, "downloadCount", 0);
		set(downloads, null, "tooManyFiles", false);
		set(downloads, null, "progressDialog", null);
		set(downloads, null, "folderTrackers", new ArrayList<>());
		set(Class.forName("com.novell.filr.android.service.DownloadIntentService"), null, "activeFolderDownloads", new ArrayList<>());
		Class<?> sync = Class.forName("com.novell.filr.android.service.SyncService");
		set(sync, null, "fileManager", null);
		set(sync, null, "notificationManager", null);
	}

	/**
	 * A null target sets a static field. Final fields are refused by name with
	 * IllegalStateException, not left to reflection's own error.
	 */
	private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		if (Modifier.isFinal(field.getModifiers())) {
			throw new IllegalStateException(name + " is final");
		}
		field.set(target, value);
	}
}
