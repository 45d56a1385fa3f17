package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until what the app's background threads do shows, for at most 15 s. */
final class Await {
    /**
     * Checks the condition only after idling the main looper, so a condition already true returns
     * after one pass. Fails through the assertion once 15 s pass without it.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what background threads posted to the main looper, so their results are visible
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The deadline is tested only after a false check, so the condition always gets one
            // last look near the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for that many ms, for a background thread that should change nothing */
    static void idleFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() >= end);
    }
}
