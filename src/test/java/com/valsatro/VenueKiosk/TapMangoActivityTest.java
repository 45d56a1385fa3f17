/*
 * Robolectric tests of the main kiosk activity: the first screen it loads, its header and footer
 * bars of navigation buttons and how they change per screen, cookie clearing when a page is left,
 * and the JavaScript bridges for a timeout redirect and a cancel button. Each test starts from the
 * package's launcher intent and reads results as the last URL the WebView loaded, after draining
 * the main looper.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TapMangoActivityTest {
    private static final String HOME = "https://app.loyalty-kiosk.example/home";
    private static final String REWARDS = "https://app.loyalty-kiosk.example/rewards";

    private TapMangoActivity kiosk;
    private VenueWebView web;

    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Starting from the launcher intent also checks that the launcher entry resolves to this
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(TapMangoActivity.class.getName(), launch.getComponent().getClassName());
        kiosk = Robolectric.buildActivity(TapMangoActivity.class, launch).setup().get();
        web = kiosk.getWebView();
    }

    private List<NaviButton> bar(int id) {
        // Each bar wraps one ViewGroup whose children are the buttons; any child that isn't a
        // NaviButton fails the cast.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) kiosk.findViewById(id)).getChildAt(0);
        List<NaviButton> bar = new ArrayList<NaviButton>();
        for (int i = 0; i < buttons.getChildCount(); i++)
            bar.add((NaviButton) buttons.getChildAt(i));
        return bar;
    }

    private List<String> titles(int id) {
        List<String> titles = new ArrayList<String>();
        for (NaviButton button : bar(id))
            titles.add(button.getText().toString());
        return titles;
    }

    /**
     * Clicks the first button with that title; an unknown title fails the test instead of passing
     * silently.
     */
    private void click(int id, String title) {
        for (NaviButton button : bar(id))
            if (button.getText().toString().equals(title)) {
                button.performClick();
                return;
            }
        throw new AssertionError("no button " + title);
    }

    private String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsFirstScreen() {
        // The application records the kiosk as its current activity once it is set up.
        assertEquals(kiosk, ((VenueApplication) kiosk.getApplication()).getCurrentActivity());
        assertEquals(HOME, lastUrl());
        assertEquals(List.of("Rewards", "Help"), titles(R.id.header));
        assertEquals(List.of("Home", "Rewards"), titles(R.id.footer));
        // Only the first footer button, Home, is checked for an image background.
        assertNotNull("img of the Home button", bar(R.id.footer).get(0).getBackground());
    }

    @Test
    public void openButtonRedirectsAndSwapsBars() {
        // An open button loads its page and swaps in that screen's bars; Back in the new header
        // returns to the first screen and its bars.
        click(R.id.header, "Rewards");
        assertEquals(REWARDS, lastUrl());
        assertEquals(List.of("Back"), titles(R.id.header));
        assertEquals(List.of("Home", "Reload"), titles(R.id.footer));

        click(R.id.header, "Back");
        assertEquals(HOME, lastUrl());
        assertEquals(List.of("Rewards", "Help"), titles(R.id.header));
    }

    @Test
    public void scriptButtonRunsScript() {
        click(R.id.header, "Help");
        // A script button loads a javascript URL instead of a page, so the bars stay as they were.
        assertEquals("javascript:showHelp()", lastUrl());
        assertEquals(List.of("Rewards", "Help"), titles(R.id.header));
    }

    @Test
    public void leavingPageClearsItsMarkedCookies() {
        click(R.id.footer, "Rewards");
        // After leaving the page only lang=en remains, so member is among the cookies cleared
        // there.
        CookieManager.getInstance().setCookie(REWARDS, "member=7");
        CookieManager.getInstance().setCookie(REWARDS, "lang=en");
        click(R.id.footer, "Home");
        assertEquals("lang=en", CookieManager.getInstance().getCookie(REWARDS));
    }

    @Test
    public void timerAgentRedirectsWhenTheAlarmGoesOff() throws Exception {
        JSTimeoutManager timer = (JSTimeoutManager) shadowOf(web).getJavascriptInterface("timerAgent");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) kiosk.getSystemService(Context.ALARM_SERVICE));

        // 30 is in seconds: the alarm is expected 30000 ms from now, within 1 s.
        timer.enableTimeoutRedirect(30, REWARDS);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 30000, alarm.triggerAtTime, 1000);
        alarms.fireAlarm(alarm);
        assertEquals(REWARDS, lastUrl());

        web.loadUrl(HOME);
        timer.enableTimeoutRedirect(30, REWARDS);
        // After disable, firing the next alarm must leave the home page loaded.
        timer.disable();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(HOME, lastUrl());
    }

    @Test
    public void cancelButtonShowsHidesAndRunsTheCallback() {
        JSCancelButton bridge = (JSCancelButton) shadowOf(web).getJavascriptInterface("cancelButton");
        Button cancel = kiosk.findViewById(R.id.btnCancel);
        assertEquals(View.INVISIBLE, cancel.getVisibility());

        // Visibility changes are posted to the main thread, so the looper is idled before
        // checking.
        bridge.toggleVisibility();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cancel.getVisibility());

        bridge.setOnClickCallback("onCancel()");
        cancel.performClick();
        // The callback text is loaded right after javascript: with no space.
        assertEquals("javascript:onCancel()", lastUrl());

        bridge.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        assertFalse(cancel.isShown());
    }
}
