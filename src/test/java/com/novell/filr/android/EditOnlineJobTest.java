/*
 * Checks the file menu's secure editing item against the server's online-editing switch. When the
 * switch is on, the app opens SecureOnlineActivity, whose WebView loads an HTML page that posts to
 * the server's viewFile link for the file. When the switch is turned off after sign-in, the app
 * stays on FilrMainActivity and shows the disabled message.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Edit a file online, in the server's editor. */
public class EditOnlineJobTest extends FileJobsTestBase {

	@Test
	public void editOnlineOpensTheServersEditorLink() throws Exception {
		server.setLoolEnabled(true);
		seed("notes.txt", "edit me online");
		openMyFiles("notes.txt");
		itemMenu("notes.txt");
		clickMenu(text(R.string.secure_editing));
		assertTrue(until(() -> driver.top() instanceof SecureOnlineActivity, 5000));
		// The page is assets/lool.html with the server's link put in; it posts to the link.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(find(WebView.class)).getLastLoadDataWithBaseURL();
		assertEquals("text/html", page.mimeType);
		// The ampersand is written as &amp; because the link sits inside an HTML attribute of the
		// page.
		String link = server.baseUrl() + "/ssf/s/viewFile?viewType=html&amp;fileId=" + serverFileId("notes.txt");
		assertTrue(page.data, page.data.contains("target=\"editor_frame\" action=\"" + link + "\" method=\"post\">"));
		assertTrue(page.data, page.data.contains("document.getElementById('editor_form').submit();"));
	}

	/** Online editing was on when alice signed in; the administrator turns it off meanwhile. */
	@Test
	public void serverThatRefusesGetsTheMessage() throws Exception {
		server.setLoolEnabled(true);
		seed("notes.txt", "not online");
		openMyFiles("notes.txt");
		// Turned off after the files are listed, so the menu still offers the item and the refusal
		// comes from the server.
		server.setLoolEnabled(false);
		itemMenu("notes.txt");
		clickMenu(text(R.string.secure_editing));
		waitForScreen(text(R.string.secure_edit__disabled));
		assertEquals(FilrMainActivity.class, driver.top().getClass());
	}
}
