/*
 * Builds the kiosk screen. It registers itself with the application as the current activity, reads
 * the screen setup through ScreenMgr and attaches the page bridges to the web view. It then loads
 * the first screen's page and fills the top and bottom bars for that screen. QRReaderActivity
 * later reaches the QR manager through getQRReaderManager, and setNaviButton can swap the bars for
 * another screen.
 */
package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valsatro.VenueKiosk.screen.Screen;
import com.valsatro.VenueKiosk.screen.ScreenMgr;

/**
 * The kiosk screen: the first screen of AppConfig.xml in a VenueWebView between its top and
 * bottom bars, with the page bridges added to the web view.
 */
public class TapMangoActivity extends Activity {
    private VenueWebView mWebView;
    private ScreenMgr mScreenMgr;
    private ViewGroup mHeader;
    private ViewGroup mFooter;
    private JSQRReaderManager mQRReaderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tapmango);
        ((VenueApplication) getApplication()).setCurrentActivity(this);

        mWebView = findViewById(R.id.webView);
        mHeader = findViewById(R.id.header);
        mFooter = findViewById(R.id.footer);

        mScreenMgr = new ScreenMgr();
        mScreenMgr.init(this);

        new JSTimeoutManager(this, mWebView);
        new JSCancelButton(mWebView, findViewById(R.id.btnCancel));
        // Only this bridge is kept, because QRReaderActivity fetches it to report its results.
        mQRReaderManager = new JSQRReaderManager(this, mWebView);
        new JSQRReader(this, mWebView, findViewById(R.id.qrReaderView));

        Screen first = mScreenMgr.getFirstScreen();
        mWebView.loadUrl(first.getSrc());
        setNaviButton(first.getName());
    }

    public VenueWebView getWebView() {
        return mWebView;
    }

    public JSQRReaderManager getQRReaderManager() {
        return mQRReaderManager;
    }

    /**
     * Shows the top and bottom bars of the screen called name.
     */
    public void setNaviButton(String name) {
        // Empties each bar first, so it holds exactly one child: the view built for this screen.
        mHeader.removeAllViews();
        mHeader.addView(mScreenMgr.getScreenHeader(this, name));
        mFooter.removeAllViews();
        mFooter.addView(mScreenMgr.getScreenFooter(this, name));
    }

    public void hideShowSystemBar(final boolean hide) {
        // Posted to the UI thread because window flags may only be changed there, which lets
        // callers on other threads use this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().getDecorView().setSystemUiVisibility(hide
                        ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        : View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }
}
