/*
 * Runs a countdown against a wall-clock stop time: start or resume sets the stop time and posts
 * one message, and the handler then reposts itself on each message, calling onTick at interval
 * steps and onFinish once no time is left. cancel ends the loop by removing the pending message.
 * handleMessage, start and resume all lock on the timer instance.
 */
package com.belromex.ctimer.ui.timer;

import android.os.Handler;
import android.os.Message;

public abstract class CountDownTimer {

	private long mMillisInFuture;
	private final long mCountdownInterval;
	private long mStopTimeInFuture;

	private final int MESSAGE = 181818;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the timer, so
	 * onTick and onFinish run on that thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTimer.this) {
				final long millisLeft = mStopTimeInFuture
						- System.currentTimeMillis();

				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// Less than one interval is left, so no tick is sent; for example, with 400 ms
					// left and a 1000 ms interval it waits 400 ms, then finishes.
					sendMessageDelayed(obtainMessage(MESSAGE), millisLeft);
				} else {
					long lastTickStart = System.currentTimeMillis();
					onTick(millisLeft);

					long delay = lastTickStart + mCountdownInterval
							- System.currentTimeMillis();

					// If onTick overran, whole intervals are added so that missed ticks are
					// skipped: with a 1000 ms interval and a 2500 ms onTick, delay is -1500, then
					// -500, then 500.
					while (delay < 0)
						delay += mCountdownInterval;

					sendMessageDelayed(obtainMessage(MESSAGE), delay);
				}
			}
		}
	};

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		this.mMillisInFuture = millisInFuture;
		this.mCountdownInterval = countDownInterval;
	}

	public final void cancel() {
		mHandler.removeMessages(MESSAGE);
	}

	public synchronized final CountDownTimer start() {
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = System.currentTimeMillis() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE));
		}
		return this;
	}

	public synchronized final void resume(long ms) {
		this.mMillisInFuture = ms;
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = System.currentTimeMillis() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE));
		}
	}	

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();
}
