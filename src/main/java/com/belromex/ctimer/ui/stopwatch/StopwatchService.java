/*
 * Keeps the stopwatch counting in a foreground notification while StopWatchActivity is not shown.
 * onStartCommand seeds the static milliseconds with the activity's value plus the delay since it
 * was sent. StopwatchTask then adds elapsed wall time to it about once a second. The activity
 * reads milliseconds back in onResume and stops the service. isRunning and milliseconds are the
 * state shared with the activity, and onDestroy ends the thread before clearing them.
 */
package com.belromex.ctimer.ui.stopwatch;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belromex.ctimer.R;
import com.belromex.ctimer.tools.TimeFmt;

public class StopwatchService extends Service {

	public static boolean isRunning = false;
	/**
	 * Set by the activity on the first start, so the interstitial is requested only once while the
	 * process lives.
	 */
	public static boolean is_ads_showed = false;
	public static long milliseconds = 0;

	private NotificationCompat.Builder notification;
	private final int NOTIFICATION_SWID = 109;
	private StopwatchTask stopwatchTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Back while running hands off twice (close() and onPause); a second count on top of the
		// running one would add the time again.
		if (isRunning) return Service.START_NOT_STICKY;
		isRunning = true;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		notification = showNotification();
		stopwatchTask = new StopwatchTask();
		long time = intent.getLongExtra("stopwatch_time", 0);
		long delta = intent.getLongExtra("stopwatch_delta", 0);
		// Adds the time between the activity's send and this call: a value of 60000 sent at wall
		// time T and handled at T+200 starts the count at 60200.
		time += System.currentTimeMillis() - delta;
		stopwatchTask.setBase(time);
		stopwatchTask.start();
		return Service.START_NOT_STICKY;
	}

	private NotificationCompat.Builder showNotification() {
		Intent notificationIntent = new Intent(this, StopWatchActivity.class);
		return new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_timer)
				.setTicker(getString(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_SWID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(false)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setOngoing(true)
				.setContentText(String.format("%s: %s", getString(R.string.app_name), getString(R.string.app_stopwatch)));
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// cancel is volatile, so the polling thread sees the change.
		stopwatchTask.cancel = true;
		try {
			stopwatchTask.join();
		} catch (InterruptedException e) {
		}
		// Reset once the loop has ended, so that the next start's setBase begins from zero.
		milliseconds = 0;
		stopForeground(true);
	}

	// Counts elapsed time and refreshes the foreground notification about once per second
	private class StopwatchTask extends Thread {
		public volatile boolean cancel = false;
		private final long start_ms = System.currentTimeMillis();
		private final int DELAY = 1000;
		private long update_counter;
		private long delta;

		public void setBase(long time) {
			milliseconds += time;
		}

		@Override
		public void run() {
			// Spins without sleeping, checking the clock continuously. Each time at least DELAY ms
			// have passed since the last update, the whole gap is added and the notification is
			// refreshed through startForeground.
			while (!cancel) {
				update_counter = System.currentTimeMillis() - start_ms;
				if (update_counter - delta >= DELAY) {
					milliseconds += (update_counter - delta);
					notification.setContentTitle(getTime());
					startForeground(NOTIFICATION_SWID, notification.build());
					delta = System.currentTimeMillis() - start_ms;
				}
			}
		}

		public String getTime() {
			return TimeFmt.getTimeSec(milliseconds);
		}
	}
}
