/*
 * Checks the share screen's access-report link against the test server. Each test first seeds
 * report.txt, shares it with bob as viewer on the server, and opens the Share screen from the item
 * menu. The first test has no advanced licence, so the report button shows only the
 * licence-required text and starts no browser. The second test calls refreshShares directly with
 * the screen's currentItem, as the screen does once the licence passes. It then fetches the
 * returned link with alice's credentials and expects bob's address in the page.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.novell.filr.android.service.FilrRestService;
import com.novell.filr.android.service.ResultCallback;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Job: the share access report, gated on the server's advanced licence. */
public class ShareReportTest extends SharingTestBase {
	@Test
	public void theReportNeedsTheAdvancedLicence() throws Exception {
		long id = seedReport();
		shareWithBob(id, "VIEWER");
		openMyFiles();
		itemMenu("report.txt", "Share");
		awaitText("Share Access Report");
		driver.click(R.id.shareLinkButton);
		awaitText(driver.top().getString(R.string.advanced_license_required_description));
		// started drains the intents the app started, so null here proves no ACTION_VIEW was ever
		// sent and no browser was opened.
		assertNull(started(Intent.ACTION_VIEW));
	}

	/**
	 * Begins behind the licence check, which the replacement server never passes: the share
	 * screen asks for the report link as it does when the licence is there (refreshShares without
	 * a cache update), and the link is opened as the code opens it, in the browser.
	 */
	@Test
	public void behindTheLicenceCheckTheReportLinkComesFromTheServer() throws Exception {
		long id = seedReport();
		shareWithBob(id, "VIEWER");
		openMyFiles();
		itemMenu("report.txt", "Share");
		awaitText("Bob");
		DeviceCapabilities screen = (DeviceCapabilities) driver.top();
		// The one-slot array lets the anonymous callback store the bundle, since a captured local
		// must be effectively final; check below polls the slot until it is filled.
		Bundle[] answer = new Bundle[1];
		FilrRestService.refreshShares(screen, screen.currentItem, false, new ResultCallback<Bundle>() {
			@Override
			public void onSuccess(Bundle result) {
				answer[0] = result;
			}

			@Override
			public void onError(int errorCode, Throwable exception) {
				// An error answer becomes an AssertionError carrying the cause, instead of leaving
				// the slot empty.
				throw new AssertionError(exception);
			}
		});
		check("the link arrives", () -> answer[0] != null);
		String link = answer[0].getString("share_activity_link");
		// The link must be the server's share_access_notification_url for the one share, and the
		// count staying at 1 shows the refresh created no share.
		assertEquals(shares(id).getJSONObject(0).getString("share_access_notification_url"), link);
		assertEquals(1, shares(id).length());

		HttpURLConnection browser = (HttpURLConnection) new URL(link).openConnection();
		// The report page wants alice's login: the header is "Basic " plus the Base64 of
		// "alice:alice-pass" in UTF-8.
		browser.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("alice:alice-pass".getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = browser.getInputStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The whole page is the failure message, so a miss shows what the server returned.
			assertTrue(page, page.contains("bob@localhost"));
		}
	}
}
