package com.valsatro.VenueKiosk;

import android.os.Build;

public class Devices {
    /**
     * The manufacturer, capitalised, then the model, e.g. "Samsung Nexus 10".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        // An empty manufacturer is left as is because charAt(0) would throw, and the name then
        // starts with a space.
        if (!manufacturer.isEmpty())
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        return manufacturer + " " + Build.MODEL;
    }
}
