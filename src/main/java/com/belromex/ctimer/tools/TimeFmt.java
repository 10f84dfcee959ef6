/*
 * Turns a millisecond span into clock text; getTimeMs reuses getTimeSec and appends the
 * millisecond remainder.
 */
package com.belromex.ctimer.tools;

import java.util.Locale;

/**
 * Formats a span of milliseconds for the stopwatch and the timer.
 */
public class TimeFmt {

	/**
	 * "HH:MM:SS,mmm": 3723004 ms gives "01:02:03,004".
	 */
	public static String getTimeMs(long ms) {
		return String.format(Locale.US, "%s,%03d", getTimeSec(ms), ms % 1000);
	}

	/**
	 * "HH:MM:SS", the milliseconds dropped: 3723999 ms gives "01:02:03".
	 */
	public static String getTimeSec(long ms) {
		long sec = ms / 1000;
		// Hours never wrap at 24: 90000000 ms gives "25:00:00".
		return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}
}
