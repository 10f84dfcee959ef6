package com.belromex.ctimer.Widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.belromex.ctimer.R;

/**
 * Stopwatch widget redrawn by a repeating 1 s alarm. counter, last_count and is_started are
 * static, so they last only as long as the process and are shared by every instance of the widget.
 */
public class WidgetStopWatch extends AppWidgetProvider {
	// Stopwatch item
	private static long counter = 0;
	// elapsedRealtime of the last second counted
	private static long last_count = 0;
	private static boolean is_started = false;

	public static String ACTION_RESET = "ActionReset";
	public static String ACTION_START = "ActionStart";
	public static String ACTION_STOP = "ActionStop";

	private final String UPDATE_ALL_WIDGETS = "update_widget";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		Intent intent = new Intent(context, WidgetStopWatch.class);
		intent.setAction(UPDATE_ALL_WIDGETS);

		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
				0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// RTC alarms do not wake the device, so ticks stop while it sleeps; the count still
		// follows the clock at the next one. The system may also space them wider than 1 s.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				1000, pIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Intent intent = new Intent(context, WidgetStopWatch.class);
		intent.setAction(UPDATE_ALL_WIDGETS);

		// Same component, action and request code as in onEnabled, so this PendingIntent matches
		// and cancel removes that alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);
	}

	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		if (intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
			ComponentName thisAppWidget = new ComponentName(
					context.getPackageName(), getClass().getName());

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for (int appWidgetID : ids) {
				updateWidget(context, appWidgetManager, appWidgetID);
			}
			// One count a tick, however many widgets show it, of every whole second since the last.
			if (is_started) {
				long seconds = (SystemClock.elapsedRealtime() - last_count) / 1000;
				counter += seconds;
				last_count += seconds * 1000;
			}

		} else if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
			// START toggles, so the start button also pauses. RESET clears counter, while STOP
			// keeps it.
			if (is_started)
				is_started = false;
			else {
				is_started = true;
				last_count = SystemClock.elapsedRealtime();
			}
		} else if (intent.getAction().equalsIgnoreCase(ACTION_RESET)) {
			counter = 0;
			is_started = false;
		} else if (intent.getAction().equalsIgnoreCase(ACTION_STOP)) {
			is_started = false;
		}
	}

	private static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int widgetID) {

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_stopwatch);

		Intent active_r = new Intent(context, WidgetStopWatch.class);
		active_r.setAction(ACTION_RESET);

		Intent active_start = new Intent(context, WidgetStopWatch.class);
		active_start.setAction(ACTION_START);

		Intent active_stop = new Intent(context, WidgetStopWatch.class);
		active_stop.setAction(ACTION_STOP);

		// All three share request code 0 yet stay distinct PendingIntents because their actions
		// differ.
		PendingIntent actionPendingIntent_start = PendingIntent
				.getBroadcast(context, 0, active_start, 0);
		PendingIntent actionPendingIntent_r = PendingIntent.getBroadcast(
				context, 0, active_r, 0);
		PendingIntent actionPendingIntent_stop = PendingIntent.getBroadcast(
				context, 0, active_stop, 0);

		remoteViews.setOnClickPendingIntent(R.id.button_widget_start,
				actionPendingIntent_start);
		remoteViews.setOnClickPendingIntent(R.id.button_widget_reset,
				actionPendingIntent_r);
		remoteViews.setOnClickPendingIntent(R.id.button_widget_stop,
				actionPendingIntent_stop);

		// The text is set before the tick's increment, so the first tick after starting from zero
		// shows 00:00:00 and the display trails counter by one.
		if (is_started) {
			remoteViews.setTextViewText(R.id.text_stopwatch, getFormatTime());
		} else {
			if (counter == 0) {
				remoteViews.setTextViewText(R.id.text_stopwatch, "00:00:00");
			}
		}

		appWidgetManager.updateAppWidget(widgetID, remoteViews);
	}

	private static String getFormatTime() {
		String Hour_view;
		String Min_view;
		String Sec_view;

		// Example: counter 3725 gives hour 1, min 2 and sec 5, shown as "01:02:05".
		long hour = counter / 60 / 60;
		// minutes within the current hour
		long min = counter / 60 - hour * 60;
		long sec = counter - (hour * 60 * 60 + min * 60);

		Hour_view = valueToString(hour);
		Min_view = valueToString(min);
		Sec_view = valueToString(sec);

		return Hour_view + ":" + Min_view + ":" + Sec_view;
	}

	private static String valueToString(long source) {
		String value;

		// Pads single digits to two. Values of 100 or more print all their digits.
		if (source < 10)
			value = "0" + Long.toString(source);
		else
			value = Long.toString(source);

		return value;
	}
}
