package com.valsatro.VenueKiosk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The kiosk's web view: runs the pages' JavaScript, keeps links inside the kiosk and tells the
 * bar buttons when it is sent to another page.
 */
public class VenueWebView extends WebView {
    private final List<IRedirectListener> mRedirectListeners = new ArrayList<IRedirectListener>();
    private JSQRReader mQRReader;

    public VenueWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading in this view instead of opening another app.
        setWebViewClient(new WebViewClient());
    }

    public void registerRedirectListener(IRedirectListener listener) {
        mRedirectListeners.add(listener);
    }

    public void initQRReader(JSQRReader reader) {
        mQRReader = reader;
    }

    /**
     * Hides the inline QR reader of the page being left, tells each listener (current URL, new
     * URL), then loads the new URL.
     */
    public void redirect(String url) {
        // Null until initQRReader is called.
        if (mQRReader != null)
            mQRReader.hide();
        for (IRedirectListener listener : mRedirectListeners)
            listener.redirect(getUrl(), url);
        loadUrl(url);
    }
}
