/*
 * Shows a share access report in a WebView and toggles a progress bar while pages load. loadUrl
 * stores the address and starts loading, so it needs onCreateView to have created the WebView
 * first.
 */
package com.novell.filr.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

public class ShareReportFragment extends SherlockFragment {

  private final String tag = "SharereportView";
  private String url;
  private String fileName;
  private boolean autoLoad = true;

  private WebView webView;

  public ShareReportFragment() {
    // Every instance starts with this fixed report name.
    fileName = "Share-access-report.csv";
  }

  public void loadUrl(String url) {
    this.url = url;
    this.webView.loadUrl(url);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.share_report_fragment, container, false);

    webView = (WebView) rootView.findViewById(R.id.shareAccessView);

    final ProgressBar progressBar = new ProgressBar(this.getActivity());
    // The host activity is cast to DeviceCapabilities, so only activities that implement it can
    // host this fragment.
    DeviceCapabilities activity = (DeviceCapabilities)getActivity();

    // Page state is restored only when a saved Bundle exists and the host reports it is editing;
    // otherwise the WebView starts empty.
    if(savedInstanceState != null && activity.isEditing()) {
      webView.restoreState(savedInstanceState);
    }

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The progress bar is shown only when the fragment is visible, but it is hidden on every
        // page finish.
        if (isVisible())
          progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
      }
    });
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Saves the WebView's page state into the Bundle before the framework adds its own state.
    webView.saveState(bundle);
    super.onSaveInstanceState(bundle);
  }
}
