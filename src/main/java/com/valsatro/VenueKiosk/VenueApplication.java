/*
 * Application subclass that, at process start, creates and starts the cookie sync manager and then
 * runs a shell command through su that dumps package data filtered to versionName. It also removes
 * this package's device-admin receiver when that receiver is active, and keeps a reference to the
 * current activity for any caller that sets it.
 */
package com.valsatro.VenueKiosk;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

public class VenueApplication extends Application {
    /**
     * Null until setCurrentActivity is called.
     */
    private TapMangoActivity currentActivity = null;

    @Override
    public void onCreate(){
        super.onCreate();
        // createInstance has to come first, because CookieSyncManager.getInstance throws
        // IllegalStateException when no instance exists.
        CookieSyncManager.createInstance(getBaseContext());
        CookieSyncManager.getInstance().startSync();
        try {
            String s = " shell dumpsys package com.valsatro.VenueKiosk | grep versionName";

            // waitFor blocks onCreate until the su process exits; if su cannot be started, the
            // exception message is shown as a long toast.
            java.lang.Process proc = java.lang.Runtime.getRuntime().exec(new String[] {"su","-c",s});
            proc.waitFor();
        }catch(Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void RemoveAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cnAdmin=new ComponentName("com.valsatro.VenueKiosk", "com.valsatro.VenueKiosk.AdminReceiver");
        // Nothing happens unless the receiver is an active admin; the toast is shown before the
        // admin is removed.
        if(dpm.isAdminActive(cnAdmin)){
            Toast.makeText(getApplicationContext(), "Removing device admin", Toast.LENGTH_SHORT).show();
            dpm.removeActiveAdmin(cnAdmin);
        }
    }

   public void setCurrentActivity(TapMangoActivity act) {
        currentActivity=act;
    }

    public TapMangoActivity getCurrentActivity() {
        return currentActivity;
    }

}
