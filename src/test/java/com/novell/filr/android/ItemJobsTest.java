/*
 * Drives create-folder, rename, delete, move and copy through the list screen against the test
 * server. Each test checks both the names the app lists and the children the server holds. act
 * opens a row's menu and waits for the item's rights before choosing an entry, answer fills the
 * name dialog and presses a button, and pick works FilePickerDialog. serviceIdle after each
 * request lets the app's service calls finish, so the server checks that follow see settled state.
 * As the expected listings show, My Files starts with Docs (holding Inner and report.txt), Archive
 * and notes.txt.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * From the program's start: create a folder, rename, delete, move, copy and the rights
 * that decide which of them the item menu offers, each through the list, the item menu from a
 * row's icon, the list's new-item menu, FilrMainActivity's dialogs, FilePickerDialog and
 * FilrRestService against the replacement server.
 */
public class ItemJobsTest extends ItemJobsTestBase {

	/** Opens the item menu of a row, waits for the item's rights, and chooses an entry. */
	private void act(String name, int entry) {
		itemMenu(name);
		// The menu's entries depend on rights the service loads, so choosing before it is idle
		// could miss an entry.
		serviceIdle();
		chooseMenu(string(entry));
	}

	/** Fills the dialog that shows and presses its button. */
	private void answer(String text, int button) {
		typeInDialog(R.id.fileName, text);
		press(string(button));
	}

	/** In FilePickerDialog: opens a folder of My Files (or stays at its top) and presses the action. */
	private void pick(String folder, int action) {
		if (folder != null) {
			// A null folder keeps the picker at the top of My Files; otherwise the step waits
			// until the picker's path shows the opened folder.
			driver.clickRow(row(dialogView(), folder));
			assertTrue(driver.screen(), until(() -> driver.screen().contains("/My Files/" + folder)));
		}
		serviceIdle();
		press(string(action));
		// The second wait lets the move or copy request finish before the caller checks the toast.
		serviceIdle();
	}

	private long folderId(long parent, String name) throws Exception {
		// Folders are keyed in the server listings by name plus a trailing '/'.
		return serverId("alice", parent, name + "/");
	}

	// ---- 1 create a folder ----

	@Test
	public void createFolderInMyFilesAndInASubfolder() throws Exception {
		openMyFiles();
		newItemMenu(R.id.newFolder);
		answer("Projects", R.string.ok);
		assertTrue(listNames().toString(), until(() -> listed("Projects")));

		// The new-folder entry of a folder's own menu creates inside that folder.
		act("Docs", R.string.file_action_newFolder);
		answer("Drafts", R.string.ok);
		serviceIdle();
		openFolder("Docs", "Drafts");

		assertTrue(serverChildren("alice", MY_FILES).containsKey("Projects/"));
		assertEquals(Arrays.asList("Drafts/", "Inner/", "report.txt"),
				List.copyOf(serverChildren("alice", folderId(MY_FILES, "Docs")).keySet()));
	}

	@Test
	public void newFolderNameEmptyBlankOrTaken() throws Exception {
		openMyFiles();
		Map<String, Long> before = serverChildren("alice", MY_FILES);

		// An empty name: the dialog's OK stays disabled until something is typed.
		newItemMenu(R.id.newFolder);
		// OK follows the field: disabled while it is empty and enabled once anything is typed.
		Button ok = dialogButton(string(R.string.ok));
		assertFalse(ok.isEnabled());
		typeInDialog(R.id.fileName, "x");
		assertTrue(ok.isEnabled());
		typeInDialog(R.id.fileName, "");
		assertFalse(ok.isEnabled());

		// A blank name is taken by the dialog but sent nowhere.
		answer("   ", R.string.ok);
		serviceIdle();
		assertEquals(before, serverChildren("alice", MY_FILES));

		// A name already there: the server's 409 becomes the code's conflict message.
		newItemMenu(R.id.newFolder);
		// The name matches an existing folder, so the server answers 409 and the dialog shows the
		// conflict texts.
		answer("Docs", R.string.ok);
		serviceIdle();
		String screen = driver.screen();
		assertTrue(screen, screen.contains(string(R.string.newFolder_failed_title)));
		assertTrue(screen, screen.contains(string(R.string.file_folder_already_exists)));
		assertEquals(before, serverChildren("alice", MY_FILES));
	}

	// ---- 2 rename ----

	@Test
	public void renameFileAndFolder() throws Exception {
		openMyFiles();
		act("notes.txt", R.string.file_action_rename);
		// Clearing the field disables Rename, as with OK for a new folder.
		typeInDialog(R.id.fileName, "");
		assertFalse(dialogButton(string(R.string.rename)).isEnabled());
		answer("memo.txt", R.string.rename);
		act("Archive", R.string.file_action_rename);
		answer("Old", R.string.rename);
		serviceIdle();

		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Docs", "Old", "memo.txt"))));
		assertEquals(Arrays.asList("Docs/", "Old/", "memo.txt"), List.copyOf(serverChildren("alice", MY_FILES).keySet()));
	}

	// ---- 3 delete ----

	@Test
	public void deleteFileAndFolderAfterConfirming() throws Exception {
		openMyFiles();
		act("notes.txt", R.string.file_action_delete);
		// A file and a folder get different confirmation texts.
		assertTrue(driver.screen().contains(string(R.string.file_action_delete_confirm)));
		press(string(R.string.delete));
		serviceIdle();
		act("Docs", R.string.file_action_delete);
		assertTrue(driver.screen().contains(string(R.string.folder_action_delete_confirm)));
		press(string(R.string.delete));
		serviceIdle();

		// The latest toast comes from the folder delete, the last one done.
		assertEquals(string(R.string.folder_deletion_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Archive"))));
		assertEquals(Arrays.asList("Archive/"), List.copyOf(serverChildren("alice", MY_FILES).keySet()));
	}

	@Test
	public void renameOrDeleteRefusedByTheServerShowsTheCodesMessage() throws Exception {
		openMyFiles();
		// A name that the folder already holds: the rename fails with the server's code.
		act("notes.txt", R.string.file_action_rename);
		answer("Docs", R.string.rename);
		serviceIdle();
		// The server's 409 code is formatted into the rename failure message.
		assertTrue(driver.screen(), driver.screen().contains(string(R.string.failed_to_rename_with_code, 409)));

		// Gone on the server meanwhile (another client deleted it): the delete gets 404.
		act("Archive", R.string.file_action_delete);
		// The folder is deleted through REST after the confirmation opens but before it is
		// pressed, so the app's request finds it gone and gets 404.
		rest("alice", "DELETE", "/binders/" + folderId(MY_FILES, "Archive"), null);
		press(string(R.string.delete));
		serviceIdle();
		assertTrue(driver.screen(), driver.screen().contains(string(R.string.file_not_found)));
		// Archive is gone through REST; notes.txt keeps its name because the rename failed.
		assertEquals(Arrays.asList("Docs/", "notes.txt"), List.copyOf(serverChildren("alice", MY_FILES).keySet()));
	}

	// ---- 4 move ----

	@Test
	public void moveFileAndFolderToAFolderChosenInThePicker() throws Exception {
		openMyFiles();
		act("notes.txt", R.string.file_action_move);
		pick("Archive", R.string.file_action_move);
		// The file move and the folder move each show their own completion toast.
		assertEquals(string(R.string.file_move_complete), ShadowToast.getTextOfLatestToast());
		act("Docs", R.string.file_action_move);
		pick("Archive", R.string.file_action_move);
		assertEquals(string(R.string.folder_move_complete), ShadowToast.getTextOfLatestToast());

		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Archive"))));
		openFolder("Archive", "notes.txt");
		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Docs", "notes.txt"))));
		long archive = folderId(MY_FILES, "Archive");
		assertEquals(Arrays.asList("Archive/"), List.copyOf(serverChildren("alice", MY_FILES).keySet()));
		assertEquals(Arrays.asList("Docs/", "notes.txt"), List.copyOf(serverChildren("alice", archive).keySet()));
		// The moved folder keeps its own children.
		assertEquals(Arrays.asList("Inner/", "report.txt"),
				List.copyOf(serverChildren("alice", folderId(archive, "Docs")).keySet()));
	}

	// ---- 5 copy ----

	@Test
	public void copyFileAndFolderToAFolderChosenInThePicker() throws Exception {
		openMyFiles();
		act("notes.txt", R.string.file_action_copy);
		pick("Archive", R.string.file_action_copy);
		assertEquals(string(R.string.file_copy_complete), ShadowToast.getTextOfLatestToast());
		act("Docs", R.string.file_action_copy);
		pick("Archive", R.string.file_action_copy);
		assertEquals(string(R.string.folder_copy_complete), ShadowToast.getTextOfLatestToast());

		// A copy leaves the originals, so My Files still lists both.
		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Archive", "Docs", "notes.txt"))));
		openFolder("Archive", "notes.txt");
		assertTrue(listNames().toString(), until(() -> listNames().equals(Arrays.asList("Docs", "notes.txt"))));
		long archive = folderId(MY_FILES, "Archive");
		assertEquals(Arrays.asList("Archive/", "Docs/", "notes.txt"), List.copyOf(serverChildren("alice", MY_FILES).keySet()));
		assertEquals(Arrays.asList("Docs/", "notes.txt"), List.copyOf(serverChildren("alice", archive).keySet()));
		assertEquals(Arrays.asList("Inner/", "report.txt"),
				List.copyOf(serverChildren("alice", folderId(archive, "Docs")).keySet()));
	}

	@Test
	public void moveOrCopyIntoTheFolderThatHoldsTheNameIsRefused() throws Exception {
		openMyFiles();
		Map<String, Long> before = serverChildren("alice", MY_FILES);
		String exists = string(R.string.file_folder_already_exists);
		// A folder into its own parent: refused before anything is sent.
		act("Docs", R.string.file_action_move);
		pick(null, R.string.file_action_move);
		assertTrue(driver.screen(), driver.screen().contains(exists));
		press(string(R.string.ok));
		// A file into its own parent: the server answers 409.
		act("notes.txt", R.string.file_action_move);
		pick(null, R.string.file_action_move);
		assertTrue(driver.screen(), driver.screen().contains(exists));
		press(string(R.string.ok));
		// A copy beside the original.
		act("notes.txt", R.string.file_action_copy);
		pick(null, R.string.file_action_copy);
		assertTrue(driver.screen(), driver.screen().contains(string(R.string.failed_copy_title)));
		assertTrue(driver.screen(), driver.screen().contains(exists));

		// None of the three attempts changed the server.
		assertEquals(before, serverChildren("alice", MY_FILES));
	}

	// ---- 6 rights ----

	@Test
	public void viewerShareAndCollectionTopOfferNoChangingActions() throws Exception {
		// bob shares his folder Team (with plan.txt) with alice as Viewer, and board.txt as Editor.
		long alice = ((Number) rest("alice", "GET", "/self", null).get("id")).longValue();
		// Ids come from the JSON the REST calls return; Team and board.txt are created in the
		// second account's own files.
		long team = ((Number) rest("bob", "POST", "/binders/-100/library_folders", "{\"title\":\"Team\"}").get("id")).longValue();
		rest("bob", "POST", "/binders/" + team + "/library_files?file_name=plan.txt", "plan");
		long board = ((Number) rest("bob", "POST", "/binders/-100/library_files?file_name=board.txt", "board").get("id")).longValue();
		// Both shares use the same recipient JSON and differ only in the role appended.
		String to = "{\"recipient\":{\"type\":\"user\",\"id\":" + alice + "},\"access\":{\"role\":\"";
		rest("bob", "POST", "/binders/" + team + "/shares", to + "VIEWER\"}}");
		rest("bob", "POST", "/entries/" + board + "/shares", to + "EDITOR\"}}");

		signIn();
		openSection(string(R.string.file_space_shared_with_me), "board.txt");
		// Entries that change the item or its folder; neither share may offer any of them.
		List<String> changing = Arrays.asList(string(R.string.file_action_rename), string(R.string.file_action_delete),
				string(R.string.file_action_move), string(R.string.file_action_newFolder), string(R.string.upload_file));
		// An Editor's file right below the collection: the collection's top is not changed.
		itemMenu("board.txt");
		serviceIdle();
		List<String> top = menuTexts();
		assertTrue(top.toString(), top.contains(string(R.string.file_action_copy)));
		assertTrue(top.toString(), top.stream().noneMatch(changing::contains));
		// The menu is closed before opening Team, so the next menu read starts clean.
		dismissMenu();

		// Inside the Viewer's folder: nothing that changes the item.
		openFolder("Team", "plan.txt");
		itemMenu("plan.txt");
		serviceIdle();
		List<String> inside = menuTexts();
		assertTrue(inside.toString(), inside.contains(string(R.string.file_action_copy)));
		assertTrue(inside.toString(), inside.stream().noneMatch(changing::contains));
	}

	@Test
	public void olderServerOffersNoCopyOrMove() throws Exception {
		// With this older appliance version set, the app drops copy and move from the item menu
		// but keeps rename.
		server.setApplianceVersion("1.0.1");
		openMyFiles();
		itemMenu("notes.txt");
		serviceIdle();
		List<String> menu = menuTexts();
		assertTrue(menu.toString(), menu.contains(string(R.string.file_action_rename)));
		assertFalse(menu.toString(), menu.contains(string(R.string.file_action_copy)));
		assertFalse(menu.toString(), menu.contains(string(R.string.file_action_move)));
	}
}
