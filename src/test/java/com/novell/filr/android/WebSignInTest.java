/*
 * Tests the web sign-in path. openSignInPage switches the server to web sign-in, types alice's
 * login, and checks that the WebView was sent to /oauth2/grant. The first test calls the
 * WebViewClient in browser order: page started, page fetched, page finished, then a failed image.
 * It checks the fill-in script the app injects, posts the form itself through browse, and hands
 * the redirect back until the home screen shows Alice. The second test fails the main-frame load
 * and expects the login screen with the unreachable-server message.
 */
package com.novell.filr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The server sends the first call to its own sign-in page. Robolectric's WebView loads
 * nothing, so the test is the browser: it fetches and sends the page over HTTPS and calls the
 * app's WebViewClient where a browser would.
 */
public class WebSignInTest extends SessionTestBase {
	@Test
	public void signInThroughTheServersSignInPage() throws Exception {
		WebView web = openSignInPage();
		ShadowWebView shadow = shadowOf(web);
		String page = shadow.getLastLoadedUrl();
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(web, page, null);
		// The fetched page must hold the user-id field before onPageFinished is called.
		assertTrue(browse(page, null).contains("Ecom_User_ID"));
		client.onPageFinished(web, page);
		// an image of the page fails to load: the sign-in goes on
		client.onReceivedError(web, request("https://images.example/logo.png", false), NAME_NOT_RESOLVED);
		assertEquals(FilrAALoginActivity.class, driver.settle().getClass());
		// the app fills in the user name and presses the page's sign-in button
		String script = shadow.getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:document.getElementById('Ecom_User_ID').value=\"alice\";"));
		assertTrue(script, script.contains("getElementsByName('loginButton2')[0].click()"));
		// the form goes out with the password that the user types on the page
		Uri query = Uri.parse(page);
		String back = browse("https://127.0.0.1:" + server.getPort() + "/oauth2/grant", "Ecom_User_ID=alice&Ecom_Password="
				+ ALICE_PASS + "&redirect_uri=" + enc(query.getQueryParameter("redirect_uri")) + "&state=" + enc(query.getQueryParameter("state")));
		// The grant answers with a 302 whose Location is the server's /rest address carrying the
		// code.
		assertTrue(back, back.startsWith(server.baseUrl() + "/rest?code="));
		// the page sends the browser back to the server: the app takes it from there
		client.shouldOverrideUrlLoading(web, request(back, true));
		awaitTop(FilrHomePagerActivity.class);
		assertTrue(driver.screen(), driver.screen().contains("Alice"));
	}

	/** A sign-in page that fails to load returns to the form with the code's message. */
	@Test
	public void aSignInPageThatFailsToLoadShowsItsMessage() {
		WebView web = openSignInPage();
		// A main-frame error on the page itself ends the web sign-in.
		shadowOf(web).getWebViewClient().onReceivedError(web, request(shadowOf(web).getLastLoadedUrl(), true),
				NAME_NOT_RESOLVED);
		driver.settle();
		assertEquals(FilrLoginActivity.class, driver.top().getClass());
		awaitScreen(str(R.string.error_oauth_server_not_reachable));
	}

	private WebView openSignInPage() {
		server.setWebSignIn(true);
		// The password typed here is not checked, since the server checks the one posted from its
		// page.
		typeLogin(address(), ALICE, "not-checked-by-the-server");
		awaitTop(FilrAALoginActivity.class);
		WebView web = (WebView) driver.top().findViewById(R.id.aafWebView);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("https://127.0.0.1:" + server.getPort() + "/oauth2/grant?response_type=code&client_id="));
		return web;
	}

	/**
	 * The browser's request: a GET, or a POST of the form; answers the page, or where a redirect
	 * points. The page is addressed by IP, which the localhost certificate does not name: the
	 * browser is taken to have been told to go on (the WebView's SSL prompt).
	 */
	private String browse(String url, String form) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		// The hostname check is waived only on this connection. With redirects not followed, a 302
		// comes back to the caller as is.
		c.setHostnameVerifier((host, session) -> true);
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// A 302 yields its Location header instead of a body. Any other status reads the body, and
		// an error status throws from getInputStream.
		if (c.getResponseCode() == 302) {
			return c.getHeaderField("Location");
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String enc(String s) {
		// This is form encoding with UTF-8, as the POST body and query parameters need.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A host-lookup failure described as a browser would report it, shared by both tests.
	 */
	private static final WebResourceError NAME_NOT_RESOLVED = new WebResourceError() {
		@Override
		public int getErrorCode() {
			return WebViewClient.ERROR_HOST_LOOKUP;
		}

		@Override
		public CharSequence getDescription() {
			return "net::ERR_NAME_NOT_RESOLVED";
		}
	};

	/**
	 * Only the URL and the main-frame flag vary. Every request claims to be a GET redirect with no
	 * gesture and no headers.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() {
				return Uri.parse(url);
			}

			@Override
			public boolean isForMainFrame() {
				return mainFrame;
			}

			@Override
			public boolean isRedirect() {
				return true;
			}

			@Override
			public boolean hasGesture() {
				return false;
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public Map<String, String> getRequestHeaders() {
				return java.util.Collections.emptyMap();
			}
		};
	}
}
