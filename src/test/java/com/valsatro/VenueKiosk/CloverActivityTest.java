/*
 * Drives the payment flow under Robolectric, with stub kiosk servers and a stub terminal that
 * holds orders. A processed-payment broadcast must open CloverActivity with the order id. Pressing
 * scan-tag must post that order's JSON to the sales server and then open TapMangoActivity. An
 * order the terminal cannot supply must post nothing, open nothing and crash no thread. The
 * no-rewards button and the end-of-session broadcast each close the activity.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.clover.sdk.v3.order.Order;
import com.valsatro.VenueKiosk.stubs.KioskServers;
import com.valsatro.VenueKiosk.stubs.Terminal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final KioskServers servers = new KioskServers();

    /** The terminal's broadcast for a processed payment, and the activity it opens */
    private CloverActivity paymentProcessed(String orderId) {
        Intent payment = new Intent("com.clover.intent.action.PAYMENT_PROCESSED")
                .putExtra("com.clover.intent.extra.ORDER_ID", orderId);
        app.sendBroadcast(payment);
        // Runs the main looper so the broadcast reaches its receiver before the started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CloverActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(orderId, open.getStringExtra("CLOVER_ORDER_ID"));
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(CloverActivity.class, open).setup().get();
    }

    @Test
    public void scanTagPostsTheOrderThenOpensTheKiosk() throws Exception {
        JSONObject json = new JSONObject().put("id", "ORD1").put("total", 1250);
        Terminal.start(app, new Order(json));
        CloverActivity activity = paymentProcessed("ORD1");

        activity.findViewById(R.id.btnScanTag).performClick();
        // Polls because the order is read and posted off the main thread.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent kiosk = shadowOf(app).getNextStartedActivity();
        assertEquals(TapMangoActivity.class.getName(), kiosk.getComponent().getClassName());
        assertEquals("POS", kiosk.getStringExtra("START_REASON"));
        // a new task would answer the request for a result at once, as cancelled
        assertEquals(0, kiosk.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(List.of(json.toString()), servers.sales());
    }

    @Test
    public void unreadOrderPostsNothingOpensNothingAndDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Failures on background threads go to this handler, so a crash off the main thread shows
        // up in the assertion below instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Terminal.start(app, new Order(new JSONObject().put("id", "ORD5")));
            paymentProcessed("NOT-ON-TERMINAL").findViewById(R.id.btnScanTag).performClick();
            // Gives the lookup of the unknown order time to finish before the next case starts.
            Await.idleFor(1000);
            // the terminal's order service goes away: binding fails after the SDK's retries
            shadowOf(app).declareActionUnbindable("com.clover.intent.action.ORDER_SERVICE_V3_1");
            paymentProcessed("ORD5").findViewById(R.id.btnScanTag).performClick();
            Await.idleFor(12000);
            shadowOf(Looper.getMainLooper()).idle();
            // After both failures, no activity was started and nothing was posted.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(servers.sales().isEmpty());
            assertEquals(List.of(), crashes);
        } finally {
            // Restores the default so later tests keep normal crash handling.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void noRewardsAndEndOfSessionClose() {
        CloverActivity activity = paymentProcessed("ORD2");
        activity.findViewById(R.id.btnNoRewards).performClick();
        assertTrue(activity.isFinishing());

        activity = paymentProcessed("ORD3");
        // The session-end broadcast alone, with no click, must finish the activity.
        app.sendBroadcast(new Intent("TAPMANGO_END_SESSION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherBroadcastOpensNothing() {
        // Calls the receiver directly, so only its own check of the action decides that a refund
        // opens nothing.
        new CloverReceiver().onReceive(app, new Intent("com.clover.intent.action.PAYMENT_REFUNDED")
                .putExtra("com.clover.intent.extra.ORDER_ID", "ORD4"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
