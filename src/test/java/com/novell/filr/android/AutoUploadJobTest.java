/*
 * Tests auto-upload of new camera photos. DeviceMediaStore stands in for the device's media store:
 * newPhoto writes a file under DCIM/Camera, records it there and keeps the returned URI in
 * changed. runJob then passes those URIs to FilrAutoUploadService.onStartJob as the job's
 * triggered content URIs, as JobScheduler would. turnOn drives Settings to switch auto-upload on
 * and choose the folder. The tests then change Wi-Fi, sign-in state or the switch and check the
 * server folder or the scheduled job. mediaStore must install the provider before any newPhoto
 * runs.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.novell.filr.android.service.FilrAutoUploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Auto-upload of new photos. */
public class AutoUploadJobTest extends UploadTestBase {
	/**
	 * The bytes of every photo, compared later with what the server holds.
	 */
	private static final byte[] PHOTO = { (byte) 0xff, (byte) 0xd8, 7, 7, 7, (byte) 0xff, (byte) 0xd9 };

	private JobScheduler scheduler() {
		return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * The device's media store, as far as the job reads it: images and videos in one table, each
	 * collection showing its own kind (Robolectric's fake shows every row in every collection).
	 */
	public static class DeviceMediaStore extends TestProvider {
		/**
		 * An in-memory database made in onCreate, so each provider instance starts empty.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, kind TEXT)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues row = new ContentValues();
			row.put("_data", values.getAsString("_data"));
			// The second path segment names the collection; for Images.Media.EXTERNAL_CONTENT_URI
			// (path external/images/media) it is "images", so the row is stored with kind
			// "images".
			row.put("kind", uri.getPathSegments().get(1));
			// The new row id is appended to the URI, and newPhoto keeps that URI for runJob.
			return ContentUris.withAppendedId(uri, db.insert("files", null, row));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> values = new ArrayList<>();
			// The kind comes first among the bind values because its "?" comes first in the where
			// clause, ahead of the caller's args.
			values.add(uri.getPathSegments().get(1));
			if (args != null) {
				values.addAll(Arrays.asList(args));
			}
			// The caller's selection goes in parentheses, so an OR in it cannot get past the kind
			// filter: "a = ? OR b = ?" becomes "kind = ? AND (a = ? OR b = ?)".
			return db.query("files", projection, "kind = ? AND (" + selection + ")", values.toArray(new String[0]),
					null, null, order);
		}
	}

	@Before
	public void mediaStore() {
		// Registered under MediaStore.AUTHORITY, so the app's own media queries reach this
		// provider.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/** A photo that the camera app saves in DCIM/Camera and the media store records. */
	private File newPhoto(String name) throws Exception {
		File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), PHOTO);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		// The insert goes through the resolver to DeviceMediaStore; the URI it returns is what
		// runJob reports as changed.
		changed.add(RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return file;
	}

	/**
	 * The URIs recorded since the last runJob.
	 */
	private final List<Uri> changed = new ArrayList<>();

	/** The system runs the scheduled job for the media changes, as JobScheduler does. */
	private void runJob() {
		// The app's job is looked up by id 24; null means auto-upload never scheduled it.
		JobInfo job = scheduler().getPendingJob(24);
		assertNotNull("auto-upload job not scheduled", job);
		FilrAutoUploadService service = Robolectric.buildService(FilrAutoUploadService.class).create().get();
		// The parameters are built by hand from the job's id and extras, the collected URIs as
		// triggered content URIs and the media store authority; every other argument is null, zero
		// or false.
		JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
				null, 0, false, false, false, changed.toArray(new Uri[0]), new String[] { MediaStore.AUTHORITY }, null);
		// Cleared before the job starts, so a photo made while it runs is reported only at the
		// next runJob.
		changed.clear();
		service.onStartJob(params);
		// runAll lets the work the job started run to its end before the test checks the server.
		runAll();
	}

	/** In Settings: turns auto-upload on, chooses the folder, and Wi-Fi only if asked. */
	private void turnOn(Activity home, boolean wifiOnly) {
		openSettings();
		clickSetting(R.string.auto_upload_settings_title);
		clickSetting(R.string.pref_auto_upload_switch);
		// Two dialogs are confirmed in turn before the folder is chosen.
		driver.clickText(home.getString(R.string.ok));
		driver.clickText(home.getString(R.string.ok));
		chooseFolder("Camera Roll");
		waitForScreen("/My Files/Camera Roll");
		if (wifiOnly) {
			clickSetting(R.string.pref_wifi_upload);
		}
	}

	private void wifi(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as available either way; only its connected state changes.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected));
	}

	private Activity configured(boolean wifiOnly) throws Exception {
		// Camera and storage permissions are granted up front, before Settings is driven.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		seed("Camera Roll/", null);
		Activity home = home();
		turnOn(home, wifiOnly);
		return home;
	}

	@Test
	public void aNewPhotoIsUploadedToTheChosenFolder() throws Exception {
		Activity home = configured(true);
		wifi(true);
		File photo = newPhoto("IMG_0001.jpg");
		runJob();
		long roll = folderId("Camera Roll");
		// Polls for up to ten seconds for the single uploaded file.
		assertTrue(until(() -> files(roll).size() == 1, 10000));
		assertArrayEquals(PHOTO, content(roll, photo.getName()));
		assertTrue(until(() -> notifications().contains(home.getString(R.string.notification_upload_finished, photo.getName())), 5000));
	}

	@Test
	public void withoutWifiThePhotoWaitsUntilTheAppOpensOnWifi() throws Exception {
		configured(true);
		File photo = newPhoto("IMG_0002.jpg");
		runJob();
		long roll = folderId("Camera Roll");
		// Wi-Fi was never connected in this test, so nothing may reach the folder within a second.
		assertFalse(until(() -> files(roll).size() > 0, 1000));
		wifi(true);
		// Two backs leave Settings for the home screen, now on Wi-Fi; the waiting photo must then
		// be uploaded.
		back();
		back();
		assertTrue(driver.top() instanceof FilrHomePagerActivity);
		assertTrue(until(() -> files(roll).size() == 1, 10000));
		assertArrayEquals(PHOTO, content(roll, photo.getName()));
	}

	@Test
	public void signedOutThePhotoWaitsForSignIn() throws Exception {
		configured(false);
		back();
		back();
		// Signed out before the photo exists, so the job runs with no session.
		signOut();
		File photo = newPhoto("IMG_0003.jpg");
		runJob();
		long roll = folderId("Camera Roll");
		assertFalse(until(() -> files(roll).size() > 0, 1000));
		signInAgain();
		assertTrue(until(() -> files(roll).size() == 1, 10000));
		assertArrayEquals(PHOTO, content(roll, photo.getName()));
	}

	@Test
	public void aCancelledFolderChoiceLeavesNoJob() throws Exception {
		Activity home = home();
		openSettings();
		clickSetting(R.string.auto_upload_settings_title);
		clickSetting(R.string.pref_auto_upload_switch);
		driver.clickText(home.getString(R.string.ok));
		driver.clickText(home.getString(R.string.ok));
		// Cancelling the folder chooser must leave the switch off.
		driver.click(R.id.negativeButton);
		// The default passed here is true, so false proves the preference was stored as off.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("auto_upload_switch", true));
		assertNull(scheduler().getPendingJob(24));
	}

	@Test
	public void turningItOffCancelsTheJob() throws Exception {
		configured(false);
		assertNotNull(scheduler().getPendingJob(24));
		// Clicking the switch again turns auto-upload off, and the job must be gone.
		clickSetting(R.string.pref_auto_upload_switch);
		assertNull(scheduler().getPendingJob(24));
	}
}
