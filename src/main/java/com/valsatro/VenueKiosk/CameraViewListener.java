/*
 * Notified by CameraView once its surface and camera holder are both set.
 */
package com.valsatro.VenueKiosk;

public interface CameraViewListener {
    public void onCameraViewReady();
}
