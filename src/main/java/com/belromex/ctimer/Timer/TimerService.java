/*
 * Runs a one-second countdown in a started service, reading its duration from static fields that
 * other classes set before starting it. onStart starts a CountDownTimer and, if the preference
 * allows, a foreground notification. Each tick splits the remaining time into the static Local
 * fields, which a paused restart resumes from, and writes it to TimerProgress's text view and the
 * notification. On finish the service closes that activity, disables the keyguard, takes a wake
 * lock and opens DialogActivity. onDestroy cancels the countdown and undoes the keyguard and wake
 * lock.
 */
package com.belromex.ctimer.Timer;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

public class TimerService extends IntentService {
	public static boolean isServiceStarted = false;
	public static boolean isFinished = false;
	public static boolean isPaused = false;
	public static boolean isStartAgain = false;

	private TimerUIThread timerUIThread;
	private final int NOTIFY_ID = 4097;
	private Notification notification;

	private PowerManager pm;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock kl;

	/**
	 * Requested duration, read by onStart when not paused.
	 */
	public static long Hour;
	public static long Min;
	public static long Sec;
	/**
	 * Remaining time as of the last tick, read by onStart when resuming a pause.
	 */
	public static long LocalSec;
	public static long LocalMin;
	public static long LocalHour;

	public IBinder onBind(Intent intent) {
		return null;
	}

	public TimerService() {
		super("TimerService");
	}

	protected void onHandleIntent(Intent intent) {

	}

	public void onStart(Intent intent, int startid) {

		// A fresh start gets one extra second from FixSecBug, while a resume uses the remaining
		// values unchanged.
		if (!isPaused)
			startCTimer(Hour, Min, FixSecBug(Sec));
		else if (isPaused)
			startCTimer(LocalHour, LocalMin, LocalSec);

		// The notification is shown unless the pref_notify preference is explicitly false.
		boolean showNotification = Utils.PrefReadDefaultB(TimerService.this,
				"pref_notify", true);
		if (showNotification)
			showNotification();
	}

	/**
	 * pm, wakeLock and kl are only assigned in unlock(), so they are non-null only after a
	 * countdown has finished.
	 */
	public void onDestroy() {
		stopTimer();
		clearNotify();

		if (pm != null)
			if (wakeLock != null)
				wakeLock.release();
		if (kl != null)
			kl.reenableKeyguard();
	}

	public void startCTimer(long Val_Hour, long Val_Min, long Val_Sec) {
		timerUIThread = new TimerUIThread(Val_Hour, Val_Min, Val_Sec);
		timerUIThread.start();

		isServiceStarted = true;
	}

	public void stopTimer() {
		// Relies on startCTimer having created timerUIThread.
		timerUIThread.stop();
		isServiceStarted = false;
	}

	private class TimerUIThread {
		private CountDownTimer MainTimer;

		private String str_hour;
		private String str_min;
		private String str_sec;

		public TimerUIThread(long Val_Hour, long Val_Min, long Val_Sec) {
			// For example, 1 h 2 min 3 s gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms.
			long timer_start = (Val_Min * 60 * 1000) + (Val_Hour * 60 * 60 * 1000) + Val_Sec * 1000;

			MainTimer = new CountDownTimer(timer_start, 1000) {
				public void onTick(long millisUntilFinished) {
					// Traced with 3,723,500 ms: LocalSec 3723, LocalMin 62, LocalHour 1, then
					// LocalMin 62 - 60 = 2 and LocalSec 3723 - 3600 - 120 = 3, shown as 01:02:03.
					LocalSec = millisUntilFinished / 1000;
					LocalMin = LocalSec / 60;
					LocalHour = LocalMin / 60;

					LocalMin = (LocalSec / 60) - (LocalHour * 60);
					LocalSec = (millisUntilFinished / 1000)
							- (LocalHour * 60 * 60) - (LocalMin * 60);

					if (LocalHour < 10)
						str_hour = "0" + Long.toString(LocalHour);
					else
						str_hour = Long.toString(LocalHour);

					if (LocalMin < 10)
						str_min = "0" + Long.toString(LocalMin);
					else
						str_min = Long.toString(LocalMin);

					if (LocalSec < 10)
						str_sec = "0" + Long.toString(LocalSec);
					else
						str_sec = Long.toString(LocalSec);

					// The view is null whenever no TimerProgress screen has set it, so only the
					// notification is updated.
					if (TimerProgress.timer_v != null)
						TimerProgress.timer_v.setText(str_hour + ":" + str_min
								+ ":" + str_sec);

					// With notifications turned off, notification is null and the resulting
					// exception is caught inside updateNotify.
					updateNotify(str_hour, str_min, str_sec);
				}

				public void onFinish() {					
					isFinished = true;

					// TimerProgress's static views and activity may be null or gone by now, so
					// failures are printed and finishing continues.
					try {						
						TimerProgress.timer_v.setText("00:00:00");
						TimerProgress.btn_stop
								.setText(getString(R.string.sec_start));
						TimerProgress.this_activity.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}

					unlock();

					Intent intent_t = new Intent(TimerService.this,
							DialogActivity.class);
					// A service has no task of its own, so the activity needs a new one.
					intent_t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent_t);

				}
			};

		}

		/**
		 * Disables the keyguard and wakes the screen, so the dialog started after this call shows
		 * on a locked device. onDestroy enables the keyguard again.
		 */
		private void unlock() {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("KeyguardLock");
			kl.disableKeyguard();

			pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "WakeLock");
			wakeLock.acquire();
		}

		private void start() {
			MainTimer.start();
		}

		private void stop() {
			MainTimer.cancel();
			MainTimer = null;
		}
	}

	/**
	 * Sec 5 becomes a 6,000 ms countdown, so a first tick slightly under 6,000 ms floors to 5 and
	 * still shows 00:00:05.
	 */
	public long FixSecBug(long sec_t) {// Timer edge bug fixer!
		return sec_t + 1;
	}

	public void clearNotify() {
		stopForeground(true);
	}

	public void showNotification() {
		Intent notificationIntent = new Intent(this, TimerProgress.class);
		PendingIntent pending = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification = new Notification(R.drawable.ctimer_mini, "CTimer",
				System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the user from swiping it away; clearNotify removes it when the
		// service stops.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notificator);
		try {
			int bg_id = Utils.getTimerTheme(this);
			contentView.setInt(R.id.timer_progress_not,
					"setBackgroundResource", bg_id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		notification.contentView = contentView;
		notification.contentIntent = pending;

		startForeground(NOTIFY_ID, notification);
	}

	private void updateNotify(String hour, String min, String sec) {
		try {
			notification.contentView.setTextViewText(R.id.timer_progress_text, hour + ":" + min + ":" + sec);
			// Posting again under the same id replaces the shown notification with the new text.
			startForeground(NOTIFY_ID, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
