package com.valsatro.VenueKiosk;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * This class is used to add the "Cancel" button with all the nifty JS calls.
 */
public class JSCancelButton {
    private static final String TAG = "JSCancelButton";

    private Button mCancelButton;
    private WebView mWebView;
    private Handler mUiHandler;
    private boolean mVisible;
    private String mOnClickCallback;

    public JSCancelButton(WebView aWebView, Button aCancelButton) {
        mWebView = aWebView;
        mCancelButton = aCancelButton;
        mVisible = false;
        mUiHandler = new Handler();
        mOnClickCallback = null;

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mOnClickCallback != null) {
                    mWebView.loadUrl("javascript:" + mOnClickCallback);
                }
            }
        });

        // Exposed to page scripts as window.cancelButton; only @JavascriptInterface methods are
        // callable from scripts.
        mWebView.addJavascriptInterface(this, "cancelButton");
    }

    /**
     * Shows the button and likewise shrinks the UI WebView, while the bottom of the
     * shrunk WebView is anchored to the button's top.
     */
    @JavascriptInterface
    public void show() {
        if (mVisible == false) {
            // Set before posting, so a second call before the runnable runs shrinks nothing again.
            mVisible =true;
            // Script calls arrive off the UI thread, so view changes are posted to the handler.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // make the button visible
                    mCancelButton.setVisibility(View.VISIBLE);
                    mCancelButton.requestLayout();
                    // The button height may be 0 if it has not been laid out yet; in that case the
                    // WebView keeps its full height.
                    int webViewHeight = mWebView.getHeight()
                            - mCancelButton.getHeight();
                    // shrink the WebView
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                    lp.height = webViewHeight;
                    mWebView.requestLayout();
                }
            });
        }
    }

    /**
     * Sets the new onclick action.
     */
    public void show(String aOnClickCallback) {
        // Despite its name, this only stores the callback; it does not show the button.
        setOnClickCallback(aOnClickCallback);
    }

    @JavascriptInterface
    public void hide() {
        // mVisible changes before the runnable is posted, so two quick calls post it once.
        if (mVisible) {
            mVisible = false;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // make the button invisible
                    mCancelButton.setVisibility(View.INVISIBLE);
                    // resize the WebView to full screen
                    ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
                    lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    mWebView.setLayoutParams(lp);
                }
            });
        }
    }

    @JavascriptInterface
    public void toggleVisibility() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Sets the onClick (aka touch entry) callback to the provided string.
     */
    @JavascriptInterface
    public void setOnClickCallback(String aOnclickCallback) {
        mOnClickCallback = aOnclickCallback;
    }

    public void setUiHandler(Handler aUiHandler) {
        mUiHandler = aUiHandler;
    }
}
