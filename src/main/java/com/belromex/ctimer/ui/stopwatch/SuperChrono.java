/*
 * Shows a running millisecond clock. start sets running and runs a tick that redraws from
 * elapsedRealtime minus base, then reposts itself every 10 ms on the main thread; stop freezes the
 * elapsed value. start never moves the base, so a restart after stop counts from the same base,
 * the stopped time included, unless setBase is called first.
 */
package com.belromex.ctimer.ui.stopwatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belromex.ctimer.tools.TimeFmt;

/**
 * A chronometer with milliseconds. It counts from a base on SystemClock.elapsedRealtime() and,
 * while started, shows the elapsed time as "HH:MM:SS,mmm".
 */
public class SuperChrono extends TextView {

	private static final int TICK_MS = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private long base = SystemClock.elapsedRealtime();
	private boolean running = false;
	private long stopped_value = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				setText(TimeFmt.getTimeMs(getValue()));
				handler.postDelayed(this, TICK_MS);
			}
		}
	};

	public SuperChrono(Context context) {
		super(context);
	}

	public SuperChrono(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBase(long base) {
		this.base = base;
	}

	public long getBase() {
		return base;
	}

	public void start() {
		running = true;
		// Dropping a pending tick first keeps repeated start calls to a single tick chain.
		handler.removeCallbacks(tick);
		tick.run();
	}

	/**
	 * Freezes the value and the shown time at this moment.
	 */
	public void stop() {
		if (running) {
			stopped_value = SystemClock.elapsedRealtime() - base;
			running = false;
			handler.removeCallbacks(tick);
			setText(TimeFmt.getTimeMs(stopped_value));
		}
	}

	/**
	 * Elapsed milliseconds since the base; while stopped, the value at the stop.
	 */
	public long getValue() {
		return running ? SystemClock.elapsedRealtime() - base : stopped_value;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// running stays true here, so getValue still reads live time; redrawing resumes only after
		// another start.
		handler.removeCallbacks(tick);
	}
}
