/*
 * Declares an empty public class with no members.
 */
package com.valsatro.VenueKiosk;

public class Utils {
}
