/*
 * Eleven command constants with no fields or behavior of their own.
 */
package com.valsatro.VenueKiosk;

public enum Command
{
    QUIT,
    ADMINMENUPASSWORD,
    ADMINMENUTAG,
    RELOADNFC,
    ABOUT,
    RESTART,
    DEBUG,
    DO_DEBUG_START,
    DO_DEBUG_STOP,
    UNKNOWN,
    CHECK_FOR_UPDATE
}
