/*
 * Shows the help web page inside a preference fragment by reusing
 * FilrHelpPreferences.createHelpView, and keeps the page's navigation state when the fragment is
 * recreated.
 */
package com.novell.filr.android.prefs;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.novell.filr.android.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FilrHelpPreferenceFragment extends PreferenceFragment {
    private WebView webView;
    public FilrHelpPreferenceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FilrHelpPreferences.createHelpView(this.getActivity(), inflater, savedInstanceState);
        // The WebView is kept so onSaveInstanceState can write its history into the Bundle that
        // createHelpView later restores from.
        webView = (WebView)view.findViewById(R.id.webViewhelper);
        return view;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
}
