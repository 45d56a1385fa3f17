package com.valsatro.VenueKiosk;

/**
 * Told when the web view is sent from one URL to another.
 */
public interface IRedirectListener {
	void redirect(String oldUrl, String newUrl);
}
