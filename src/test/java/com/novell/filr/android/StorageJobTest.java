/*
 * Seeds two 26 MB files and a 10-byte note and downloads the note. Sending each big file to
 * another app caches it. The storage settings must then show 52 MB cached, 10 B downloaded and a
 * 100 MB maximum. Lowering the maximum to 50 MB must leave one cached file, b.bin's. Clearing the
 * cache must empty it while the downloads stay at 10 B.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/** The storage settings show the sizes, trim the cache to a smaller maximum, clear it. */
public class StorageJobTest extends FileJobsTestBase {

	private static String repeat(char c, int megabytes) {
		// megabytes times 1024 times 1024 single-byte characters, so 26 gives 27,262,976 bytes, as
		// the cache-size sum below expects.
		char[] text = new char[megabytes * 1024 * 1024];
		Arrays.fill(text, c);
		return new String(text);
	}

	private static int firstByte(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			// read gives the first byte as an int from 0 to 255, compared with 'b'.
			return in.read();
		}
	}

	@Test
	public void storageSettingsShowSizesTrimAndClearTheCache() throws Exception {
		seed("a.bin", repeat('a', 26), "b.bin", repeat('b', 26), "note.txt", "small note");
		openMyFiles("note.txt");
		itemMenu("note.txt");
		clickMenu(text(R.string.download));
		// Sending a copy to another app fetches the file into the cache first: a.bin, then b.bin.
		File cache = new File(driver.top().getFilesDir(), "cache/files");
		itemMenu("a.bin");
		clickMenu(text(R.string.menu_send_to));
		// After the first send only a.bin's copy is in the cache.
		assertTrue(until(() -> cache.list() != null && cache.list().length == 1, 30000));
		itemMenu("b.bin");
		clickMenu(text(R.string.menu_send_to));
		// 2 × 26 × 1024 × 1024 = 54,525,952 bytes, so both copies are complete, not just started.
		assertTrue(until(() -> Arrays.stream(cache.listFiles()).mapToLong(File::length).sum() == 2 * 26 * 1024 * 1024L, 30000));

		driver.top().onBackPressed();
		driver.settle();
		tapText(text(R.string.settings));
		tapText(text(R.string.pref_storage));
		String screen = driver.screen();
		assertTrue(screen, screen.contains(text(R.string.pref_current_cache) + "\n  52 MB"));
		// 10 B is the length of "small note", the downloaded file.
		assertTrue(screen, screen.contains(text(R.string.pref_current_downloads) + "\n  10 B"));
		assertTrue(screen, screen.contains(text(R.string.pref_max_cache) + "\n  100 MB"));

		tapText(text(R.string.pref_max_cache));
		tapText("50 MB");
		assertTrue(driver.screen().contains(text(R.string.pref_max_cache) + "\n  50 MB"));
		// 50 MB is below the 52 MB held, so one file must go; the first byte shows the one kept is
		// b.bin's.
		assertTrue(until(() -> cache.list().length == 1, 30000));
		assertEquals('b', firstByte(cache.listFiles()[0]));

		tapText(text(R.string.pref_clear_cache));
		// Clearing is checked at once, without polling, so it must be done by the time the tap
		// settles.
		assertEquals(0, cache.list().length);
		assertTrue(driver.screen().contains(text(R.string.pref_current_cache) + "\n  0 B"));
		assertTrue(driver.screen().contains(text(R.string.pref_current_downloads) + "\n  10 B"));
	}
}
