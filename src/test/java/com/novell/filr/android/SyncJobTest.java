package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ImageView;

import com.novell.filr.android.db.FilrDatabaseProvider;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.FilrSyncJobService;
import com.novell.filr.android.util.DownloadUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/** Background sync brings changes made on the server into the lists, recents and downloads. */
public class SyncJobTest extends JobsTestBase {

	/** The device's shared storage is mounted and has room, where downloads are checked for space. */
	@Before
	public void mountStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
	}

	private void seed(String... pathsAndTexts) throws Exception {
		Path dir = Files.createTempDirectory("seed");
		for (int i = 0; i < pathsAndTexts.length; i += 2) {
			Files.createDirectories(dir.resolve(pathsAndTexts[i]).getParent());
			Files.writeString(dir.resolve(pathsAndTexts[i]), pathsAndTexts[i + 1]);
		}
		server.seed("alice", dir);
	}

	/** The id of an item in a folder on the server, looked up by name. */
	private long serverId(long folder, String kind, String name) throws Exception {
		JSONArray items = new JSONObject(serverCall("GET", "/binders/" + folder + "/library_" + kind, null))
				.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (name.equals(item.optString("name", item.optString("title")))) {
				return item.getLong("id");
			}
		}
		throw new AssertionError(name + " not in " + items);
	}

	/** The My Files icon of the home screen, once the list shows this name. */
	private void openMyFiles(String shown) {
		driver.top().findViewById(R.id.recents_imageView).performClick();
		assertTrue(driver.screen(), await(() -> driver.screen().contains(shown), 30000));
	}

	/** A tap on a file in the list (it opens the viewer and becomes a recent file), then back. */
	private void open(String name) {
		tapRow(name);
		// Leaving the viewer takes its windows (the download dialog) with it.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		back();
	}

	/** The row's download icon is the "downloaded" one (not the spinner or the warning). */
	private boolean downloaded(String name) {
		ImageView icon = (ImageView) listRow(name).findViewById(R.id.downloadIcon);
		return icon.isShown() && icon.getDrawable() != null
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_downloaded;
	}

	private void back() {
		driver.top().finish();
		driver.settle();
	}

	/** Whether the app's own copy of the server's files holds a file of this name. */
	private boolean knows(String name) {
		try (Cursor c = driver.top().getContentResolver().query(FilrDatabaseProvider.FILE_URI, null,
				"file_name = ?", new String[] { name }, null)) {
			return c.getCount() > 0;
		}
	}

	/** The Downloads shortcut of the home screen, once it lists this name. */
	private String downloads(String shown) {
		((GridView) driver.top().findViewById(R.id.shortcuts_grid)).performItemClick(null, 1, 1);
		assertTrue(driver.screen(), await(() -> driver.screen().contains(shown), 30000));
		return driver.screen();
	}

	@Test
	public void syncNowBringsServerChangesIntoListsRecentsAndDownloads() throws Exception {
		seed("report.txt", "the report", "notes.txt", "the notes", "memo.txt", "the memo");
		signIn();
		openMyFiles("report.txt");
		open("report.txt");
		open("notes.txt");
		chooseFromItemMenu("notes.txt", R.string.download);
		chooseFromItemMenu("memo.txt", R.string.download);
		assertTrue(await(() -> downloaded("memo.txt") && downloaded("notes.txt"), 30000));
		back();

		long myFiles = -100;
		serverCall("POST", "/binders/" + myFiles + "/library_files?file_name=added.txt", "added on the server");
		serverCall("POST", "/files/" + serverId(myFiles, "files", "report.txt") + "/name", "name=summary.txt");
		serverCall("POST", "/files/" + serverId(myFiles, "files", "memo.txt") + "/name", "name=minutes.txt");
		serverCall("DELETE", "/files/" + serverId(myFiles, "files", "notes.txt") + "/content", null);

		openSettings();
		clickItem(driver.top().getString(R.string.pref_sync));
		clickItem(driver.top().getString(R.string.pref_sync_now));
		assertTrue(await(() -> knows("summary.txt") && knows("added.txt") && !knows("notes.txt"), 30000));
		back();
		assertTrue(driver.screen(), await(() -> {
			String home = driver.screen();
			return home.contains("summary.txt") && !home.contains("report.txt") && !home.contains("notes.txt");
		}, 30000));
		String downloads = downloads("minutes.txt");
		assertTrue(downloads, downloads.contains("minutes.txt"));
		assertFalse(downloads, downloads.contains("memo.txt") || downloads.contains("notes.txt"));
		back();

		// Read from the app's own copy: the server is gone.
		server.stop();
		openMyFiles("summary.txt");
		String list = driver.screen();
		assertTrue(list, list.contains("added.txt") && list.contains("summary.txt") && list.contains("minutes.txt"));
		assertFalse(list, list.contains("report.txt") || list.contains("notes.txt"));
	}

	/**
	 * The scheduled job: the first sync after sign-in schedules FilrSyncJobService; when the
	 * scheduler runs it, the changes in a downloaded folder are downloaded or removed.
	 */
	@Test
	public void scheduledJobBringsChangesIntoADownloadedFolder() throws Exception {
		seed("Team/a.txt", "file a");
		signIn();
		JobScheduler scheduler = (JobScheduler) driver.top().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertTrue(await(() -> !scheduler.getAllPendingJobs().isEmpty(), 30000));
		JobInfo job = scheduler.getAllPendingJobs().get(0);
		assertEquals(29, job.getId());
		assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

		openMyFiles("Team");
		assertFalse(itemMenuText("Team").contains(driver.top().getString(R.string.download)));
		// Folder downloads need the server's advanced licence, which the replacement server does not
		// claim; the test begins behind that check, where the menu's Download entry leads.
		DownloadUtils.startDownload((FragmentActivity) driver.top(), rowItem("Team"), true);
		assertTrue(await(() -> downloaded("Team"), 30000));

		long folder = serverId(-100, "folders", "Team");
		serverCall("POST", "/binders/" + folder + "/library_files?file_name=b.txt", "file b");
		serverCall("DELETE", "/files/" + serverId(folder, "files", "a.txt") + "/content", null);

		FilrSyncJobService service = (FilrSyncJobService) Robolectric.buildService(
				Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
		service.onStartJob(null);
		back();
		downloads("Team");
		tapRow("Team");
		assertTrue(driver.screen(), await(() -> driver.screen().contains("b.txt") && downloaded("b.txt")
				&& !driver.screen().contains("a.txt"), 30000));
		assertTrue(shadowOf(service).getIsJobFinished());

		// A second run in the same service asks once for the downloaded folder's changes, as the first.
		service.onStartJob(null);
		AppDriver.idle();
		int changeRequests = 0;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (started.getIntExtra(FilrRestService.COMMAND, 0) == 37) {
				changeRequests++;
			}
		}
		assertEquals(1, changeRequests);
	}

	/** A downloaded file that gets a new version on the server is downloaded again on sync. */
	@Test
	public void syncDownloadsANewVersionOfADownloadedFile() throws Exception {
		seed("memo.txt", "the memo");
		signIn();
		openMyFiles("memo.txt");
		chooseFromItemMenu("memo.txt", R.string.download);
		assertTrue(await(() -> downloaded("memo.txt"), 30000));
		back();

		String second = "the memo, second version";
		serverCall("POST", "/files/" + serverId(-100, "files", "memo.txt") + "/content?file_name=memo.txt", second);
		openSettings();
		clickItem(driver.top().getString(R.string.pref_sync));
		clickItem(driver.top().getString(R.string.pref_sync_now));
		assertTrue(await(() -> second.equals(downloadedText("memo.txt")), 30000));
		back();
		String downloads = downloads("memo.txt");
		assertTrue(downloads, downloads.contains(second.length() + " B"));
	}

	/** The bytes of the app's downloaded copy of a file, or null. */
	private String downloadedText(String name) {
		try (Cursor c = driver.top().getContentResolver().query(FilrDatabaseProvider.DOWNLOAD_URI, null,
				"file_name = ?", new String[] { name }, null)) {
			String path = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("fs_path")) : null;
			return path == null ? null : Files.readString(Path.of(path));
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
