/*
 * Exercises two QR scanning paths under Robolectric: a reader activity opened through the page's
 * JavaScript agent, and an inline reader view that the page places and shows. Each test feeds
 * synthetic NV21 preview frames to the shadow camera and checks the javascript URL the kiosk
 * WebView loads in response. The helpers build the frames, fire surface callbacks by hand, reach
 * the reader's camera by reflection and drain the main looper before reading the URL.
 */
package com.valsatro.VenueKiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRReaderTest {
    // Robolectric's camera previews at 640 x 480
    private static final int W = 640, H = 480;

    private TapMangoActivity kiosk;

    @Before
    public void launch() {
        kiosk = Robolectric.buildActivity(TapMangoActivity.class).setup().get();
    }

    /** An NV21 preview frame showing text as a QR code, or a blank one for null */
    private static byte[] frame(String text) throws Exception {
        // NV21 is a full luma plane followed by half as many chroma bytes: 640 x 480 = 307200 luma
        // plus 153600 chroma, 460800 in all.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // White luma everywhere, then the chroma plane reset to the neutral 128, gives a plain
        // white frame.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (text != null) {
            // The 300 x 300 matrix is drawn at x offset 170 and y offset 90, which centres it,
            // since (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90, so every dark pixel lands
            // inside the luma plane.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y))
                        nv21[(y + 90) * W + x + 170] = 0;
        }
        return nv21;
    }

    /** The surface of the reader's CameraView comes up, as the window would make it */
    private static void surfaceCreated(CameraView reader) {
        // No real surface is ever created here, so each callback registered on the view's fake
        // holder is invoked by hand; the camera assertions after it depend on this.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) reader.findViewById(R.id.cameraSurface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    private static Camera camera(QRReaderView reader) {
        // Reads the reader's private holder field; null when the reader holds no camera.
        CameraHolder holder = ReflectionHelpers.getField(reader, "mCameraHolder");
        return holder == null ? null : holder.getCamera();
    }

    private String pageCall() {
        // Page calls are posted to the main looper, so it is drained before the last loaded URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(kiosk.getWebView()).getLastLoadedUrl();
    }

    private QRReaderActivity openReader() {
        JSQRReaderManager agent = (JSQRReaderManager) shadowOf(kiosk.getWebView()).getJavascriptInterface("QRReaderAgent");
        // Arguments in order: code callback, no-code callback, title, cancel label.
        agent.launchReaderWithCancelV2("onCode", "onNoCode", "Scan your card", "Back");
        assertTrue((kiosk.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Robolectric only records started activities, so the reader is built from the recorded
        // intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QRReaderActivity.class.getName(), intent.getComponent().getClassName());
        QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, intent).setup().get();
        assertEquals("Scan your card", ((TextView) reader.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Back", ((Button) reader.findViewById(R.id.btnCancelScan)).getText().toString());
        return reader;
    }

    @Test
    public void readerActivitySendsTheCodeToThePage() throws Exception {
        QRReaderActivity activity = openReader();
        QRReaderView reader = activity.findViewById(R.id.qrReaderView);
        surfaceCreated(reader);
        Camera camera = camera(reader);
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(activity.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("member-42"));
        // Decoded text reaches the page as the code callback applied to the quoted text.
        assertEquals("javascript: onCode(\"member-42\")", pageCall());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readerActivityCancelCallsTheCancelCallback() {
        QRReaderActivity activity = openReader();
        activity.findViewById(R.id.btnCancelScan).performClick();
        assertEquals("javascript: onNoCode(\"cancelled\")", pageCall());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inlineReaderScansAtThePlaceThePageGives() throws Exception {
        JSQRReader bridge = (JSQRReader) shadowOf(kiosk.getWebView()).getJavascriptInterface("_QRReader");
        QRReaderView reader = kiosk.findViewById(R.id.qrReaderView);
        // Position and size arrive as strings and become left margin 10, top margin 20, width 320,
        // height 240.
        bridge.show("10", "20", "320", "240");
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) reader.getLayoutParams();
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertEquals(Arrays.asList(10, 20, 320, 240), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
        surfaceCreated(reader);
        Camera camera = camera(reader);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // The URL loaded before serves as baseline, so an unchanged URL shows the blank frame
        // caused no call.
        String before = pageCall();
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertEquals(before, pageCall());
        shadowOf(camera).invokePreviewCallback(frame("table 7"));
        assertEquals("javascript: onQRDetected(\"table 7\")", pageCall());
        // one code a request
        shadowOf(camera).invokePreviewCallback(frame("table 8"));
        // The last call is still the first code's.
        assertEquals("javascript: onQRDetected(\"table 7\")", pageCall());

        // A new callback name plus a fresh request lets the next code through, sent to that name.
        bridge.setOnQRDecodedCallback("onTable");
        bridge.requestScan();
        shadowOf(camera).invokePreviewCallback(frame("table 8"));
        assertEquals("javascript: onTable(\"table 8\")", pageCall());

        bridge.hide();
        assertEquals(View.GONE, reader.getVisibility());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void autofocusWithoutCallbackOrAfterRelease() {
        CameraView view = new CameraView(kiosk);
        CameraHolder holder = new CameraHolder(Camera.open());
        Camera camera = holder.getCamera();
        Camera.Parameters auto = camera.getParameters();
        // Auto focus mode is set before the preview starts, and starting the preview then asks for
        // autofocus.
        auto.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(auto);
        view.setCamera(holder);
        surfaceCreated(view);
        view.startPreview();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        holder.release();
        // No assertion follows: the test passes as long as autofocus after release throws nothing.
        view.autoFocus();
    }

    @Test
    public void leavingThePageHidesTheInlineReader() {
        JSQRReader bridge = (JSQRReader) shadowOf(kiosk.getWebView()).getJavascriptInterface("_QRReader");
        QRReaderView reader = kiosk.findViewById(R.id.qrReaderView);
        bridge.show("0", "0", "320", "240");
        // No surface callback runs here, yet showing the reader already gives it a camera, fetched
        // before the page changes.
        Camera camera = camera(reader);
        kiosk.getWebView().redirect("https://app.loyalty-kiosk.example/rewards");
        assertEquals(View.GONE, reader.getVisibility());
        assertTrue(shadowOf(camera).isReleased());
    }
}
