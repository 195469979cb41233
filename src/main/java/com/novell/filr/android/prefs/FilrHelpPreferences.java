/*
 * Displays the locale-specific online help in a WebView, either as its own activity or, through
 * the static createHelpView, inside a fragment. createHelpView inflates the layout and enables
 * JavaScript. It then either loads the URL that getHelpUrl builds from getLocaleTag or restores
 * saved WebView state, which onSaveInstanceState writes back. A key listener lets Back step
 * through the WebView history before the host handles it.
 */
package com.novell.filr.android.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.novell.filr.android.R;

import java.util.Locale;

public class FilrHelpPreferences extends FragmentActivity {

	/**
	 * URLs starting with this prefix stay in the WebView, and all other links are handed to an
	 * external viewer by the client below.
	 */
	protected static String homeUrl = "http://www.vendor.example/";

	protected static String localizedHelpUrlTemplate = "https://www.docs-vendor.example/documentation/filr/filr-4/lang/%a/mobile_help/#help_toc";

    protected static String englishHelpUrl = "https://www.docs-vendor.example/documentation/filr/filr-4/mobile_help/#help_toc ";

    private WebView webView;
    
    @SuppressLint("SetJavaScriptEnabled")
	protected static View createHelpView(final Activity activity, LayoutInflater inflater, Bundle savedInstanceState) {
    	
    	// Inflate the view from layout XML file
    	
		View view = inflater.inflate(R.layout.help_webview_fragment, null);
		assert view != null;

		WebView webView = (WebView) view.findViewById(R.id.webViewhelper);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		WebView webViewHelper = webView;
		webViewHelper.clearCache(true);
		webViewHelper.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(homeUrl)) {
					return false; // load pages under the home URL normally in webView
				}
				// Any other links will load in the apps default web browser
				if (activity != null && !activity.isFinishing()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				}
				return true;
			}
		}); 
		// A null or empty Bundle means a fresh start, so the help URL is loaded. Otherwise the
		// history saved by onSaveInstanceState is restored instead of reloading the page.
		if (savedInstanceState == null || savedInstanceState.isEmpty()){
			String helploc = getHelpUrl(activity);
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
					return false;
				}
			});
			webView.loadUrl(helploc);
			} else {
				webView.restoreState(savedInstanceState);
		}
		// The WebView needs focus in touch mode to receive the key events handled by the listener
		// below.
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		webView.setOnKeyListener(new View.OnKeyListener()
	{
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event)
	    {
	    	boolean result = false;
	        // Returning false when there is no history lets Back fall through to the activity or
	        // fragment.
	        if(keyCode == KeyEvent.KEYCODE_BACK && webViewHelper.canGoBack()) {
	            webViewHelper.goBack();
	            result = true;
	        }
	        return result;
	    }
	});
    return view;
    }
    /**
     * Returns a language-country tag and falls back to "en-US" when the locale, its language or
     * its country is missing. Portuguese and Chinese keep their country, so pt_BR gives "pt-BR".
     */
    public static String getLocaleTag(Context context) {
        String languageCodeForTag = "en-US";
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return languageCodeForTag;
        }
        languageCodeForTag = "en-US";
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
            languageCodeForTag = "en-US";
        } else if (language.equalsIgnoreCase("pt")) {
            languageCodeForTag = language + "-" + country;
        } else if (language.equalsIgnoreCase("zh")) {
            languageCodeForTag = language + "-" + country;
        } else {
            languageCodeForTag = locale.getLanguage()+"-"+locale.getLanguage();
        }
        return languageCodeForTag;
    }
	private static String getHelpUrl(Context context) {
		// The tag is lowercased before substitution, so "pt-BR" becomes "pt-br" in the localized
		// URL. Any English locale skips the template and uses the English URL, whatever its
		// country.
		String languageTag = getLocaleTag(context).toLowerCase();
		String url;
		String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
		if (currentLanguage.equals("en")) {
			url = englishHelpUrl;
		} else {

			url = localizedHelpUrlTemplate.replace("%a", languageTag);
		}
		return url;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = createHelpView( this, inflater, savedInstanceState);
        webView = (WebView)view.findViewById(R.id.webViewhelper);
		setContentView(view);

	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  webView.saveState(outState);
	}
}
