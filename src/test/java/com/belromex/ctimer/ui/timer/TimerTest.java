/*
 * Tests the countdown timer from setup to alarm: TimerActivity's fields and presets,
 * TimerService's timers and notifications, the TimerProgress screen and the DialogActivity alarm
 * with its sound and vibration. A timer starts as a user starts it, by filling the setup fields
 * and picking the options menu item, which sends a START request; each request then goes to one
 * service instance built on first use, so several timers share it. Time moves by idling the main
 * looper, with short real sleeps where the progress display must catch up. setUp and tearDown
 * empty the static timer map and reset the ad flag.
 */
package com.belromex.ctimer.ui.timer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belromex.ctimer.MainActivity;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// The timer package is instrumented so that its System.currentTimeMillis() follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belromex.ctimer.ui.timer")
public class TimerTest {

	private Application app;
	/**
	 * Built by the first deliver; later requests reach this same instance.
	 */
	private TimerService service;
	/**
	 * Latest MediaPlayer the app created, caught by the listener set in setUp.
	 */
	private MediaPlayer player;
	/**
	 * Screens opened through open(), taken through pause, stop and destroy in tearDown.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TimerService.getTimers().clear();
		TimerService.is_ads_showed = false;
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// ShadowMediaPlayer plays only sources it has info for: here 1000 ms long, prepared with
		// no delay.
		playable(tweet());
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			c.pause().stop().destroy();
		}
		TimerService.getTimers().clear();
		TimerService.is_ads_showed = false;
	}

	private DataSource tweet() {
		// Bundled alarm sound; the player should hold it when no own sound plays.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.tweet);
	}

	private static void playable(DataSource source) {
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Up to 500 rounds of 10 ms real sleep, about 5 s, each followed by running what the looper
	 * has due; fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Services and activities sit in separate queues; each call takes the next intent and checks
	 * its class, so intents must be consumed in the order started.
	 */
	private Intent next(Class<?> cls) {
		Intent i = cls == TimerService.class ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
		assertNotNull(cls.getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void assertFor(Intent i, int id, String desc) {
		assertEquals(id, id(i));
		assertEquals(desc, i.getStringExtra("timer_description"));
	}

	private <T extends Activity> T open(Class<T> cls, Intent i) {
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		screens.add(c);
		return c.get();
	}

	private TimerActivity openSetup() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.button_timer);
		return open(TimerActivity.class, next(TimerActivity.class));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fills hours, minutes, seconds, then description, as many as given; "" clears a field.
	 */
	private static void type(Activity a, String... values) {
		int[] ids = {R.id.hour_count, R.id.min_count, R.id.sec_count, R.id.edit_desc};
		for (int i = 0; i < values.length; i++) {
			((TextView) a.findViewById(ids[i])).setText(values[i]);
		}
	}

	private static void assertFields(Activity a, String hms) {
		assertEquals(hms, text(a, R.id.hour_count) + ":" + text(a, R.id.min_count) + ":" + text(a, R.id.sec_count));
	}

	/**
	 * Item 0 loads the preset, 1 saves it, 2 resets.
	 */
	private static void preset(TimerActivity a, int item) {
		shadowOf(a).clickMenuItem(R.id.action_start);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
	}

	/**
	 * The options item starts the timer: it closes setup and sends a START request, returned
	 * undelivered.
	 */
	private Intent startFromSetup(String h, String m, String s, String desc) {
		TimerActivity setup = openSetup();
		type(setup, h, m, s, desc);
		shadowOf(setup).clickMenuItem(R.id.action_options);
		assertTrue(setup.isFinishing());
		Intent request = next(TimerService.class);
		assertEquals("START", request.getStringExtra("action_value"));
		return request;
	}

	/**
	 * The first request creates the service with start id 1; later ones reach that instance with
	 * start id 2.
	 */
	private void deliver(Intent request) {
		if (service == null) {
			service = Robolectric.buildService(TimerService.class, request).create().startCommand(0, 1).get();
		} else {
			service.onStartCommand(request, 0, 2);
		}
	}

	/**
	 * Consumes the progress intent, idles exactly the timer's length and returns the intent
	 * opening the alarm.
	 */
	private Intent alarm(String sec, String desc) {
		deliver(startFromSetup("0", "0", sec, desc));
		next(TimerProgress.class);
		idle(Long.parseLong(sec) * 1000);
		return next(DialogActivity.class);
	}

	/**
	 * Any alarm button must stop the sound, close the alarm and send the action, which is then
	 * delivered.
	 */
	private Intent reply(DialogActivity dialog, int button, String action) {
		click(dialog, button);
		assertFalse(player.isPlaying());
		assertTrue(dialog.isFinishing());
		Intent request = next(TimerService.class);
		assertEquals(action, request.getStringExtra("action_value"));
		deliver(request);
		return request;
	}

	private static int id(Intent i) {
		return i.getIntExtra("id_value", 0);
	}

	/**
	 * Null once the service has dropped the timer.
	 */
	private static TimerService.CTimerTask timer(Intent i) {
		return TimerService.getTimers().get(id(i));
	}

	private Notification notification(Intent i) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id(i));
	}

	private Intent tap(Intent i) {
		return shadowOf(notification(i).contentIntent).getSavedIntent();
	}

	/**
	 * A missing extra becomes "null" instead of throwing.
	 */
	private static String extra(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/**
	 * serviceStopped says whether this was the last timer, after which the service stops itself.
	 */
	private void assertGone(Intent i, boolean serviceStopped) {
		assertNull(timer(i));
		assertNull(notification(i));
		assertEquals(serviceStopped, shadowOf(service).isStoppedBySelf());
	}

	private void assertPlays(DataSource source) {
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(source, shadowOf(player).getDataSource());
	}

	@Test
	public void timerButtonOpensSetupWhoseButtonsWrapAndWhoseLastValuesAreRemembered() {
		TimerActivity setup = openSetup();
		assertFields(setup, "0:0:0");
		// Each field wraps: minus at 0 gives 59, plus at 59 gives 0.
		click(setup, R.id.hour_minus);
		assertFields(setup, "59:0:0");
		click(setup, R.id.hour_plus);
		click(setup, R.id.min_minus);
		assertFields(setup, "0:59:0");
		click(setup, R.id.min_plus);
		click(setup, R.id.sec_plus);
		assertFields(setup, "0:0:1");
		click(setup, R.id.sec_minus);
		click(setup, R.id.sec_minus);
		assertFields(setup, "0:0:59");
		click(setup, R.id.sec_plus);
		click(setup, R.id.hour_plus);
		// The next setup shows the last values as typed: 75 minutes stays 75, the cleared seconds
		// come back as 0.
		type(setup, "", "75", "");
		assertFields(openSetup(), "1:75:0");
	}

	@Test
	public void presetsMenuSavesLoadsAndResets() {
		TimerActivity setup = openSetup();
		type(setup, "1", "2", "3");
		preset(setup, 1);
		type(setup, "4", "5", "6");
		preset(setup, 0);
		assertFields(setup, "1:2:3");
		type(setup, "4", "5", "6");
		// Reset also clears the saved preset, since loading afterwards gives 0:0:0.
		preset(setup, 2);
		assertFields(setup, "0:0:0");
		type(setup, "7", "8", "9");
		preset(setup, 0);
		assertFields(setup, "0:0:0");
		// a cleared field: an error, and the preset kept whole
		type(setup, "7", "", "9");
		preset(setup, 1);
		assertEquals(app.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
		preset(setup, 0);
		assertFields(setup, "0:0:0");
	}

	@Test
	public void menuItemStartsTheServiceWithItsNotificationAndProgressScreen() {
		Intent r = startFromSetup("", "75", "4", "Tea");
		// Values go out as longs, empty hours as 0; the service shows 75 min 4 s as 01:15:04.
		assertEquals(0, r.getLongExtra("hour_value", -1));
		assertEquals(75, r.getLongExtra("min_value", -1));
		assertEquals(4, r.getLongExtra("sec_value", -1));
		deliver(r);
		idle(0);
		// State 1 is running; the ongoing notification and the started screen both open progress
		// for this id and description.
		assertEquals(1, timer(r).state);
		assertEquals("01:15:04", timer(r).getTime());
		Notification n = notification(r);
		assertEquals("Tea", extra(n, Notification.EXTRA_TITLE));
		assertEquals("01:15:04", extra(n, Notification.EXTRA_TEXT));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(TimerProgress.class.getName(), tap(r).getComponent().getClassName());
		assertFor(tap(r), id(r), "Tea");
		assertFor(next(TimerProgress.class), id(r), "Tea");
	}

	@Test
	public void enterInTheDescriptionStartsOnceEvenWhenTheMenuItemFollows() {
		TimerActivity setup = openSetup();
		type(setup, "0", "0", "30", "Tea");
		TextView desc = setup.findViewById(R.id.edit_desc);
		// Key up is ignored; key down starts, and the closed screen's menu item then sends
		// nothing.
		desc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertNull(shadowOf(app).getNextStartedService());
		desc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(setup.isFinishing());
		assertEquals(30, next(TimerService.class).getLongExtra("sec_value", -1));
		shadowOf(setup).clickMenuItem(R.id.action_options);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void progressShowsTheTimePausesKeepingItContinuesAndStopGoesToMain() throws Exception {
		Intent r = startFromSetup("0", "0", "10", "Tea");
		deliver(r);
		TimerProgress p = open(TimerProgress.class, next(TimerProgress.class));
		waitFor(() -> text(p, R.id.TimerView).equals("00:00:10"));
		idle(3000);
		click(p, R.id.button_pause);
		// State 2 is paused; 5 s paused are not counted, so 3 s run leaves 7, and a screen opened
		// from the notification offers Continue.
		assertEquals(2, timer(r).state);
		assertEquals("Continue", text(p, R.id.button_pause));
		idle(5000);
		assertEquals("00:00:07", timer(r).getTime());
		assertEquals("Continue", text(open(TimerProgress.class, tap(r)), R.id.button_pause));
		click(p, R.id.button_pause);
		assertEquals(1, timer(r).state);
		assertEquals("Pause", text(p, R.id.button_pause));
		waitFor(() -> text(p, R.id.TimerView).equals("00:00:07"));
		idle(2000);
		assertEquals("00:00:05", timer(r).getTime());
		// Stopping the only timer also stops the service and returns to the main screen.
		click(p, R.id.stop_button);
		assertGone(r, true);
		assertTrue(p.isFinishing());
		next(MainActivity.class);
	}

	@Test
	public void progressLeftAndShownAgainPollsOnceAndNotAfterItCloses() throws Exception {
		deliver(startFromSetup("0", "0", "10", "Tea"));
		ActivityController<TimerProgress> c = Robolectric.buildActivity(TimerProgress.class, next(TimerProgress.class)).setup();
		waitFor(() -> text(c.get(), R.id.TimerView).equals("00:00:10"));
		// After closing, 3 s of looper time and 1.5 s of real time must leave the display at 10 s.
		c.pause().resume().pause().stop().destroy();
		idle(3000);
		Thread.sleep(1500);
		idle(0);
		assertEquals("00:00:10", text(c.get(), R.id.TimerView));
	}

	@Test
	public void severalTimersRunWithTheirOwnNotificationsAndTheServiceStopsWithTheLast() {
		Intent a = startFromSetup("0", "1", "0", "Tea");
		Intent b = startFromSetup("0", "2", "0", "");
		deliver(a);
		deliver(b);
		idle(0);
		assertEquals(2, TimerService.getTimersCount());
		// An empty description gives the title "Timer".
		assertEquals("Timer", extra(notification(b), Notification.EXTRA_TITLE));
		TimerProgress pa = open(TimerProgress.class, tap(a));
		TimerProgress pb = open(TimerProgress.class, tap(b));
		// Paused, a stays at one minute while b runs 10 s down to 1:50.
		click(pa, R.id.button_pause);
		idle(10000);
		assertEquals("00:01:00", timer(a).getTime());
		assertEquals("00:01:50", timer(b).getTime());
		// Stopping a keeps the service for b; stopping b, the last, stops it.
		click(pa, R.id.stop_button);
		assertGone(a, false);
		assertNotNull(notification(b));
		click(pb, R.id.stop_button);
		assertGone(b, true);
	}

	@Test
	public void timerEndClosesProgressAndOpensTheAlarmVibratingByTheSetting() throws Exception {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		Utils.writeBool(app, "pref_vibration", false);
		alarm("1", "Quiet");
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		Utils.writeBool(app, "pref_vibration", true);
		Intent r = startFromSetup("0", "0", "2", "Eggs");
		deliver(r);
		TimerProgress p = open(TimerProgress.class, next(TimerProgress.class));
		// Still running at 1999 ms, the timer ends (state 3) at 2000 ms, turning its notification
		// to "Time is up", no longer ongoing, and vibrating 3000 ms.
		idle(1999);
		assertEquals(1, timer(r).state);
		idle(1);
		assertEquals(3, timer(r).state);
		assertEquals(3000, shadowOf(vibrator).getMilliseconds());
		assertEquals("Time is up", extra(notification(r), Notification.EXTRA_TEXT));
		assertEquals(0, notification(r).flags & Notification.FLAG_ONGOING_EVENT);
		Intent d = next(DialogActivity.class);
		assertFor(d, id(r), "Eggs");
		// The alarm gets the length in ms_value, and progress closes on its own.
		assertEquals(2000, d.getLongExtra("ms_value", 0));
		waitFor(p::isFinishing);
	}

	@Test
	public void alarmLoopsTheBundledSoundAtTheStoredVolumeAndOkClearsTheTimer() {
		Utils.writeLong(app, "pref_sound_volume", 5);
		DialogActivity dialog = open(DialogActivity.class, alarm("1", "Eggs"));
		assertEquals("Eggs", text(dialog, R.id.msg_text));
		assertPlays(tweet());
		int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// A stored volume of 5 plays at 5 over the alarm stream's maximum.
		assertEquals(5f / max, shadowOf(player).getLeftVolume(), 0.001f);
		assertGone(reply(dialog, R.id.button_ok, "OK"), true);
	}

	@Test
	public void againStartsTheSameTimerForItsLength() {
		Intent d = alarm("3", "Eggs");
		// Again restarts the same id for its full 3 s.
		reply(open(DialogActivity.class, d), R.id.button_again, "AGAIN");
		assertEquals(1, timer(d).state);
		assertEquals("00:00:03", timer(d).getTime());
		assertFor(next(TimerProgress.class), id(d), "Eggs");
		idle(2999);
		assertEquals(1, timer(d).state);
		idle(1);
		assertEquals(3, timer(d).state);
	}

	@Test
	public void ctimerClearsTheTimerAndOpensTheMainScreen() {
		assertGone(reply(open(DialogActivity.class, alarm("1", "Eggs")), R.id.button_ctimer, "CTIMER"), true);
		next(MainActivity.class);
	}

	@Test
	public void ownSoundPlaysWhenItsFileExistsAndIsPlayableElseTheBundledOne() throws Exception {
		Intent d = alarm("1", "Eggs");
		File own = new File(app.getFilesDir(), "own.mp3");
		File broken = new File(app.getFilesDir(), "broken.mp3");
		assertTrue(own.createNewFile() && broken.createNewFile());
		DataSource ownSource = DataSource.toDataSource(app, Uri.fromFile(own));
		playable(ownSource);
		Utils.writeBool(app, "pref_own_s", true);
		// The playable own file plays; an empty file without media info and a missing one fall
		// back to the bundled sound.
		for (File f : new File[] {own, broken, new File(app.getFilesDir(), "none.mp3")}) {
			Utils.writeString(app, "sound_path", f.getPath());
			open(DialogActivity.class, d);
			assertPlays(f == own ? ownSource : tweet());
		}
	}

	@Test
	public void backStopsTheSound() {
		DialogActivity dialog = open(DialogActivity.class, alarm("1", "Eggs"));
		assertTrue(player.isPlaying());
		dialog.onBackPressed();
		assertFalse(player.isPlaying());
		assertTrue(dialog.isFinishing());
	}
}
