/*
 * Exercises offline downloads from two entry points, the list's item menu and the file view's
 * options. It checks the notification or toast, the copy in the app's external files folder, and
 * the copy's removal. downloads lists that folder and treats a missing folder as empty, so it can
 * be called before anything has been downloaded. The first test stops the server before opening
 * the file, to show that the downloaded copy is what opens.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Download a file for offline use, and remove it again. */
public class DownloadJobTest extends FileJobsTestBase {

	private File[] downloads() {
		// The copies are expected in the 1/downloads folder of the external files; listFiles
		// returns null when that folder does not exist.
		File[] files = new File(driver.top().getExternalFilesDir(null), "1/downloads").listFiles();
		return files == null ? new File[0] : files;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadFromItemMenuShowsInDownloadsOpensOfflineAndRemoves() throws Exception {
		seed("notes.txt", "hello offline world");
		openMyFiles("notes.txt");
		itemMenu("notes.txt");
		clickMenu(text(R.string.download));
		assertTrue(until(() -> notifications().contains("notes.txt was downloaded."), 30000));
		File[] files = downloads();
		assertEquals(1, files.length);
		assertEquals("hello offline world", read(files[0]));

		driver.top().onBackPressed();
		driver.settle();
		tapRow(text(R.string.downloads));
		waitForScreen("notes.txt");

		// With the server stopped, opening can only succeed from the downloaded copy, and
		// comparing canonical paths confirms it is that copy.
		server.stop();
		assertEquals(files[0].getCanonicalPath(), openFile("notes.txt").getCanonicalPath());
		assertEquals(FileViewActivity.class, driver.top().getClass());

		driver.top().onBackPressed();
		driver.settle();
		itemMenu("notes.txt");
		clickMenu(text(R.string.remove_from_downloads));
		assertTrue(until(() -> !driver.screen().contains("notes.txt"), 30000));
		assertFalse(files[0].exists());
		assertEquals(0, downloads().length);
	}

	@Test
	public void fileViewDownloadButtonAddsAndRemoves() throws Exception {
		seed("notes.txt", "hello offline world");
		openMyFiles("notes.txt");
		assertEquals("hello offline world", read(openFile("notes.txt")));
		assertEquals(0, downloads().length);

		clickOption(text(R.string.add_to_downloads));
		// Adding from the file view asks for a permission; it is allowed here so the download can
		// go ahead.
		allowRequestedPermissions();
		assertTrue(until(() -> downloads().length == 1, 30000));
		assertEquals("hello offline world", read(downloads()[0]));
		assertEquals(text(R.string.file_added_download), ShadowToast.getTextOfLatestToast());
		assertNull(option(text(R.string.add_to_downloads)));

		clickOption(text(R.string.remove_from_downloads));
		// Removal is checked at once, without polling, unlike the add.
		assertEquals(0, downloads().length);
		assertEquals(text(R.string.file_removed_from_downloads), ShadowToast.getTextOfLatestToast());
		// Once removed, the add option is offered again.
		assertNotNull(option(text(R.string.add_to_downloads)));
	}
}
