/*
 * Drives the stopwatch widget only through broadcasts to its provider, with Robolectric's clock
 * and alarm manager in place of real time. setUp resets the count before adding a widget and
 * enabling the provider, which schedules the repeating update alarm. tick then moves the clock a
 * second and fires that alarm by hand, so every tick is one update, and the tests read each
 * widget's text.
 */
package com.belromex.ctimer.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belromex.ctimer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetStopWatchTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private int id;

	@Before
	public void setUp() {
		// Reset goes first, so each test starts from a zero, stopped count.
		send(WidgetStopWatch.ACTION_RESET);
		id = widgets.createWidget(WidgetStopWatch.class, R.layout.widget_stopwatch);
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
	}

	private void send(String action) {
		context.sendBroadcast(new Intent(action).setClass(context, WidgetStopWatch.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// each tick a second after the one before
	private void tick(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The shadow only records alarms, so the scheduled PendingIntent is sent by hand; the
			// idle after it delivers the broadcast.
			alarms.peekNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String shown(int widget) {
		return ((TextView) widgets.getViewFor(widget).findViewById(R.id.text_stopwatch)).getText().toString();
	}

	@Test
	public void enableSchedulesTheOneSecondTickAndDisableCancelsIt() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(1000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isBroadcast());
		assertEquals("update_widget", shadowOf(alarm.operation).getSavedIntent().getAction());
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void startCountsEachTickOnEveryWidgetAsHoursMinutesSeconds() throws Exception {
		int second = widgets.createWidget(WidgetStopWatch.class, R.layout.widget_stopwatch);
		send(WidgetStopWatch.ACTION_START);
		// 5026 ticks a second apart show 5025 s, that is 1 h 23 min 45 s; three ticks showing 2 s
		// below bear out the same one-second offset.
		tick(5026);
		assertEquals("01:23:45", shown(id));
		assertEquals("01:23:45", shown(second));
	}

	@Test
	public void aLateTickCountsAllTheTimeSinceTheOneBefore() throws Exception {
		send(WidgetStopWatch.ACTION_START);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		tick(2);
		// The minute with no tick is counted in full, not as one second, so two late ticks show 61
		// s.
		assertEquals("00:01:01", shown(id));
	}

	@Test
	public void startAgainPausesAndStopKeepsTheShownTime() throws Exception {
		send(WidgetStopWatch.ACTION_START);
		tick(3);
		send(WidgetStopWatch.ACTION_START);
		tick(2);
		assertEquals("00:00:02", shown(id));
		send(WidgetStopWatch.ACTION_START);
		tick(2);
		send(WidgetStopWatch.ACTION_STOP);
		// Ticks after STOP change nothing, and the next START goes on from the shown 4 s.
		tick(2);
		assertEquals("00:00:04", shown(id));
		send(WidgetStopWatch.ACTION_START);
		tick(1);
		assertEquals("00:00:05", shown(id));
	}

	@Test
	public void resetZeroesTheCountAndStops() throws Exception {
		send(WidgetStopWatch.ACTION_START);
		tick(3);
		assertEquals("00:00:02", shown(id));
		send(WidgetStopWatch.ACTION_RESET);
		// After reset, ticks add nothing, so the count is also stopped.
		tick(2);
		assertEquals("00:00:00", shown(id));
	}
}
