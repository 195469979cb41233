/*
 * Tests uploads from the device by answering the picker's ACTION_CHOOSER request with content URIs
 * from document(). After that, each test presses Upload and polls alice's folders on the server.
 * The cases cover two files sent into a folder chosen in the dialog, and a duplicate name that is
 * refused with a conflict notification. They also cover an existing file picked as the target,
 * which is overwritten as version 2. When that target changed on the server in the meantime, the
 * upload lands as a dated conflicting copy instead.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/** Upload files from the device, and the rules for a name that the folder already holds. */
public class UploadJobTest extends UploadTestBase {
	private static final byte[] NOTES = "meeting notes".getBytes(StandardCharsets.UTF_8);
	/**
	 * DATA holds zero and 0xff bytes, so the upload must carry binary content unchanged.
	 */
	private static final byte[] DATA = { 0, 1, 2, (byte) 0xff, 42 };

	/** Home upload menu, two files from the device's picker, the folder chosen in the upload dialog. */
	@Test
	public void twoFilesFromTheHomeMenuReachTheChosenFolder() throws Exception {
		// The trailing slash makes seed create an empty folder. The paired text is never read, so
		// null is allowed.
		seed("Docs/", null);
		Activity home = home();
		uploadMenu(home, R.string.upload_file);
		// A multi-select picker returns its files as ClipData items: the first URI starts the clip
		// and the second is added.
		ClipData picked = ClipData.newRawUri("", document("notes.txt", NOTES));
		picked.addItem(new ClipData.Item(document("data.bin", DATA)));
		Intent result = new Intent();
		result.setClipData(picked);
		answer(home, Intent.ACTION_CHOOSER, Activity.RESULT_OK, result);

		// Answering the chooser opens the upload dialog as its own activity.
		assertTrue(driver.screen(), driver.top() instanceof UploadActivity);
		driver.click(R.id.browseButton);
		chooseFolder("Docs");
		waitForScreen("/My Files/Docs");
		upload();

		long docs = folderId("Docs");
		// Both files are polled for, since the upload runs after the click returns.
		assertTrue(until(() -> files(docs).size() == 2, 10000));
		assertArrayEquals(NOTES, content(docs, "notes.txt"));
		assertArrayEquals(DATA, content(docs, "data.bin"));
		// The finished notification is looked for with data.bin, the second picked file.
		assertTrue(String.valueOf(notifications()), until(() -> notifications().contains(
				home.getString(R.string.notification_upload_finished, "data.bin")), 5000));
	}

	/** The list's "+" menu in Docs: a name that the folder already holds is not sent, and the user is told. */
	@Test
	public void aNameAlreadyInTheFolderIsNotUploaded() throws Exception {
		seed("Docs/notes.txt", "old notes");
		Activity home = home();
		Activity main = openFolder("Docs");
		waitForScreen("notes.txt");
		driver.click(R.id.newFolderIcon);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the uploadFile item, as a tap on that entry
		// would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.uploadFile));
		driver.settle();
		// A single picked file comes back in the intent's data, not in ClipData.
		answer(main, Intent.ACTION_CHOOSER, Activity.RESULT_OK, new Intent().setData(document("notes.txt", NOTES)));
		waitForScreen("/My Files/Docs");
		upload();

		assertTrue(String.valueOf(notifications()), until(() -> notifications().contains(
				home.getString(R.string.notification_upload_failed_conflict, "notes.txt")), 10000));
		long docs = folderId("Docs");
		// The folder still lists only the old file, with its old text.
		assertEquals(Arrays.asList("notes.txt"), files(docs));
		assertEquals("old notes", new String(content(docs, "notes.txt"), StandardCharsets.UTF_8));
	}

	/** The item menu of Docs, then its file notes.txt picked as the target in the upload dialog. */
	private long pickTargetNotes() throws Exception {
		// Starts an upload of draft.txt from Docs' item menu, then opens Docs in the browse picker
		// and taps notes.txt so that file becomes the target. The picked name differs from the
		// target's, so any overwrite comes from the target choice and not from a matching name.
		// Returns Docs' id.
		seed("Docs/notes.txt", "old notes");
		home();
		driver.click(R.id.recents_imageView);
		// The row's quick action button opens its item menu as a popup.
		row("Docs").findViewById(R.id.quickActionButton).performClick();
		driver.settle();
		Activity main = driver.top();
		clickPopup(main.getString(R.string.upload_file));
		answer(main, Intent.ACTION_CHOOSER, Activity.RESULT_OK, new Intent().setData(document("draft.txt", NOTES)));
		waitForScreen("/My Files/Docs");
		driver.click(R.id.browseButton);
		clickRow("Docs");
		clickRow("notes.txt");
		waitForScreen("notes.txt");
		return folderId("Docs");
	}

	@Test
	public void aFilePickedAsTargetIsOverwritten() throws Exception {
		long docs = pickTargetNotes();
		upload();
		// Docs holds one file, so item 0 is notes.txt. Version 2 shows the same file gained a
		// version rather than a new file being made.
		assertTrue(until(() -> "meeting notes".equals(new String(content(docs, "notes.txt"), StandardCharsets.UTF_8)), 10000));
		JSONObject file = get("/binders/" + docs + "/library_files").getJSONArray("items").getJSONObject(0);
		assertEquals(2, file.getInt("version_number"));
		assertEquals(Arrays.asList("notes.txt"), files(docs));
	}

	@Test
	public void aTargetChangedOnTheServerMeanwhileGetsAConflictingCopy() throws Exception {
		long docs = pickTargetNotes();
		// Another client changes the target after it was picked and before Upload is pressed.
		long notes = get("/binders/" + docs + "/library_files").getJSONArray("items").getJSONObject(0).getLong("id");
		post("/files/" + notes + "/content", "bob's notes");
		upload();
		// The copy's name is the base name, then "(alice's conflicting copy " with today's date as
		// yyyy-MM-dd and a closing parenthesis, then ".txt".
		String copy = "notes(alice's conflicting copy " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ").txt";
		assertTrue(until(() -> files(docs).size() == 2, 10000));
		assertEquals(new HashSet<>(Arrays.asList("notes.txt", copy)), new HashSet<>(files(docs)));
		// The server keeps the other client's text, and the upload's bytes go to the copy.
		assertEquals("bob's notes", new String(content(docs, "notes.txt"), StandardCharsets.UTF_8));
		assertArrayEquals(NOTES, content(docs, copy));
	}
}
