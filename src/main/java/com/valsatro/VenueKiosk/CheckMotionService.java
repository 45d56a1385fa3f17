/*
 * Runs a MotionDetect for as long as the service lives, using the sleep delay from ScreenMgr. On
 * the first reported movement it pauses detection, broadcasts ACTION_MOVED carrying that delay,
 * and stops itself.
 */
package com.valsatro.VenueKiosk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valsatro.VenueKiosk.screen.ScreenMgr;

public class CheckMotionService extends Service implements MotionDetect.MovedListener {

	public static final String ACTION_MOVED ="com.valsatro.VenueKiosk.ACTION_MOVED";
	MotionDetect mMotionDetector;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ScreenMgr smgr = new ScreenMgr();
		smgr.init(this);

		mMotionDetector = new MotionDetect(this, smgr.getSleepDelay());
		mMotionDetector.setMovedListener(this);
		mMotionDetector.start();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMotionDetector.pause();	
	}

	@Override
	public void onMoved(long delay) {

		mMotionDetector.pause();
		Intent i = new Intent(ACTION_MOVED);
		// CheckActiveService reads this extra as the wake-lock timeout and uses 15000 ms when the
		// extra is absent.
		i.putExtra("delay", delay);
		sendBroadcast(i);		
		stopSelf();
	}


}
