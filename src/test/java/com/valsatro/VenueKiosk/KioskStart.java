/*
 * Boots the app through its launcher intent under Robolectric. It prints the started activity, the
 * web view's first URL and the button titles on the top and bottom bars, and asserts only that a
 * launcher entry exists.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does and prints what the kiosk shows.
 * Run with: mvn -q test -Dtest=KioskStart
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher entry", launch);
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // This cast throws unless the launcher activity is TapMangoActivity.
        TapMangoActivity kiosk = (TapMangoActivity) Robolectric.buildActivity(main, launch).setup().get();

        System.out.println("Kiosk started: " + main.getSimpleName());
        System.out.println("Web view: " + shadowOf(kiosk.getWebView()).getLastLoadedUrl());
        System.out.println("Top bar: " + titles((ViewGroup) kiosk.findViewById(R.id.header)));
        System.out.println("Bottom bar: " + titles((ViewGroup) kiosk.findViewById(R.id.footer)));
    }

    private static String titles(ViewGroup bar) {
        StringBuilder titles = new StringBuilder();
        // Each bar holds one child, the view that setNaviButton added, whose own children are read
        // in order as text views.
        ViewGroup buttons = (ViewGroup) bar.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++)
            titles.append(i == 0 ? "" : " | ").append(((TextView) buttons.getChildAt(i)).getText());
        return titles.toString();
    }
}
