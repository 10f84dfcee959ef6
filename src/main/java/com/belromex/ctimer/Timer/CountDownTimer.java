package com.belromex.ctimer.Timer;

import android.os.Handler;
import android.os.Message;

/**
 * Counts down to a wall-clock deadline. onTick fires about every interval, and onFinish fires once
 * when the deadline passes.
 */
public abstract class CountDownTimer {

	/**
	 * Total length of the countdown in millis.
	 */
	private final long mMillisInFuture;

	/**
	 * The interval in millis that the user receives callbacks
	 */
	private final long mCountdownInterval;

	private long mStopTimeInFuture;

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	/**
	 * Cancel the countdown.
	 */
	public final void cancel() {
		mHandler.removeMessages(MSG);
	}

	private static final int MSG = 0xdead;

	/**
	 * Start the countdown.
	 */
	public synchronized final CountDownTimer start() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		// A zero or negative length finishes at once without any tick.
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = System.currentTimeMillis() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
		}
		return this;
	}

	/**
	 * Callback fired on regular interval.
	 */
	public abstract void onTick(long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();

	private Handler mHandler = new Handler() { 
		
		public void handleMessage(Message msg) {

			synchronized (CountDownTimer.this) {
				final long millisLeft = mStopTimeInFuture - System.currentTimeMillis();

				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// With less than one interval left there is no further onTick; this waits out
					// the remainder so the next message finishes.
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					long lastTickStart = System.currentTimeMillis();

					onTick(millisLeft);

					// The next tick is due one interval after this tick began, so onTick's own
					// time is subtracted. With interval 1000 and onTick taking 2300 ms, delay is
					// -1300, and the loop raises it to 700.
					long delay = lastTickStart + mCountdownInterval - System.currentTimeMillis();
					
					// skip ticks that onTick took too long to handle
					while (delay < 0) {
						delay += mCountdownInterval;
						}
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
