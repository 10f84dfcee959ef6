/*
 * Runs any number of countdowns, kept in a static map by id. onStartCommand turns START (hours,
 * minutes, seconds) or AGAIN (milliseconds) into a new CTimerTask that takes that id's map entry
 * and opens TimerProgress, while OK and CTIMER stop the timer of that id. Each task refreshes its
 * ongoing notification once a second. When it ends, it shows an end notification, may vibrate and
 * opens DialogActivity with the id, description and length under the extras AGAIN reads. Removing
 * the last timer stops the service.
 */
package com.belromex.ctimer.ui.timer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.belromex.ctimer.MainActivity;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;
import com.belromex.ctimer.tools.TimeFmt;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the timers, several at once, each under its own id with its own notification. Requests
 * come as the extra "action_value": START (from TimerActivity), AGAIN, OK and CTIMER (from
 * DialogActivity).
 */
public class TimerService extends Service {

	public static boolean is_ads_showed = false;

	/**
	 * Static, so it is shared by every service instance and read by callers without binding; the
	 * tests clear it between runs.
	 */
	private static final Map<Integer, CTimerTask> timers = new HashMap<>();

	public static Map<Integer, CTimerTask> getTimers() {
		return timers;
	}

	public static int getTimersCount() {
		return timers.size();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getStringExtra("action_value");
		int id = intent.getIntExtra("id_value", 0);
		String desc = intent.getStringExtra("timer_description");
		if ("START".equals(action)) {
			// Read as longs, so int extras under these keys count as 0. Hour 1, min 2, sec 3 gives
			// 3723 s, started as 3723000 ms.
			long sec = intent.getLongExtra("hour_value", 0) * 3600
					+ intent.getLongExtra("min_value", 0) * 60
					+ intent.getLongExtra("sec_value", 0);
			startTimer(id, desc, sec * 1000);
		} else if ("AGAIN".equals(action)) {
			startTimer(id, desc, intent.getLongExtra("ms_value", 0));
		} else if ("OK".equals(action) || "CTIMER".equals(action)) {
			CTimerTask timer = timers.get(id);
			if (timer != null) {
				timer.stopTimer();
			}
			if ("CTIMER".equals(action)) {
				startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// to rerun a request.
		return START_NOT_STICKY;
	}

	private void startTimer(int id, String desc, long ms) {
		CTimerTask timer = new CTimerTask(id, desc, ms);
		timers.put(id, timer);
		timer.start();
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		startActivity(progressIntent(id, desc).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private Intent progressIntent(int id, String desc) {
		return new Intent(this, TimerProgress.class)
				.putExtra("id_value", id)
				.putExtra("timer_description", desc);
	}

	@Override
	public void onDestroy() {
		for (CTimerTask timer : timers.values()) {
			timer.cancel();
			getNotificationManager().cancel(timer.id);
		}
		timers.clear();
		super.onDestroy();
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * One countdown. state: 1 running, 2 paused, 3 finished.
	 */
	public class CTimerTask extends CountDownTimer {

		public volatile int state = 1;
		private final int id;
		private final String desc;
		private final long length;
		private long finish_at;
		private long left;
		private final NotificationCompat.Builder notification;

		CTimerTask(int id, String desc, long length) {
			super(length, 1000);
			this.id = id;
			this.desc = desc;
			this.length = length;
			left = length;
			finish_at = System.currentTimeMillis() + length;
			// The request code id keeps each timer's PendingIntent apart, since intents differing
			// only in extras would match; FLAG_UPDATE_CURRENT refreshes the extras of an existing
			// one.
			notification = new NotificationCompat.Builder(TimerService.this)
					.setSmallIcon(R.drawable.ic_timer)
					.setContentTitle(Utils.isEmpty(desc) ? getString(R.string.app_timer) : desc)
					.setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(TimerService.this, id,
							progressIntent(id, desc), PendingIntent.FLAG_UPDATE_CURRENT));
		}

		/**
		 * The remaining time as "HH:MM:SS".
		 */
		public String getTime() {
			return TimeFmt.getTimeSec(getLeft());
		}

		private long getLeft() {
			// While running, the time is derived from the wall-clock finish_at and clamped at 0;
			// e.g. 2500 ms before finish_at, getTime shows "00:00:02".
			return state == 1 ? Math.max(0, finish_at - System.currentTimeMillis()) : left;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			notification.setContentText(getTime());
			getNotificationManager().notify(id, notification.build());
		}

		@Override
		public void onFinish() {
			left = 0;
			state = 3;
			notification.setContentText(getString(R.string.app_exp)).setOngoing(false);
			getNotificationManager().notify(id, notification.build());
			if (Utils.readBool(TimerService.this, "pref_vibration", true)) {
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(3000);
			}
			startActivity(new Intent(TimerService.this, DialogActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("id_value", id)
					.putExtra("timer_description", desc)
					.putExtra("ms_value", length));
		}

		public void pauseTimer() {
			if (state == 1) {
				// left must be read before state leaves 1, since getLeft only consults finish_at
				// while running.
				left = getLeft();
				state = 2;
				cancel();
			}
		}

		public void resumeTimer() {
			if (state == 2) {
				state = 1;
				// finish_at is rebuilt from now: paused with 40000 ms left, the new end is now +
				// 40000.
				finish_at = System.currentTimeMillis() + left;
				resume(left);
			}
		}

		/**
		 * Cancels the countdown and removes it and its notification; the service stops with its
		 * last timer.
		 */
		public void stopTimer() {
			cancel();
			timers.remove(id);
			getNotificationManager().cancel(id);
			if (timers.isEmpty()) {
				stopSelf();
			}
		}
	}
}
