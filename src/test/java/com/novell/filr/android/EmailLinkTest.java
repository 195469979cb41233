/*
 * Drives the e-mail-link screen end to end against the test server. Each test first calls
 * openEmailLink, which makes the file's share link, follows the chooser's first offered intent
 * into EmailLinkActivity and returns the share id that later checks read back. The tests then type
 * recipients and a note, press send, and check three things: which screen is on top, the latest
 * toast, and the notifications and share comment the server recorded. The last test installs an
 * empty contacts provider and grants contact access before the screen opens, so the screen is
 * created with that state.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Job: e-mail a file's link to typed addresses through the server. */
public class EmailLinkTest extends SharingTestBase {
	/** The device's contacts app, holding no contacts. */
	public static class NoContacts extends TestProvider {
		/**
		 * Stands in for the contacts provider when the last test installs it under the contacts
		 * authority.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the requested columns but no rows, so code that looks up column
			// indexes by name finds them and then reads nothing.
			return new MatrixCursor(projection);
		}
	}

	/** From the start: alice makes report.txt's link and picks "Email Link" in the chooser. */
	private long openEmailLink() throws Exception {
		long id = makeLink();
		// The link screen's positive button offers the link through the system chooser, which
		// started picks out of the started intents.
		driver.click(R.id.positiveButton);
		Intent chooser = started(Intent.ACTION_CHOOSER);
		// Starts the first of the chooser's initial intents directly, as tapping it would; the
		// assertion below fails if that entry does not lead to EmailLinkActivity.
		driver.start((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
		assertTrue(driver.screen(), driver.top() instanceof EmailLinkActivity);
		return id;
	}

	@Test
	public void theLinkIsSentToTheTypedAddresses() throws Exception {
		long id = openEmailLink();
		// Both recipients go into one comma-separated field; the server records one notification
		// per recipient, in the order typed, since the list comparison is ordered.
		driver.type(R.id.nameAutoCompleteTextView, "carol@example.com, dave@example.com");
		driver.type(R.id.noteTextView, "The numbers");
		driver.click(R.id.positiveButton);
		// The return to ShareLinkActivity marks the send as finished, so the toast and server
		// checks below see its outcome.
		check("the e-mail screen closes", () -> driver.top() instanceof ShareLinkActivity);
		assertEquals(driver.top().getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("carol@example.com: Alice shared report.txt", "dave@example.com: Alice shared report.txt"),
				server.notifications());
		// The typed note ends up as the comment of the file's first share.
		assertEquals("The numbers", shares(id).getJSONObject(0).getString("comment"));
	}

	@Test
	public void anEmptyFieldOrANonAddressGetsTheMessage() throws Exception {
		openEmailLink();
		// Sending with nothing typed shows the app's invalid-address message in a dialog, which OK
		// then closes.
		driver.click(R.id.positiveButton);
		awaitText(driver.top().getString(R.string.invalid_email_Address));
		driver.clickText("OK");
		driver.type(R.id.nameAutoCompleteTextView, "carol.example.com");
		driver.click(R.id.positiveButton);
		// The text has no @ yet the app still sends it, and the server's refusal comes back as the
		// toast; the screen stays open and nothing is delivered.
		check("the server's refusal is shown", () -> "Invalid e-mail address: carol.example.com".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(driver.top() instanceof EmailLinkActivity);
		assertEquals(Collections.emptyList(), server.notifications());
	}

	@Test
	public void withContactsAllowedSendWaitsForAPickedRecipient() throws Exception {
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
		// With contact access granted the field works in completion mode: its hint changes and
		// send stays disabled until a suggestion is picked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		openEmailLink();
		TextView field = (TextView) driver.top().findViewById(R.id.nameAutoCompleteTextView);
		assertEquals(driver.top().getString(R.string.email_completion_hint), field.getHint().toString());
		assertFalse(driver.top().findViewById(R.id.positiveButton).isEnabled());
		pickSuggestion(R.id.nameAutoCompleteTextView, "carol@example.com", "carol@example.com");
		assertTrue(driver.top().findViewById(R.id.positiveButton).isEnabled());
		driver.click(R.id.positiveButton);
		check("the e-mail screen closes", () -> driver.top() instanceof ShareLinkActivity);
		assertEquals(Collections.singletonList("carol@example.com: Alice shared report.txt"), server.notifications());
	}
}
