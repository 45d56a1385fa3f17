/*
 * Plain mutable record with two update flags plus Apk and Message strings.
 */
package com.valsatro.VenueKiosk;

public class CheckForUpdateResult {
	public boolean HasUpdate;
	public boolean Downloaded;
	public String Apk;
	public String Message;
}
