/*
 * Calls every static helper of the REST service against a seeded server and checks that each
 * changes exactly what it should. state flattens the seeded user's My Files into sorted lines for
 * paths, shares, comment counts and the mail count, changes diffs that against the previous
 * snapshot, and Answer records each helper's callback. The single test runs in phases: shares,
 * reading helpers, a comment, tree edits and a second sign-in. Each phase builds on the last,
 * since items are looked up in the app's database and the snapshot moves forward with every check.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.novell.filr.android.db.FilrDatabaseHelper;
import com.novell.filr.android.service.Contact;
import com.novell.filr.android.service.FileSection;
import com.novell.filr.android.service.FilrItem;
import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.PrincipalType;
import com.novell.filr.android.service.ResultCallback;
import com.novell.filr.android.service.SearchResults;
import com.novell.filr.android.service.Share;
import com.novell.filr.android.service.ShareSettings;
import com.novell.filr.android.service.SiteInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Each static helper of FilrRestService, called in the signed-in app with the
 * service that it starts, reaches the handler that it was written for. The test compares what
 * the replacement server holds before and after each call: the paths in alice's My Files, the
 * shares on them, the comments and the share mails. A helper may change only what its name says.
 */
public class RestHelpersTest extends ItemJobsTestBase {

	/** Records a helper's answer, whichever of the two callback kinds it takes. */
	static class Answer<T> extends TaskCallback<T> implements ResultCallback<T> {
		T value;
		Throwable error;
		int status;
		/**
		 * calls counts both results and errors, so a helper that answered at all can be told apart
		 * from one that never did.
		 */
		int calls;
		boolean failed;

		Answer() {
			super(null);
		}

		@Override
		public void onResult(T result) {
			value = result;
			calls++;
		}

		@Override
		public void onSuccess(T result) {
			// A success from the task callback kind is recorded exactly like a result from the
			// other kind.
			onResult(result);
		}

		@Override
		public void onError(int code, Throwable e) {
			failed = true;
			status = code;
			error = e;
			calls++;
		}

		/**
		 * Fails if the helper never answered or answered with an error, showing the code and
		 * exception; otherwise it gives the stored value, which may be null.
		 */
		T ok() {
			assertTrue("no answer", calls > 0);
			assertFalse(status + " " + error, failed);
			return value;
		}
	}

	private Activity app;
	private TreeSet<String> before;

	/** The server's state: paths, shares, comments and mails. */
	@SuppressWarnings("unchecked")
	private TreeSet<String> state() throws Exception {
		// A TreeSet keeps the lines sorted and unique, so two snapshots can be compared line by
		// line.
		TreeSet<String> out = new TreeSet<>();
		walk(MY_FILES, "/", out);
		// Only the number of mails is tracked, as one line, so each new mail shows as the old
		// count removed and the new one added.
		out.add("mails " + server.notifications().size());
		return out;
	}

	@SuppressWarnings("unchecked")
	private void walk(long binder, String path, TreeSet<String> out) throws Exception {
		// Folder names end with a slash, which both marks them as folders and builds the nested
		// path.
		for (Map.Entry<String, Long> child : serverChildren("alice", binder).entrySet()) {
			String p = path + child.getKey();
			out.add(p);
			boolean folder = p.endsWith("/");
			// Folders and files keep their shares under different paths, chosen by that slash.
			Map<String, Object> shares = rest("alice", "GET",
					(folder ? "/binders/" : "/entries/") + child.getValue() + "/shares", null);
			for (Object o : (List<Object>) shares.get("items")) {
				Map<String, Object> s = (Map<String, Object>) o;
				Map<String, Object> access = (Map<String, Object>) s.get("access");
				// Each share becomes one line of path, recipient type and role, e.g. "share
				// /notes.txt user VIEWER".
				out.add("share " + p + " " + ((Map<String, Object>) s.get("recipient")).get("type") + " "
						+ access.get("role"));
			}
			if (folder) {
				walk(child.getValue(), p, out);
			} else {
				// Only files carry a comment count, e.g. "comments /notes.txt 0"; folders are
				// walked into instead.
				Object replies = rest("alice", "GET", "/entries/" + child.getValue(), null).get("total_reply_count");
				out.add("comments " + p + " " + replies);
			}
		}
	}

	/** What changed on the server since the last call ("+" added, "-" gone). */
	private List<String> changes() throws Exception {
		// Waits for the service's queued work to finish first, so the snapshot sees the helper's
		// effect.
		serviceIdle();
		TreeSet<String> after = state();
		List<String> out = new ArrayList<>();
		// Removals are listed before additions, each group in TreeSet order. A list of only one
		// kind is therefore already sorted, while mixed lists are sorted before comparing.
		for (String s : before) {
			if (!after.contains(s)) {
				out.add("-" + s);
			}
		}
		for (String s : after) {
			if (!before.contains(s)) {
				out.add("+" + s);
			}
		}
		// The new snapshot becomes the base, so each call reports only what changed since the
		// previous one.
		before = after;
		return out;
	}

	private void unchanged(String helper) throws Exception {
		assertEquals(helper, new ArrayList<String>(), changes());
	}

	/** An item of the app's own database, as the list hands it to the menu. */
	private FilrItem item(long parentEntryId, String name) {
		// The app's database uses its own row ids, so the parent's server id is mapped first; the
		// parent must already be cached by the app.
		long row = FilrDatabaseHelper.findFolderRowIdByVibeId(app, parentEntryId);
		for (FilrItem i : FilrDatabaseHelper.getFolderChildren(app, row)) {
			if (name.equals(i.getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not in the database");
	}

	private Share shareWith(String user, FilrItem item) throws Exception {
		// The user's id comes from that user's own /self, then the seeded owner reads that
		// principal, so the Contact is built from the owner's view.
		long id = ((Number) rest(user, "GET", "/self", null).get("id")).longValue();
		Contact bob = new Contact(new JSONObject(stubserver.Json.write(rest("alice", "GET", "/principals/" + id, null))));
		return new Share(bob, null, item.getEntryId(), app);
	}

	@Test
	public void eachHelperReachesItsOwnHandler() throws Exception {
		// Opening My Files, then Docs and Inner, fills the app's database with the rows that
		// item() looks up below.
		app = openMyFiles();
		openFolder("Docs", "Inner");
		SiteInfo site = FilrAppState.getInstance().getConfig();
		FilrItem root = FilrDatabaseHelper.findEntryByVibeId(app, MY_FILES);
		FilrItem docs = item(MY_FILES, "Docs");
		FilrItem archive = item(MY_FILES, "Archive");
		FilrItem notes = item(MY_FILES, "notes.txt");
		FilrItem inner = item(docs.getEntryId(), "Inner");
		String notesEntry = "/entries/" + notes.getEntryId();
		// The baseline is taken only after setup, so later diffs hold nothing but the helpers'
		// effects.
		before = state();

		// ---- shares: each save makes one share, the delete removes it, a refresh keeps the item ----
		Answer<Share> saved = new Answer<>();
		FilrRestService.saveShare(app, notes, shareWith("bob", notes), false, saved);
		assertEquals(Arrays.asList("+share /notes.txt user VIEWER"), changes());
		Answer<Share> notified = new Answer<>();
		FilrRestService.saveShareWithEmailNotify(app, docs, shareWith("bob", docs), true, false, notified);
		// Mixed changes are sorted. '+' sorts before '-', so with the mail count going from 0 to 1
		// the list reads "+mails 1", "+share ...", "-mails 0".
		assertEquals(Arrays.asList("+mails 1", "+share /Docs/ user VIEWER", "-mails 0"), sorted(changes()));
		notified.ok();
		Answer<Share> mailed = new Answer<>();
		Share link = new Share(app);
		link.setRecipientType(PrincipalType.PublicLink);
		// A public-link share sent to one address adds a public_link share and one mail.
		FilrRestService.saveShareToEmails(app, notes, link, new String[] { "carol@example.com" }, true, mailed);
		assertEquals(Arrays.asList("+mails 2", "+share /notes.txt public_link VIEWER", "-mails 1"), sorted(changes()));
		mailed.ok();

		Answer<Bundle> refreshed = new Answer<>();
		FilrRestService.refreshShares(app, docs, true, refreshed);
		unchanged("refreshShares");
		refreshed.ok();
		FilrRestService.refreshSharesDefault(app, notes);
		unchanged("refreshSharesDefault");
		Answer<ShareSettings> access = new Answer<>();
		FilrRestService.requestAccess(app, docs, access);
		unchanged("requestAccess");
		assertNotNull(access.ok());
		ArrayList<Share> toNotify = new ArrayList<>();
		// The share returned by the first save is reused, so notify and delete act on the share
		// the server made.
		toNotify.add(saved.ok());
		FilrRestService.notifyShares(app, toNotify);
		// Notifying the saved share adds only a mail.
		assertEquals(Arrays.asList("+mails 3", "-mails 2"), sorted(changes()));
		Answer<Void> unshared = new Answer<>();
		FilrRestService.deleteShare(app, saved.ok(), unshared);
		assertEquals(Arrays.asList("-share /notes.txt user VIEWER"), changes());
		unshared.ok();

		// ---- reading helpers change nothing ----
		Answer<Bundle> collection = new Answer<>();
		FilrRestService.getCollection(app, FileSection.MY_FILES, collection);
		Answer<Bundle> contents = new Answer<>();
		FilrRestService.getFolderContents(app, docs, 0, contents);
		Answer<Bundle> changesOfDocs = new Answer<>();
		FilrRestService.getLibraryChanges(app, docs, changesOfDocs);
		Answer<FilrItem> cached = new Answer<>();
		FilrRestService.addFolderToCacheWithCallback(app, inner, FileSection.MY_FILES, cached);
		FilrRestService.addFolderToCache(app, archive, FileSection.MY_FILES);
		Answer<Long> recent = new Answer<>();
		FilrRestService.markRecent(app, notes, FileSection.MY_FILES, recent);
		Answer<FilrItem> byUri = new Answer<>();
		FilrRestService.getItemByUri(app, site, notesEntry, byUri);
		Answer<SearchResults> found = new Answer<>();
		// The search is built from the site root, for "notes", with a limit of 20.
		FilrRestService.search(app, site, FilrRestService.createSearchFromRoot(site, "notes", 20), found);
		Answer<Integer> total = new Answer<>();
		FilrRestService.getTotalCount(app, 0, site, total);
		Answer<Integer> filtered = new Answer<>();
		FilrRestService.getFilteredTotalCount(app, 0, FileSection.MY_FILES, site, filtered);
		// The other user's id is read as that user, then fetched as a contact below.
		long bob = ((Number) rest("bob", "GET", "/self", null).get("id")).longValue();
		Answer<String> contact = new Answer<>();
		FilrRestService.getContact(app, bob, "/principals/" + bob, site, contact);
		Answer<Integer> comments = new Answer<>();
		FilrRestService.getEntryCount(app, notesEntry, notes.getEntryId(), site, comments);
		Answer<String> lool = new Answer<>();
		FilrRestService.requestLoolLink(app, notes, lool);
		FilrRestService.requestFullSync(app);
		FilrRestService.launch(app);
		// A single check covers all the reading helpers above, once they have all run.
		unchanged("reading helpers");
		assertTrue(collection.ok().containsKey("parent_folder"));
		contents.ok();
		assertTrue(changesOfDocs.ok().containsKey("items"));
		assertEquals(inner.getEntryId(), cached.ok().getEntryId());
		// markRecent reaches addToRecent (it answers and changes nothing on the server); what that
		// handler then stores belongs to the recents of the view jobs.
		assertTrue(recent.calls > 0);
		assertEquals("notes.txt", byUri.ok().getName());
		found.ok();
		assertTrue(total.ok() > 0);
		assertTrue(filtered.ok() > 0);
		assertEquals("Bob", contact.ok());
		comments.ok();
		// lool answers through onError with status -2, which the test expects instead of a value.
		assertEquals(-2, lool.status);

		// ---- a comment ----
		Answer<Long> reply = new Answer<>();
		FilrRestService.replyToComment(app, notesEntry + "/replies", "notes", "Looks good", false, reply);
		// The reply raises notes.txt's comment count from 0 to 1, which shows as one removed and
		// one added line.
		assertEquals(Arrays.asList("+comments /notes.txt 1", "-comments /notes.txt 0"), sorted(changes()));
		assertTrue(reply.ok() > 0);

		// ---- the tree: each helper does the one thing its name says ----
		Answer<Void> made = new Answer<>();
		FilrRestService.createFolder(app, docs, "New", made);
		assertEquals(Arrays.asList("+/Docs/New/"), changes());
		made.ok();
		Answer<Bundle> copied = new Answer<>();
		FilrRestService.copyItem(app, notes, archive, copied);
		// Copying adds the file under Archive with its own comment count of 0 and leaves the
		// original, so only additions appear.
		assertEquals(Arrays.asList("+/Archive/notes.txt", "+comments /Archive/notes.txt 0"), changes());
		copied.ok();
		Answer<Bundle> folderCopied = new Answer<>();
		FilrRestService.moveItem3(app, inner, archive, folderCopied);
		// moveItem3 leaves Docs/Inner in place and adds a copy of the folder, with its file, under
		// Archive.
		assertEquals(Arrays.asList("+/Archive/Inner/", "+/Archive/Inner/deep.txt", "+comments /Archive/Inner/deep.txt 0"),
				changes());
		folderCopied.ok();
		Answer<Bundle> moved = new Answer<>();
		FilrRestService.moveItem(app, item(docs.getEntryId(), "report.txt"), root, moved);
		// The file moved to the root disappears from Docs and appears at the top, comment line
		// included.
		assertEquals(Arrays.asList("+/report.txt", "+comments /report.txt 0", "-/Docs/report.txt",
				"-comments /Docs/report.txt 0"), sorted(changes()));
		moved.ok();
		Answer<Bundle> folderMoved = new Answer<>();
		FilrRestService.moveItem2(app, item(docs.getEntryId(), "New"), archive, folderMoved);
		assertEquals(Arrays.asList("+/Archive/New/", "-/Docs/New/"), sorted(changes()));
		folderMoved.ok();
		// report.txt is looked up again at the root, where the app's database holds it after the
		// move; the new name is set on the item before renameItem sends it.
		FilrItem renamed = item(MY_FILES, "report.txt");
		renamed.setName("summary.txt");
		Answer<Void> renaming = new Answer<>();
		FilrRestService.renameItem(app, renamed, renaming);
		assertEquals(Arrays.asList("+/summary.txt", "+comments /summary.txt 0", "-/report.txt",
				"-comments /report.txt 0"), sorted(changes()));
		renaming.ok();
		Answer<Long> deleted = new Answer<>();
		FilrRestService.deleteFile(app, item(MY_FILES, "summary.txt"), deleted);
		assertEquals(Arrays.asList("-/summary.txt", "-comments /summary.txt 0"), sorted(changes()));
		deleted.ok();

		// ---- signing in again keeps everything ----
		Answer<Void> login = new Answer<>();
		// Signing in again with the same account must leave the server's state unchanged.
		FilrRestService.login4(app, server.baseUrl(), "alice", "alice-pass", true, login);
		unchanged("login4");
		login.ok();
	}

	private static List<String> sorted(List<String> in) {
		List<String> out = new ArrayList<>(in);
		// A null comparator sorts by natural String order; the input is copied first so it stays
		// untouched.
		out.sort(null);
		return out;
	}
}
