/*
 * Robolectric tests of the background services and receivers: boot and screen-off broadcasts
 * starting services, the watchdog that brings the kiosk activity back once its process leaves the
 * foreground, motion detection that wakes the screen, and removing the device admin. Broadcasts
 * are followed by draining the main looper so receivers have run before the asserts, and a started
 * watchdog is destroyed after each test so it cannot act in the next.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Robolectric's application is the kiosk's own application class, which the admin test calls
     * into.
     */
    private final VenueApplication app = (VenueApplication) RuntimeEnvironment.getApplication();
    private ServiceController<CheckActiveService> watchdog;

    @After
    public void stopWatchdog() {
        if (watchdog != null)
            watchdog.destroy();
    }

    private void startWatchdog() {
        // Only created, never sent a start intent; the tests rely on creation alone to set it
        // working.
        watchdog = Robolectric.buildService(CheckActiveService.class).create();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void kioskProcess(int importance) {
        // Fakes the running process list as one entry named after the kiosk package with the given
        // importance, the state the watchdog reacts to.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = "com.valsatro.VenueKiosk";
        info.importance = importance;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        processes.add(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @Test
    public void bootStartsTheWatchdog() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CheckActiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void watchdogBringsTheKioskBackOnlyFromTheBackground() throws Exception {
        kioskProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        startWatchdog();
        // For 1.2 s while the kiosk is foreground, the watchdog must start nothing.
        Thread.sleep(1200);
        assertNull(shadowOf(app).getNextStartedActivity());

        kioskProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Once the process counts as cached, the watchdog acts on its own schedule, so the test
        // polls instead of idling a looper.
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TapMangoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void movementWakesTheScreenForTheDelaySent() {
        startWatchdog();
        // The delay extra is in milliseconds: 5000 here.
        broadcast(new Intent(CheckMotionService.ACTION_MOVED).putExtra("delay", 5000L));
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        // Advancing the main looper 6 s, past the 5 s delay, runs the posted release of the wake
        // lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(wake.isHeld());
    }

    @Test
    public void screenOffStartsMotionDetection() {
        startWatchdog();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(CheckMotionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void movementIsBroadcastWithTheConfiguredDelayOnce() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CheckMotionService service = Robolectric.buildService(CheckMotionService.class).create().get();

        // Gravity alone, 9.8 on the z axis, counts as no movement: nothing is broadcast and the
        // service keeps running.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Adding 5 on the x axis counts as movement: one broadcast, after which the service stops
        // itself and unregisters from the sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {5f, 0f, 9.8f}).build());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(CheckMotionService.ACTION_MOVED, sent.get(0).getAction());
        // 2 * 60 * 1000 = 120000 ms, two minutes.
        assertEquals(2 * 60 * 1000L, sent.get(0).getLongExtra("delay", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void removeAdminRemovesOnlyAnActiveAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // With no active admin, removal does nothing visible: no toast.
        app.RemoveAdmin();
        assertNull(ShadowToast.getLatestToast());

        shadowOf(dpm).setActiveAdmin(admin);
        app.RemoveAdmin();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals("Removing device admin", ShadowToast.getTextOfLatestToast());
    }
}
