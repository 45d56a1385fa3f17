/*
 * On a Clover PAYMENT_PROCESSED broadcast, opens CloverActivity with the order id and a
 * CLOVER_PAYMENT start reason, which the activity uses to pick up that order.
 */
package com.valsatro.VenueKiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloverReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.clover.intent.action.PAYMENT_PROCESSED")) {
			String orderId = intent.getStringExtra("com.clover.intent.extra.ORDER_ID");
			intent.getStringExtra("com.clover.intent.extra.PAYMENT_ID");
			intent.getLongExtra("com.clover.intent.extra.AMOUNT", 0);

			Intent newIntent =  new Intent(context.getApplicationContext(), CloverActivity.class);
			// NEW_TASK is required when an activity is started from a receiver's non-Activity
			// context.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			newIntent.putExtra("START_REASON", "CLOVER_PAYMENT");
			newIntent.putExtra("CLOVER_ORDER_ID", orderId);
			context.startActivity(newIntent);
		}
	}
}
