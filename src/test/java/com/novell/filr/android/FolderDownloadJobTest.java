package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.db.FilrDatabaseHelper.DownloadsColumns.DownloadState;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.util.DownloadUtils;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Download a folder, which the server's advanced licence gates. */
public class FolderDownloadJobTest extends FileJobsTestBase {

	private FilrItem item(String name) {
		android.view.View row = row(name);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		return (FilrItem) list.getItemAtPosition(list.getPositionForView(row));
	}

	/** The replacement server has no advanced licence: the folder's menu offers no download. */
	@Test
	public void unlicensedServerOffersNoFolderDownload() throws Exception {
		seed("Docs/a.txt", "first file", "top.txt", "top");
		openMyFiles("Docs");
		assertFalse(FeatureSupport.isSupported(FeatureSupport.DownloadFolders));
		itemMenu("Docs");
		assertTrue(menuOffers(text(R.string.details)));
		assertFalse(menuOffers(text(R.string.download)));
		itemMenu("top.txt");
		assertTrue(menuOffers(text(R.string.download)));
	}

	/**
	 * Begins behind the licence check: what the folder's Download entry runs once the check has
	 * passed (ItemActionMenu action 12 with at most 100 files), on the folder the list shows.
	 */
	@Test
	public void folderDownloadBehindTheLicenceGetsEveryFile() throws Exception {
		seed("Docs/a.txt", "first file", "Docs/Sub/b.txt", "second file");
		openMyFiles("Docs");
		FilrItem docs = item("Docs");
		DownloadUtils.startDownload((FragmentActivity) driver.top(), docs, true);
		assertTrue(until(() -> notifications().contains("Docs was downloaded."), 30000));

		assertEquals(DownloadState.DOWNLOADED, FilrDatabaseHelper.getDownloadState(driver.top(), docs));
		File[] files = new File(driver.top().getExternalFilesDir(null), "1/downloads").listFiles();
		List<String> texts = new ArrayList<>();
		for (File file : files) {
			texts.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		Collections.sort(texts);
		assertEquals(List.of("first file", "second file"), texts);
		assertFalse(FeatureSupport.isSupported(FeatureSupport.DownloadFolders));

		// Removed from the downloads and downloaded again: the folder is done only once both files are.
		DownloadUtils.startDownload((FragmentActivity) driver.top(), docs, false);
		assertTrue(until(() -> FilrDatabaseHelper.getDownloadState(driver.top(), docs) == DownloadState.NOT_DOWNLOADED, 30000));
		DownloadUtils.startDownload((FragmentActivity) driver.top(), docs, true);
		assertTrue(until(() -> FilrDatabaseHelper.getDownloadState(driver.top(), docs) == DownloadState.DOWNLOADED, 30000));
		assertEquals(2, new File(driver.top().getExternalFilesDir(null), "1/downloads").listFiles().length);
	}
}
