/*
 * Checks the public-link screen against the share the server holds. makeLink creates the link,
 * link fetches the item's only share and checks that it is a public link, and permalink picks its
 * download or view address by relation. One test follows the link from display through clipboard
 * copy and the share chooser to deletion. The other sets the expiry to three days and checks the
 * value the server saved.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job: a public link to a file, made, shown, copied, sent through the chooser and deleted. */
public class PublicLinkTest extends SharingTestBase {
	private String clipboard() {
		ClipboardManager clip = (ClipboardManager) driver.top().getSystemService(Context.CLIPBOARD_SERVICE);
		// Gives null when the clipboard is empty, so a missed copy shows up as a failed
		// comparison.
		return clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	private JSONObject link(long id) throws Exception {
		JSONArray held = shares(id);
		assertEquals(held.toString(), 1, held.length());
		assertEquals("public_link", held.getJSONObject(0).getJSONObject("recipient").getString("type"));
		return held.getJSONObject(0);
	}

	private static String permalink(JSONObject share, String rel) throws Exception {
		JSONArray links = share.getJSONArray("permalinks");
		for (int i = 0; i < links.length(); i++) {
			if (rel.equals(links.getJSONObject(i).getString("rel"))) {
				return links.getJSONObject(i).getString("href");
			}
		}
		// A share without the requested relation fails the test instead of returning null.
		throw new AssertionError("no " + rel + " link");
	}

	@Test
	public void theLinkIsMadeShownCopiedSentAndDeleted() throws Exception {
		long id = makeLink();
		awaitText("After 30 days");
		JSONObject share = link(id);
		String download = permalink(share, "download");
		awaitText(download);
		awaitText(permalink(share, "view"));

		driver.click(R.id.downloadFileLink);
		assertEquals(download, clipboard());
		((ClipboardManager) driver.top().getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();

		// The clipboard was emptied just above, so the check after the chooser's copy target
		// proves that target wrote the link again.
		driver.click(R.id.positiveButton);
		Intent chooser = started(Intent.ACTION_CHOOSER);
		Intent copy = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The copy target is named by its class string and launched with startAlias; the email
		// activity is the first extra target.
		assertEquals(new ComponentName(driver.top(), "com.novell.filr.android.CopyFilrLink"), copy.getComponent());
		assertEquals(new ComponentName(driver.top(), EmailLinkActivity.class), ((Intent) others[0]).getComponent());
		driver.startAlias(copy);
		assertEquals(download, clipboard());

		driver.top().onBackPressed();
		driver.settle();
		// Back from the copy target must return to the link screen before the delete button can be
		// tapped.
		check("the link screen shows again", () -> driver.top() instanceof ShareLinkActivity);
		driver.click(R.id.deleteLinkButton);
		driver.clickText("Remove");
		awaitText("Get Link");
		// After Remove, the screen offers Get Link again and the server holds no share on the
		// item.
		assertEquals(0, shares(id).length());
		assertNull(onScreen(download));
	}

	@Test
	public void aChangedExpiryIsSaved() throws Exception {
		long id = makeLink();
		driver.click(R.id.expireDateLayout);
		chooseInDialog("After days");
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.daysNumberPicker)).setValue(3);
		driver.clickText("Set");
		awaitText("After 3 days");
		check("the server holds the new expiry", () -> link(id).getInt("days_to_expire") == 3);
	}
}
