/*
 * Drives the share screen through the app's own UI, then checks the result in two places: the
 * share list fragment, which holds what Save will send, and the server's stored shares for the
 * item, read back by id. Every test seeds the report, reaches Share from the item menu or the
 * details screen, and edits recipients, rights, expiry or note before saving, discarding or
 * backing out. On a phone the Share entry opens ShareActivity, and under the w1024dp configuration
 * it opens ShareDialogActivity. The last test signs in as Bob to check that a viewer-only
 * recipient gets no Share entry.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.NumberPicker;

import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareRole;
import com.novell.filr.android.service.SyncState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** Job: share an item with people, from the item menu or the details screen, on a phone or a wide screen. */
public class ShareWithPeopleTest extends SharingTestBase {
	/** The shares that the share screen's list holds, as Save sends them. */
	private List<Share> listedShares() {
		// Looks the fragment up in whichever activity is on top. When that screen has no share
		// list, for example after Save has closed it, the result is an empty list rather than an
		// error, so polls on it simply stay false.
		ShareListFragment list = (ShareListFragment) ((FragmentActivity) driver.top()).getSupportFragmentManager()
				.findFragmentById(R.id.share_listFragment);
		return list == null ? Collections.<Share>emptyList() : list.getAllShares();
	}

	@Test
	public void aliceSharesTheReportWithBobWhoFindsItSharedWithHim() throws Exception {
		long id = seedReport();
		openMyFiles();
		itemMenu("report.txt", "Share");
		// The screen text is the assertion message, so a failure shows which screen came up
		// instead.
		assertTrue(driver.screen(), driver.top() instanceof ShareActivity);
		pickSuggestion(R.id.nameAutoCompleteTextView, "bo", "Bob");
		awaitText("Bob");
		driver.click(R.id.accessSettingLayout);
		chooseInDialog("Editor");
		driver.click(R.id.expireDateLayout);
		chooseInDialog("After days");
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.daysNumberPicker)).setValue(7);
		// Set confirms the picker's value of 7, which the server later stores as days_to_expire.
		driver.clickText("Set");
		driver.type(R.id.noteTextView, "Please review");
		// The list is read afresh on each poll. Note and role are checked here because these
		// entries are what Save sends.
		check("the note and rights reach the list", () -> listedShares().size() == 1
				&& "Please review".equals(listedShares().get(0).getNote())
				&& listedShares().get(0).getRole() == ShareRole.Editor);
		clickAction("Save");
		check("the share screen closes", () -> driver.top() instanceof FilrMainActivity);

		// The server's record is checked against the choices made above: Bob's address, role
		// EDITOR, 7 days, and the note stored as "comment".
		JSONArray held = shares(id);
		assertEquals(held.toString(), 1, held.length());
		JSONObject share = held.getJSONObject(0);
		assertEquals("bob@localhost", share.getJSONObject("recipient").getString("email"));
		assertEquals("EDITOR", share.getJSONObject("access").getString("role"));
		assertEquals(7, share.getInt("days_to_expire"));
		assertEquals("Please review", share.getString("comment"));
		assertEquals(Collections.singletonList("bob@localhost: Alice shared report.txt"), server.notifications());
		driver.selectTab("SHARED_BY_ME");
		awaitText("Shared with Bob");

		// Alice leaves and signs out, so that Bob can sign in on the same device and find the
		// share under SHARED_FILES with Alice as the sharer.
		driver.top().onBackPressed();
		driver.settle();
		driver.click(R.id.SignIn_Button);
		chooseInDialog("Sign Out");
		driver.type(R.id.loginName, "bob");
		driver.type(R.id.password, "bob-pass");
		driver.click(R.id.loginButton);
		check("bob is home", () -> driver.top() instanceof FilrHomePagerActivity);
		driver.click(R.id.recents_imageView);
		driver.selectTab("SHARED_FILES");
		awaitText("Shared by Alice");
		awaitText("report.txt");
	}

	/** A recipient added after another starts from the selected share's settings, its expiry too. */
	@Test
	public void aSecondRecipientStartsFromTheSelectedSharesExpiry() throws Exception {
		long id = seedReport();
		openMyFiles();
		itemMenu("report.txt", "Share");
		pickSuggestion(R.id.nameAutoCompleteTextView, "bo", "Bob");
		awaitText("Bob");
		driver.click(R.id.expireDateLayout);
		chooseInDialog("After days");
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.daysNumberPicker)).setValue(7);
		driver.clickText("Set");
		pickSuggestion(R.id.nameAutoCompleteTextView, "carol@example.com", "carol@example.com");
		// With Bob's 7-day share still selected, Carol's new share starts from its settings, so
		// both server records carry 7 days.
		check("carol is listed", () -> listedShares().size() == 2);
		clickAction("Save");
		check("the share screen closes", () -> driver.top() instanceof FilrMainActivity);

		JSONArray held = shares(id);
		assertEquals(held.toString(), 2, held.length());
		assertEquals(7, held.getJSONObject(0).getInt("days_to_expire"));
		assertEquals(7, held.getJSONObject(1).getInt("days_to_expire"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void onAWideScreenChangedRightsAndARemovedRecipientAreSaved() throws Exception {
		long id = seedReport();
		shareWithBob(id, "EDITOR");
		openMyFiles();
		itemMenu("report.txt", "Share");
		assertTrue(driver.screen(), driver.top() instanceof ShareDialogActivity);
		awaitText("Access: Editor");
		driver.click(R.id.accessSettingLayout);
		chooseInDialog("Viewer");
		awaitText("Access: Viewer");
		driver.clickText("Save");
		// This is polled rather than asserted once, so the stored role may change to VIEWER some
		// time after Save is clicked.
		check("the server holds the new rights",
				() -> shares(id).getJSONObject(0).getJSONObject("access").getString("role").equals("VIEWER"));
		check("the share screen closes", () -> driver.top() instanceof FilrMainActivity);

		itemMenu("report.txt", "Share");
		awaitText("Access: Viewer");
		// Remove only marks the share DELETED in the list, and the row then offers Restore. The
		// server loses the share only after Save.
		driver.clickText("Remove");
		awaitText("Restore");
		check("the removal reaches the list", () -> listedShares().get(0).getModifiedState() == SyncState.DELETED);
		driver.clickText("Save");
		check("the share screen closes", () -> driver.top() instanceof FilrMainActivity);
		assertEquals(0, shares(id).length());
	}

	@Test
	public void fromTheDetailsScreenUnsavedChangesAreDiscardedOrSavedAndARecipientIsAddedOnce() throws Exception {
		long id = seedReport();
		openMyFiles();
		itemMenu("report.txt", "Details");
		awaitText("Created by");
		clickAction("Share");
		pickSuggestion(R.id.nameAutoCompleteTextView, "bo", "Bob");
		check("bob is listed", () -> listedShares().size() == 1);
		// Backing out with unsaved changes brings up a prompt. Discard sends nothing to the
		// server, while Save in the next round sends exactly one share.
		driver.top().onBackPressed();
		driver.settle();
		driver.clickText("Discard");
		check("the details show again", () -> driver.top() instanceof FileDetailsActivity);
		assertEquals(0, shares(id).length());

		clickAction("Share");
		awaitText("This item is not shared yet.");
		pickSuggestion(R.id.nameAutoCompleteTextView, "bo", "Bob");
		check("bob is listed", () -> listedShares().size() == 1);
		driver.top().onBackPressed();
		driver.settle();
		driver.clickText("Save");
		check("the details show again", () -> driver.top() instanceof FileDetailsActivity);
		assertEquals(1, shares(id).length());

		clickAction("Share");
		awaitText("Bob");
		// Picking Bob a second time shows share_already_exists, and the list keeps a single entry.
		pickSuggestion(R.id.nameAutoCompleteTextView, "bo", "Bob");
		awaitText(driver.top().getString(R.string.share_already_exists));
		assertEquals(1, listedShares().size());
	}

	@Test
	public void withoutResharingRightsBobIsNotOfferedShare() throws Exception {
		long id = seedReport();
		shareWithBob(id, "VIEWER");
		typeLogin(address(), "bob", "bob-pass");
		check("bob is home", () -> driver.top() instanceof FilrHomePagerActivity);
		driver.click(R.id.recents_imageView);
		driver.selectTab("SHARED_FILES");
		// The row holding the found text has the quick action button that opens the item menu.
		rowOf(awaitText("report.txt")).findViewById(R.id.quickActionButton).performClick();
		check("the item menu shows", () -> menuEntry("Details") != null);
		// This wait is expected to run out after 3000 ms, because a VIEWER recipient sees Details
		// but never Share.
		assertFalse(await(() -> menuEntry("Share") != null, 3000));
	}
}
