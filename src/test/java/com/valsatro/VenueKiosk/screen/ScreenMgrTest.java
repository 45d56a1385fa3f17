/*
 * Tests how ScreenMgr reads the sleep delay and reset password from AppConfig.xml, by packing a
 * generated config into a temporary zip and handing ScreenMgr a context whose assets come from
 * that zip.
 */
package com.valsatro.VenueKiosk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenMgrTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A ScreenMgr initialised from an AppConfig.xml whose head is the given elements */
    private ScreenMgr init(String head) throws Exception {
        File apk = folder.newFile();
        // The zip is laid out like an APK: the config sits under assets/, with the given head
        // elements before one home screen.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/AppConfig.xml"));
            zip.write(("<AppConfig>" + head + "<Screens><Screen name=\"home\" src=\"https://venue.example/\"/></Screens></AppConfig>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        ScreenMgr mgr = new ScreenMgr();
        // Only getAssets is overridden, so ScreenMgr reads this config while everything else comes
        // from the application.
        mgr.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        assertEquals("https://venue.example/", mgr.getFirstScreen().getSrc());
        return mgr;
    }

    @Test
    public void sleepDelayUnits() throws Exception {
        // s, m and h units scale to milliseconds: 30 s = 30000, 5 m = 300000, 2 h = 7200000.
        assertEquals(30 * 1000L, init("<sleep delay=\"30s\"/>").getSleepDelay());
        assertEquals(5 * 60 * 1000L, init("<sleep delay=\"5m\"/>").getSleepDelay());
        assertEquals(2 * 60 * 60 * 1000L, init("<sleep delay=\"2h\"/>").getSleepDelay());
        // An unknown unit and a missing element both give 10000 ms.
        assertEquals(10000L, init("<sleep delay=\"30d\"/>").getSleepDelay());
        assertEquals(10000L, init("").getSleepDelay());
    }

    @Test
    public void resetPasswordHasNoBuiltInDefault() throws Exception {
        assertEquals("9876", init("<reset passwd=\"9876\"/>").getPsw());
        // A missing or empty passwd yields null, not a default.
        assertNull(init("<reset/>").getPsw());
        assertNull(init("<reset passwd=\"\"/>").getPsw());
    }
}
