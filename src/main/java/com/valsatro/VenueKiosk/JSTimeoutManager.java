/*
 * Lets page script arm a one-shot alarm that loads a stored URL into the web view when it fires.
 * The alarm broadcasts ACTION_TIMEOUT, and the receiver registered in the constructor performs the
 * redirect. Only one timeout can be pending at a time.
 */
package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import timber.log.Timber;

// Redirects the web view to a given URL once a timeout set from JavaScript expires.
public class JSTimeoutManager {
    protected static final String TAG = "JSTimeoutManager";
    public static final String ACTION_TIMEOUT = "com.valsatro.VenueKiosk.JsTimeoutManager.ACTION_TIMEOUT";

    private WebView mWeb = null;
    private Activity mActivity = null;
    private AlarmManager mAlarmManager = null;
    private String mRedirectUrl = null;

    public JSTimeoutManager(Activity activity, WebView webview) {
        mWeb = webview;
        mActivity = activity;
        mWeb.addJavascriptInterface(this, "timerAgent");
        Timber.d("Added interface timerAgent");
        mAlarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // mReceiver is a field initializer, so it already exists at this point even though it is
        // declared further down.
        mActivity.registerReceiver(mReceiver, new IntentFilter(ACTION_TIMEOUT));
    }

    @JavascriptInterface
    public void enableTimeoutRedirect(long seconds, String url)
    {
        // Stored before scheduling; the receiver reads whichever URL was set last.
        mRedirectUrl = url;
        Intent i = new Intent(ACTION_TIMEOUT);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending timeout, so a new
        // call restarts the countdown.
        PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        // Uses wall-clock time; for example, 30 seconds fires 30000 ms from now. RTC alarms do not
        // wake a sleeping device.
        mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() +  seconds*1000, pi);
    }

    @JavascriptInterface
    public void disable() {
        Intent i = new Intent(ACTION_TIMEOUT);
        // FLAG_NO_CREATE yields null when no timeout is armed, which makes disable do nothing in
        // that case.
        PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, i, PendingIntent.FLAG_NO_CREATE);
        if(pi != null)
            pi.cancel();
    }
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timber.d("Timeout! Redirecting to " +mRedirectUrl);
            mWeb.loadUrl(mRedirectUrl);
        }
    };
}
