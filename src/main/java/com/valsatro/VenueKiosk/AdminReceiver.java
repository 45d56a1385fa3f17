package com.valsatro.VenueKiosk;

import android.app.admin.DeviceAdminReceiver;

/**
 * The kiosk's device admin, removed by VenueApplication.RemoveAdmin().
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
