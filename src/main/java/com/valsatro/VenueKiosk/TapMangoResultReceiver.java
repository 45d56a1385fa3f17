package com.valsatro.VenueKiosk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the activity it was given when the kiosk session ends (TAPMANGO_END_SESSION).
 */
public class TapMangoResultReceiver extends BroadcastReceiver {
	private final Activity mActivity;

	public TapMangoResultReceiver(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast it receives finishes the activity; the intent is not read.
		mActivity.finish();
	}
}
