/*
 * Shares one Camera between callers; reading it and releasing it both lock the holder, and release
 * sets it to null.
 */
package com.valsatro.VenueKiosk;

import android.hardware.Camera;

public class CameraHolder {
    private Camera mCamera;

    public CameraHolder(Camera c) {
        mCamera = c;
    }

    public synchronized Camera getCamera() {
        return mCamera;
    }

    public synchronized void release() {
        if (mCamera != null) mCamera.release();
        mCamera = null;
    }
}
