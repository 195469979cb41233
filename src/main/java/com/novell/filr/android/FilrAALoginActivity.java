/*
 * Runs a web sign-in inside a WebView and returns the final redirect URL to the calling activity.
 * onCreate takes the start URL from the REDIRECT_URL extra, or from the saved current_url after
 * recreation, and createView loads it in a WebView. The anonymous client fills in the user name on
 * the OAuth grant page and watches each navigation. When a URL containing the SERVER_URL extra
 * comes up, the activity finishes with RESULT_OK and that URL as FILR_URL. Page errors and a
 * declined certificate prompt finish it with result code 1. The static currentUrl, updated on each
 * page start, is what onSaveInstanceState stores for a later restore.
 */
package com.novell.filr.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.novell.filr.android.util.BrandingUtil;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public class FilrAALoginActivity extends BaseFilrActivity {

	/**
	 * Kept in a field so that onDestroy can dismiss the certificate prompt if one is still
	 * showing.
	 */
	private AlertDialog sslDialog;
	private WebView webView;
	static String TAG = "FilrAALoginActivity"; 
	private ProgressBar progressBar = null;
	/**
	 * Static, so one value is shared by every instance of this activity; onPageStarted writes it
	 * and onSaveInstanceState reads it.
	 */
	static String currentUrl = null;

	@SuppressLint("SetJavaScriptEnabled")

	// Builds the login web view and loads the given URL in it.
	public View createView(final Activity activity, final LayoutInflater inflater, String url, Bundle savedInstance) {

		// Inflated without a parent; onCreate passes the returned view to setContentView.
		View returnView = inflater.inflate(R.layout.login_aaf, null);
		// Server URL and user name passed by the caller.
		final String filrServerUrl = activity.getIntent().getStringExtra("SERVER_URL");
		final String aafUserName = activity.getIntent().getStringExtra("USERNAME");

		Log.d(TAG, "setupView - Url " + url + " ServerUrl " + filrServerUrl + " username " + aafUserName);
		final ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.web_view_progressbar);

		WebView webView = (WebView)returnView.findViewById(R.id.aafWebView);
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearSslPreferences();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		SslErrorWebViewClient sslErrorWebViewClient = new SslErrorWebViewClient(activity) {

			// For controlling when to display page.
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// On the OAuth grant page the user name from the USERNAME extra is typed into the
				// Ecom_User_ID field and the form is submitted by script. JSONObject.quote turns
				// the name into a quoted, escaped JavaScript string, so a name such as a"b is
				// injected as "a\"b".
				if (url.contains("oauth2/grant?response_type=code&client_id=")) {
					Log.d(TAG, "onPageFinished - populating username: " + aafUserName + " Url " + url);
					view.loadUrl("javascript:document.getElementById('Ecom_User_ID').value=" +
							JSONObject.quote(aafUserName) + ";document.getElementsByName('loginButton2')[0].click();");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				Log.d(TAG, "OnPageStarted - Url: " + url);
				// save the currentUrl as we need it later.
				currentUrl = url;

			}

			// For API level < 23
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Older callback: any reported error ends the sign-in with result code 1 and an
				// empty Intent.
				Log.e(TAG, "In onReceivedError - Description: " + description + " Error Code :" + errorCode);
				Intent data = new Intent();
				activity.setResult(1, data);
				activity.finish();
			}

			// For API level 23+
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.e(TAG, "In onReceivedError (2) - Description: " + error.getDescription() + " Error Code :" + error.getErrorCode());
				// Only a main-frame failure ends the sign-in; failures of sub-resources such as
				// images or scripts are logged and ignored.
				if (!request.isForMainFrame()) {
					return;
				}
				Intent data = new Intent();
				activity.setResult(1, data);
				activity.finish();
			}

			// For API level 23+
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Log.d(TAG, "In shouldOverrideUrlLoading (2) - Url: " + request.getUrl().toString() + " Server Url: " + filrServerUrl);
				String value = request.getUrl().toString();
				// The SERVER_URL extra must be present, since contains throws NullPointerException
				// on null. Any URL that contains the server URL ends the flow, and the full URL,
				// including its query, is handed back as FILR_URL.
				if (value.contains(filrServerUrl)) {
					Intent data = new Intent();
					data.putExtra("FILR_URL", value);
					activity.setResult(RESULT_OK, data);
					activity.finish();
					Log.d(TAG, "In shouldOverrideUrlLoading (2)- FILR_URL: " + value);
				} else {
					view.loadUrl(value);
				}
				return false;
			}

			// For API level < 23
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "In shouldOverrideUrlLoading - Url: " + url + " Server Url: " + filrServerUrl);
				if (url.contains(filrServerUrl)) {
					Intent data = new Intent();
					data.putExtra("FILR_URL", url);
					activity.setResult(RESULT_OK, data);
					activity.finish();
					Log.d(TAG, "In shouldOverrideUrlLoading - FILR_URL: " + url);
				} else {
					// Every other URL is loaded into this same view, so navigation stays inside
					// the activity.
					view.loadUrl(url);
				}
				return false;
			}
		};

		webView.setWebViewClient(sslErrorWebViewClient);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		// After recreation, restoreState brings back the WebView's saved history, and then the URL
		// saved as current_url is loaded again.
		if (savedInstance != null && !savedInstance.isEmpty()) {
			//Restore WebView to previous state
			Log.d(TAG, "In setupView -  After restore, loading URL: " + url);
			webView.restoreState(savedInstance);
			webView.loadUrl(url);
		} else {
			Log.d(TAG, "In setupView -  Loading URL: " + url);
			CookieManager cookieManager = CookieManager.getInstance();
			// On API 22 and later, cookies are removed with the asynchronous call and flushed to
			// storage; older releases use the synchronous calls. Either way the login page starts
			// without cookies from an earlier session.
			if (Build.VERSION.SDK_INT >= 22) {
				cookieManager.removeAllCookies(null);
				cookieManager.flush();
			} else {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
			}
			webView.loadUrl(url);
		}
		return returnView;
	}

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

		// displaying the logo instead of arrow in action bar to go back to the previous screen.
		ActionBar actionBar = getSupportActionBar();
		webView = (WebView) findViewById(R.id.aafWebView);
		actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(getResources().getColor(R.color.main_header_solid)));
		actionBar.setStackedBackgroundDrawable(new android.graphics.drawable.ColorDrawable(getResources().getColor(R.color.main_header_solid)));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(BrandingUtil.getMainPageLogo(this));

		// If the activity is being recreated, this value is replaced by the saved current_url,
		// even when that saved value is null.
		String url = getIntent().getStringExtra("REDIRECT_URL");

		if (savedInstance != null) {
			url = savedInstance.getString("current_url");
			Log.d(TAG, "onCreate : Got the URL from savedInstanceState Bundle " + url);
		}

		progressBar = (ProgressBar)findViewById(R.id.web_view_progressbar);

		setContentView(createView(this, LayoutInflater.from(this), url, savedInstance));
    }

	/**
	 * Handles certificate errors by asking the user. Continue lets the load go on, and Cancel
	 * stops it and finishes the host activity with result code 1.
	 */
	public class SslErrorWebViewClient extends WebViewClient {
		private Activity hostActivity;

		public SslErrorWebViewClient(Activity activity){
			hostActivity = activity;
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			String url = null;
			try {
				URL currentUrl = new URL(view.getUrl());
				Log.d(TAG, "Coming inside this ssl error handler " + view.getUrl());
				Log.d(TAG, "Coming inside this ssl error handler " + currentUrl.getHost());
				url = "https://" + currentUrl.getHost();

			} catch (MalformedURLException ex) {
				Log.e(TAG, "Invalid URL ");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(FilrAALoginActivity.this);
			builder.setMessage(getString(R.string.could_not_verify_cert, url));
			builder.setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					Intent data = new Intent();
					hostActivity.setResult(1, data);
					hostActivity.finish();
				}
			});

			sslDialog = builder.create();
			// The dialog is shown only while the host is not finishing, because showing it over a
			// closing window can fail.
			if (!hostActivity.isFinishing()) {
				sslDialog.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy () called");
		// Dismissed here so the dialog's window does not outlive the activity.
		if(sslDialog != null) {
			sslDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		//Save the URL user was at
		Log.d(TAG, "In onSaveInstanceState - saving current_url: " + currentUrl);
		// Read back under the same key in onCreate to choose the URL to reload.
		savedInstance.putString("current_url",currentUrl);
		webView = (WebView) findViewById(R.id.aafWebView);
		//Save the state of web view
		webView.saveState(savedInstance);
	}
}
