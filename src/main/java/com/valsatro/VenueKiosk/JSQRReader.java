/*
 * Bridges JavaScript in the venue web view to a native QR reader view. Page script positions and
 * shows the view, asks for scans and hides it, and each decoded text is sent back by calling a
 * script function by name. The constructor registers this object as "_QRReader" and subscribes to
 * decode events, so the callback name set from script is the only state the two directions share.
 * JavaScript bridge calls arrive off the UI thread, so every view change is posted through the
 * activity.
 */
package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class JSQRReader implements QRReaderView.OnQRDecodedListener
{
    private static final String  TAG = "JSQRReader";
    private       String                   mCallback  ;
    private final QRReaderView             qrReaderView;
    private final VenueWebView             venueWebView;
    /**
     * Held weakly so the bridge does not keep the activity alive; each call dereferences it when
     * it posts work to the UI thread.
     */
    private final WeakReference<Activity>  activityRef;

    public JSQRReader(Activity act, VenueWebView web, QRReaderView readerView) {
        this.qrReaderView   = readerView;
        this.venueWebView   = web;
        this.venueWebView.initQRReader(this);
        this.activityRef    = new WeakReference<>(act);
        web.addJavascriptInterface(this, "_QRReader");
        readerView.addOnQRDecodedListener(this);
    }

    @JavascriptInterface
    public void setOnQRDecodedCallback(final String callback) {
        // Stored as given; onQRDecoded falls back to "onQRDetected" when this is null or empty.
        mCallback = callback;
    }

    @JavascriptInterface
    public void requestScan() {
        this.activityRef.get().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                qrReaderView.requestScan();
            }
        });
    }

    @JavascriptInterface
    public void show(final String xs,final String ys,
                     final String ws,final String hs) {
        this.activityRef.get().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try {
                    // All four strings are parsed before any view change, so one bad value leaves
                    // the view untouched and is only logged by the catch below.
                    final int x = Integer.parseInt(xs);
                    final int y = Integer.parseInt(ys);
                    final int w = Integer.parseInt(ws);
                    final int h = Integer.parseInt(hs);

                    // Position is applied as left and top margins only when the parent supplies
                    // margin layout params; otherwise the view is shown at its current place and
                    // size.
                    if(JSQRReader.this.qrReaderView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                        Timber.d("Requesting to set margins " +Float.toString(x) +", " +Float.toString(y));
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)JSQRReader.this.qrReaderView.getLayoutParams();
                        p.setMargins(x, y,0,0);
                        p.width = w;
                        p.height = h;
                        JSQRReader.this.qrReaderView.setLayoutParams(p);
                        JSQRReader.this.qrReaderView.requestLayout();
                    }
                    JSQRReader.this.qrReaderView.setVisibility(View.VISIBLE);
                    JSQRReader.this.qrReaderView.requestScan();
                    JSQRReader.this.qrReaderView.resume();
                    // Some devices mount the camera with a different orientation
                    int compensate = 0;
                    if(Devices.getDeviceName().equals("Samsung Nexus 10"))
                        compensate = 90;
                    if(Devices.getDeviceName().equals("Asus P028"))
                        compensate = 90;
                    // Only ROTATION_270 gets its own case, and every other display rotation uses
                    // 90. For a listed device at ROTATION_270 the value is 270 - 90 = 180, and for
                    // any other device it is 270.
                    if( JSQRReader.this.activityRef.get().getWindowManager().getDefaultDisplay().getRotation()==Surface.ROTATION_270){
                        JSQRReader.this.qrReaderView.orientationChange(270-compensate);
                    }else{
                        JSQRReader.this.qrReaderView.orientationChange(90-compensate);
                    }
                }
                catch(Exception excp)
                {
                    Timber.d(excp, "Cannot show the QR reader");
                }
            }
        });
    }

    @JavascriptInterface
    public void hide() {
        this.activityRef.get().runOnUiThread(new Runnable(){
            @Override
            public void run(){
                JSQRReader.this.qrReaderView.setVisibility(View.GONE);
                JSQRReader.this.qrReaderView.pause();
            }
        });
    }

    @Override
    public void onQRDecoded(String text) {
        // The fallback is written back into the field, so later decodes reuse it.
        if(mCallback==null||mCallback.isEmpty())
            mCallback = "onQRDetected";
        // JSONObject.quote turns the decoded text into a double-quoted literal with quotes and
        // backslashes escaped, so ab"c is passed as "ab\"c".
        venueWebView.loadUrl("javascript: " + mCallback + "(" + JSONObject.quote(text) + ")");
    }
}
