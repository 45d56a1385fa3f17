package com.valsatro.VenueKiosk;

/**
 * Receives a URL together with the raw response that led to it.
 */
public interface IRedirectListener {
	void redirect(String aUrl, String aRawResponse);
}
