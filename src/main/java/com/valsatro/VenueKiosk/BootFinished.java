/*
 * Starts CheckActiveService whenever this receiver gets any broadcast, since the intent's action
 * is never checked.
 */
package com.valsatro.VenueKiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootFinished extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent) {

		context.startService(new Intent(context, CheckActiveService.class));
	}

}
