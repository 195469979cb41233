/*
 * Opens a file in an external editor app and checks what the app uploads when control comes back.
 * openNotes installs an app that answers text/plain views, then opens notes.txt. editInOtherApp
 * taps Open with and captures the started intent. Inside returnFromOtherApp, it writes the new
 * text to the file the intent points at, and can also change the server's copy, before the app
 * resumes. The app's handling of the returned file then decides between no prompt, an upload, or a
 * conflict copy.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Edit a file in another app, then upload the changes. */
public class EditJobTest extends FileJobsTestBase {

	/**
	 * From the file view, opens the file in the editor app, which saves the text (null: leaves
	 * it as it was) while, if given, another device changes the server's copy.
	 */
	private void editInOtherApp(String text, String changedElsewhere) throws Exception {
		startedActivities();
		clickOption(text(R.string.label_open_external));
		List<Intent> started = new ArrayList<>();
		// addAll returns true only when something was added, so the poll ends at the first batch
		// of started intents; get(0) is the editor launch.
		assertTrue(until(() -> started.addAll(startedActivities()), 30000));
		Intent edit = started.get(0);
		// The writes run before the result reaches the app, as if the editor had saved while it
		// was open.
		returnFromOtherApp(edit, Activity.RESULT_OK, () -> {
			try {
				if (text != null) {
					Files.write(fileOf(edit.getData()).toPath(), text.getBytes(StandardCharsets.UTF_8));
				}
				if (changedElsewhere != null) {
					serverWrite("notes.txt", changedElsewhere);
				}
			} catch (Exception e) {
				// Checked exceptions cannot leave the lambda, so they are rethrown as an
				// AssertionError, which fails the test.
				throw new AssertionError(e);
			}
		});
	}

	private void openNotes() {
		installApp("org.example.editor", Intent.ACTION_VIEW, "text/plain");
		openMyFiles("notes.txt");
		openFile("notes.txt");
	}

	@Test
	public void editedFileIsUploadedAfterThePrompt() throws Exception {
		seed("notes.txt", "first draft");
		openNotes();
		editInOtherApp("second draft", null);
		assertTrue(driver.screen().contains(text(R.string.upload_discard_prompt)));
		driver.clickText(text(R.string.upload));
		assertTrue(until(() -> "second draft".equals(serverFiles().get("notes.txt")), 30000));
		// A single file afterwards means the upload replaced notes.txt and did not add a copy.
		assertEquals(1, serverFiles().size());
	}

	@Test
	public void serverCopyChangedMeanwhileSavesTheEditAsACopy() throws Exception {
		seed("notes.txt", "first draft");
		openNotes();
		editInOtherApp("my edit", "their edit");
		driver.clickText(text(R.string.upload));
		waitForScreen(text(R.string.file_conflict_description));
		// Yes keeps the edit as a copy, while the server's notes.txt keeps the other device's
		// text.
		driver.clickText(text(R.string.yes));
		assertTrue(until(() -> serverFiles().size() == 2, 30000));
		Map<String, String> files = serverFiles();
		assertEquals("their edit", files.remove("notes.txt"));
		String copy = files.keySet().iterator().next();
		// The copy's name is "Copy of notes_", then eight digits, an underscore and six digits,
		// then the original extension.
		assertTrue(copy, copy.matches("Copy of notes_\\d{8}_\\d{6}\\.txt"));
		assertEquals("my edit", files.get(copy));
	}

	@Test
	public void unchangedFileAsksNothingAndDiscardUploadsNothing() throws Exception {
		seed("notes.txt", "first draft");
		openNotes();
		// Nothing is written, so the file is unchanged and no prompt appears; the second edit then
		// tests Discard.
		editInOtherApp(null, null);
		assertFalse(driver.screen().contains(text(R.string.upload_discard_prompt)));
		editInOtherApp("thrown away", null);
		driver.clickText(text(R.string.discard));
		assertFalse(driver.screen().contains(text(R.string.upload_discard_prompt)));
		// The condition is never true, so this waits the full 1000 ms and gives any stray upload
		// time to reach the server before the check.
		until(() -> false, 1000);
		assertEquals(Map.of("notes.txt", "first draft"), serverFiles());
	}
}
