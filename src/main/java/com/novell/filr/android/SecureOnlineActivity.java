/*
 * Shows a page in a WebView by filling the bundled lool.html template. The template receives the
 * link from the launching intent and an Authorization header line. A WebViewClient toggles a
 * progress bar and reveals a close control by script once a page finishes. On an SSL certificate
 * error it asks the user whether to continue, locking orientation while the dialog is up. The
 * WebView is held statically, and onDestroy detaches and destroys it.
 */
package com.novell.filr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SecureOnlineActivity extends Activity {

    /**
     * Static, so the client callbacks and onDestroy reach it through the class; each onCreate
     * replaces it.
     */
    private static WebView webView;
    private final String logTag = "SecureOnlineEditing";
    protected SecureOnlineActivity secureActivity;
    private boolean certTrusted = true;
    /**
     * Read from the loollink extra; it is substituted into the page and also parsed for the host
     * named in certificate warnings.
     */
    public String loolLink;
    WebSettings webSettings;
    private Activity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secure_online_activity);

        // The dialog builder and the orientation calls in the client callbacks use this reference
        // as their activity.
        hostActivity = this;

        webView = (WebView) findViewById(R.id.secureOnlineEditing);

        // force no-wrap
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        secureActivity = new SecureOnlineActivity();
        Intent intent = getIntent();
        if(intent != null){
        	loolLink = intent.getStringExtra("loollink");
        }

        webSettings = webView.getSettings();

        final ProgressBar progressBar = new ProgressBar(getApplication());
        // The header value is the configured file URL, and the resulting line is what replaces %b.
        String dummyToken = FilrAppState.getInstance().getConfig().getFileUrl();
        String authHeader = "Authorization: " + dummyToken;
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        // Load the HTML contents - Start

        InputStream input = null;
        try{
            input = getAssets().open("lool.html") ;
        }catch (IOException ex){
            ex.printStackTrace();
        }

        int size = 0;
        try {
            size = input.available();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The buffer is sized from available(), and the asset is read into it with a single read
        // call.
        byte[] buffer = new byte[size];
        try{
            input.read(buffer);
        }catch (IOException ex){
            ex.printStackTrace();
        }

        try {
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String htmlStr = new String(buffer);
        // The HTML-encoded link replaces every %a first, then the unencoded header line replaces
        // every %b.
        String dynruledHtml = htmlStr.replace("%a", TextUtils.htmlEncode(loolLink));
        String dynruledHtml2 = dynruledHtml.replace("%b", authHeader);

        webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onLoadResource (WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Makes the element with this id visible once each page load completes.
                SecureOnlineActivity.webView.loadUrl("javascript:document.getElementById('tb_actionbar_item_closemobile').style.display = 'block';");
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	progressBar.setVisibility(View.VISIBLE);
            	Log.d(logTag, "OnPage- Url: "+url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                certTrusted = false;

                String hostUrl = null;
                try {
                    URL url = new URL(loolLink);
                    Log.d(logTag, "Coming inside this ssl error handler "+ view.getUrl());
                    Log.d(logTag, "Coming inside this ssl error handler "+ url.getHost());
                    // Only the host of loolLink is shown, with an https prefix; a malformed link
                    // leaves hostUrl null for the message.
                    hostUrl = "https://" + url.getHost();
                } catch (MalformedURLException e) {
                    Log.e(logTag, "Invalid URL ");
                }

            	progressBar.setVisibility(View.GONE);

            	AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

            	builder.setMessage(getString(R.string.could_not_verify_cert, hostUrl));

            	builder.setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {

            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			hostActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            			// Continue lets this load proceed despite the certificate error.
            			handler.proceed();
            		}
            	});

            	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			hostActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            			// Cancel stops the load and then leaves the activity.
            			handler.cancel();
            			hostActivity.onBackPressed();
            		}
            	});

            	AlertDialog dialog = builder.create();
            	// Dismissing the dialog without a button also leaves the activity, restoring free
            	// orientation first.
            	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						hostActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

						hostActivity.onBackPressed();
					}

            	});

            	dialog.setTitle(R.string.untrusted_cert);
            	// Orientation is locked once the dialog is showing, so a rotation cannot recreate
            	// the activity beneath it; every exit path unlocks it again.
            	dialog.show();
            	// keep the orientation while the dialog is shown
                hostActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }

        });

        // Loads the filled template with no base URL and with about:blank as the history URL.
        webView.loadDataWithBaseURL(null, dynruledHtml2, "text/html", "UTF-8", "about:blank");

    } // onCreate END

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy () called");
        super.onDestroy();
        // The WebView is removed from its parent before destroy(), which requires it to be
        // detached from the view system.
        ViewGroup vg = (ViewGroup) (SecureOnlineActivity.webView.getParent());

        if (vg != null) {
            vg.removeView(SecureOnlineActivity.webView);
        }
        SecureOnlineActivity.webView.removeAllViews();
        SecureOnlineActivity.webView.destroy();
    }
}
