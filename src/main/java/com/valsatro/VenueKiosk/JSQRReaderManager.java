/*
 * Starts a full-screen QR reader activity when a page asks for one and remembers which script
 * functions should receive the result. Other code then reports the outcome through onQRDetected or
 * onQRCancelled, which call those functions in the web view. Each launch overwrites the stored
 * callback names, so only the latest request is answered.
 */
package com.valsatro.VenueKiosk;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class JSQRReaderManager {

    private Context mContext;
    private WebView mWebView;
    private String mCallbackSuccess;
    private String mCallbackCancelled;

    public JSQRReaderManager(Context context, WebView webview) {
        mContext = context;
        mWebView = webview;
        mWebView.addJavascriptInterface(this, "QRReaderAgent");
    }

    @JavascriptInterface
    public void launchReader(final String callbackSuccess, final String title) {
        // Passes a null cancel callback, so a scan cancelled after this entry point calls nothing
        // in the page.
        launchReaderWithCancel(callbackSuccess, null, title);
    }

    @JavascriptInterface
    public void launchReaderWithCancel(final String callbackSuccess, final String callbackCancelled, final String title) {

        ((TapMangoActivity) mContext).hideShowSystemBar(true);

        // The context must be a TapMangoActivity, or the cast above throws before any callback is
        // stored.
        mCallbackSuccess = callbackSuccess;
        mCallbackCancelled = callbackCancelled;

        Intent myIntent = new Intent(mContext, QRReaderActivity.class);
        myIntent.putExtra("title", title);
        mContext.startActivity(myIntent);
    }

    @JavascriptInterface
    public void launchReaderWithCancelV2(final String callbackSuccess, final String callbackCancelled, final String title, final String cancelLabel) {

        ((TapMangoActivity) mContext).hideShowSystemBar(true);

        mCallbackSuccess = callbackSuccess;
        mCallbackCancelled = callbackCancelled;

        Intent myIntent = new Intent(mContext, QRReaderActivity.class);
        myIntent.putExtra("title", title);
        // The V2 variant differs only by this extra label passed to the reader activity.
        myIntent.putExtra("cancelLabel", cancelLabel);
        mContext.startActivity(myIntent);
    }

    public void onQRDetected(String decodedMessage) {
        mWebView.loadUrl("javascript: " + mCallbackSuccess + "(" + JSONObject.quote(decodedMessage) + ")");
    }

    public void onQRCancelled(String result) {
        if (mCallbackCancelled != null) {
            mWebView.loadUrl("javascript: " + mCallbackCancelled + "(\"" + result + "\")");
        }
    }
}
