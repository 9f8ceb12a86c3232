/*
 * Follows the WebView's page loads and switches the activity from its loading view to the web UI.
 * Once onReceivedError sets interruptLoading, later onPageFinished calls leave the loading view
 * shown.
 */
package ru.galvalor.tv.stb;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Shows the WebView once a page has loaded; a page that fails means no connection
public class MooviWebViewClient extends WebViewClient {
    private String TAG = "MOOVI webviewclient";
    private MainActivity mActivity;

    public MooviWebViewClient(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mActivity.interruptLoading) return;
        mActivity.mLoading.setVisibility(View.GONE);
        mActivity.mWebView.setVisibility(View.VISIBLE);
        mActivity.interfaceLoaded = true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "page error " + errorCode + ": " + failingUrl);
        // Set before reporting, so that an onPageFinished for the failed page does not reveal it.
        mActivity.interruptLoading = true;
        mActivity.checkConnectionFailed();
    }
}
