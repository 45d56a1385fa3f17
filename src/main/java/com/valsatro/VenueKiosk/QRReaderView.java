/*
 * Extends a camera view so that preview frames become QR text. requestScan arms a flag. While it
 * is armed, each preview frame is decoded as a greyscale image, and on the first success the flag
 * is cleared and the text goes to every listener. resume opens the camera and hands it to the base
 * view, pause stops the preview and releases the camera, and the preview starts once the view
 * reports ready.
 */
package com.valsatro.VenueKiosk;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A CameraView that decodes QR codes from the camera preview once a scan is requested.
 */
public class QRReaderView extends CameraView implements Camera.PreviewCallback {

    public interface OnQRDecodedListener {
        void onQRDecoded(String text);
    }

    private final List<OnQRDecodedListener> mListeners = new ArrayList<OnQRDecodedListener>();
    private final QRCodeReader mReader = new QRCodeReader();
    private CameraHolder mCameraHolder;
    /**
     * Guarded by this object's lock, which requestScan and onPreviewFrame share because they may
     * run on different threads.
     */
    private boolean mScanRequested;

    public QRReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreviewCallback(this);
        setAutofocusCallback(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
            }
        });
    }

    public void addOnQRDecodedListener(OnQRDecodedListener listener) {
        mListeners.add(listener);
    }

    /**
     * The next QR code found in the preview goes to the listeners, once.
     */
    public synchronized void requestScan() {
        mScanRequested = true;
    }

    /**
     * Opens the camera; the preview starts as soon as the surface is there too.
     */
    public void resume() {
        if (mCameraHolder == null) {
            // Opens the camera only when no holder exists, so repeated resume calls do not open it
            // twice.
            mCameraHolder = new CameraHolder(Camera.open());
            setCamera(mCameraHolder);
        }
    }

    public void pause() {
        if (mCameraHolder != null) {
            stopPreview();
            mCameraHolder.release();
            // Cleared so that a later resume opens the camera again.
            mCameraHolder = null;
        }
    }

    public void orientationChange(int degrees) {
        if (mCameraHolder != null && mCameraHolder.getCamera() != null)
            mCameraHolder.getCamera().setDisplayOrientation(degrees);
    }

    @Override
    public synchronized void onCameraViewReady() {
        super.onCameraViewReady();
        startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        String text;
        synchronized (this) {
            if (!mScanRequested)
                return;
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Uses only the frame's luminance bytes, over the whole preview size, not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            try {
                Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                text = result.getText();
            } catch (ReaderException e) {
                // no QR code in this frame
                return;
            } finally {
                // Resets the shared reader after every attempt, found or not, so that state from
                // one frame does not carry over to the next.
                mReader.reset();
            }
            // Cleared only after a successful decode, so frames keep being tried until one holds a
            // code.
            mScanRequested = false;
        }
        // Called after leaving the lock, so a listener's own work does not hold the lock while
        // requestScan or onCameraViewReady wait for it.
        for (OnQRDecodedListener listener : mListeners)
            listener.onQRDecoded(text);
    }
}
