/*
 * Keeps the kiosk activity in front with a background thread that polls running processes every
 * 500 ms. The thread relaunches the activity when this package has no non-service process, or when
 * one has importance above IMPORTANCE_VISIBLE. onCreate takes a partial wake lock that is held
 * until onDestroy. It also registers two receivers: screen-off starts CheckMotionService, and that
 * service's ACTION_MOVED broadcast wakes the screen for the delay it carries. onDestroy clears the
 * running flag and interrupts the thread so the loop ends.
 */
package com.valsatro.VenueKiosk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;

public class CheckActiveService extends Service {

	/**
	 * Partial wake lock acquired without a timeout in onCreate, and released in onDestroy only if
	 * it is still held.
	 */
	PowerManager.WakeLock mWakeLock;
	ActivityManager mMgr;
	Thread mCheckActivityThread;
	public CheckActiveService() {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Each movement creates a new full wake lock with a timeout, so the screen turns on and the
	 * lock lapses by itself after the delay; no reference is kept that could release it sooner.
	 */
	BroadcastReceiver mMoveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			long outtime = intent.getLongExtra("delay", 15000);
    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

    		PowerManager.WakeLock  wakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");
			wakelock.acquire(outtime);
		}	
	};

	BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startService(new Intent(CheckActiveService.this, CheckMotionService.class));
		}	
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "TAG");
		mWakeLock.acquire();

		mMgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// brings the kiosk activity back to the front whenever it is not in the foreground
		mCheckActivityThread = new Thread(new Runnable(){
			@Override
			public void run() {
				// The loop ends only when setRunning(false) flips the flag; an interrupt alone
				// just cuts the current sleep short, because InterruptedException is caught.
				while(isRunning()) {
					List<ActivityManager.RunningAppProcessInfo> lst = mMgr.getRunningAppProcesses();
					boolean  bFound=false;
					for (ActivityManager.RunningAppProcessInfo pInfo : lst) {
						if (pInfo.processName.contains("com.valsatro.VenueKiosk")) {
							// A process of this package that runs a service is skipped. Values above
							// IMPORTANCE_VISIBLE mean the UI is in the background, so the activity is
							// relaunched.
							if(pInfo.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
								continue;
							bFound=true;
							if (pInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {

								Intent intent = new Intent(CheckActiveService.this, TapMangoActivity.class);
								// NEW_TASK is required because a Service is not an Activity
								// context.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					}
					// Reached when no process matches the package name, or when only
					// service-importance processes match.
					if (!bFound) {

						Intent intent = new Intent(CheckActiveService.this, TapMangoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		mCheckActivityThread.start();

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(CheckMotionService.ACTION_MOVED);
		registerReceiver(mMoveReceiver, filter1);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOffReceiver, filter2);
	}

	/**
	 * Written by onDestroy and read by the polling thread; the synchronized accessors make the
	 * change visible across threads.
	 */
	boolean mRunning = true;

	public synchronized void setRunning(boolean running) {
		this.mRunning = running;
	}

	public synchronized boolean isRunning() {
		return this.mRunning;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		setRunning(false);
		mCheckActivityThread.interrupt();
		if(mWakeLock.isHeld() ){
			mWakeLock.release();
		}
		unregisterReceiver(mMoveReceiver);
		unregisterReceiver(mScreenOffReceiver);
	}

}
