/*
 * Robolectric tests of the update screen against the local HTTPS server held as a rule: a newer
 * version is downloaded and offered for install, an equal version reports up to date, HTTP
 * failures appear as the message, and cancel finishes the activity. The check completes
 * asynchronously, so check() opens the screen and polls until the message moves past its checking
 * text.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.valsatro.VenueKiosk.stubs.KioskServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {
    private static final String PKG = "com.valsatro.VenueKiosk";
    @Rule
    public final KioskServers servers = new KioskServers();

    /** Starts the update check and waits for its result */
    private UpdatesActivity check() throws Exception {
        final UpdatesActivity activity = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // Polls until the message no longer ends with the checking text; the result is whatever
        // replaced it.
        Await.until(() -> !message(activity).endsWith("Checking for updates..."));
        return activity;
    }

    private static String message(UpdatesActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        byte[] apk = "apk of version 2".getBytes(StandardCharsets.UTF_8);
        servers.publish(PKG, 2, apk);
        // Removes a file an earlier run may have left, so the bytes checked below come from this
        // download.
        new File("/sdcard/Download/" + PKG + "-2.apk").delete();
        UpdatesActivity activity = check();

        assertEquals("A new version is available. Click to install.", message(activity));
        Button install = activity.findViewById(R.id.btnAction);
        assertTrue(install.isEnabled());
        // Installing downloads the APK first, so the test waits for the install intent to be
        // started.
        install.performClick();
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File file = new File(intent.getData().getPath());
        assertEquals(PKG + "-2.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The downloaded file must not be writable by other users.
        assertFalse("world-writable", Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        file.delete();
        Await.until(activity::isFinishing);
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // The server offers an update only for a version above the one posted, so publishing 1
        // gets no update.
        servers.publish(PKG, 1, new byte[1]);
        UpdatesActivity activity = check();

        assertTrue(message(activity), message(activity).startsWith("You have the most up-to-date"));
        assertFalse(activity.findViewById(R.id.btnAction).isEnabled());
    }

    @Test
    public void httpErrorsAreShown() throws Exception {
        servers.setAvailable(false);
        UpdatesActivity activity = check();

        // With the server unavailable, every request, the check included, gets 503.
        assertEquals("Error : Failed : HTTP error code : 503", message(activity));
        assertFalse(activity.findViewById(R.id.btnAction).isEnabled());

        // a newer version whose package the server does not have
        servers.setAvailable(true);
        // Version 3 is published without an APK, so the check offers it but the download gets 404
        // and no file is left.
        servers.publish(PKG, 3, null);
        activity = check();
        assertEquals("Error : Failed : HTTP error code : 404", message(activity));
        assertFalse(activity.findViewById(R.id.btnAction).isEnabled());
        assertFalse(new File("/sdcard/Download/" + PKG + "-3.apk").exists());
    }

    @Test
    public void cancelFinishes() throws Exception {
        UpdatesActivity activity = check();
        activity.findViewById(R.id.btnCancel).performClick();
        Await.until(activity::isFinishing);
    }
}
