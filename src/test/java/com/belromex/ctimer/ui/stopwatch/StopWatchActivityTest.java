/*
 * Drives the stopwatch screen through clicks and moves the main looper's fake clock to check the
 * shown time, the lap list, the menu's file and share actions, and the hand-off to
 * StopwatchService. Each screen is reached as a user reaches it, from the main screen's button,
 * and results are read back from views, toasts, started intents and the results file. State
 * outliving a screen sits in the static StopwatchService fields, which tearDown zeroes, in
 * preferences the tests switch, and in the results file, which setUp deletes.
 */
package com.belromex.ctimer.ui.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopWatchActivityTest {

	/**
	 * File the menu saves to on the simulated SD card; tests read it back.
	 */
	private final File results = new File(Utils.SD_CARD, "CTimer.txt");

	@Before
	public void setUp() {
		// opening a screen would move the clock by a frame otherwise
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// Saving needs mounted storage; the menu test later removes it to reach the error toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		results.getParentFile().mkdirs();
		results.delete();
	}

	@After
	public void tearDown() {
		// The service keeps its flag and count in static fields that outlive a test, so one test's
		// hand-off must not reach the next.
		StopwatchService.isRunning = false;
		StopwatchService.milliseconds = 0;
	}

	/**
	 * Builds the main screen, clicks its stopwatch button and builds the stopwatch from the intent
	 * that click started, so it gets the same extras; the controller is returned so a test can
	 * pause it.
	 */
	private static ActivityController<StopWatchActivity> open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_secundomer).performClick();
		return Robolectric.buildActivity(StopWatchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static void click(StopWatchActivity sw, int id) {
		sw.findViewById(id).performClick();
	}

	/**
	 * Runs every task due on the main looper within that span; with no frame delay the display
	 * lands on whole seconds, e.g. 5 gives "00:00:05,000".
	 */
	private static void waitFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String shown(StopWatchActivity sw) {
		return ((TextView) sw.findViewById(R.id.chronometer)).getText().toString();
	}

	/**
	 * Row 0 is the top, newest lap; gives number and time joined by a space, e.g. "2
	 * 00:00:03,000".
	 */
	private static String lap(StopWatchActivity sw, int row) {
		LinearLayout list = (LinearLayout) sw.findViewById(R.id.scroll_layout);
		LinearLayout item = (LinearLayout) list.getChildAt(row);
		return ((TextView) item.findViewById(R.id.stopwatch_name)).getText() + " "
				+ ((TextView) item.findViewById(R.id.stopwatch_pos)).getText();
	}

	/**
	 * Idling after the click runs the work it posted before the test checks.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the menu item at that index (0 opens the file, 1 saves, 2 and 3 share); the view
	 * comes from the adapter because performItemClick passes it to the listener.
	 */
	private static void menu(StopWatchActivity sw, int item) {
		click(sw, R.id.button_menu);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pausedTimeIsNotCountedAndResetStartsFromZero() {
		StopWatchActivity sw = open().get();
		click(sw, R.id.button_start);
		waitFor(5);
		assertEquals("00:00:05,000", shown(sw));
		click(sw, R.id.button_start);
		// Paused, the start button shows its start label and the lap button resets; the 10 paused
		// seconds are not added, so 5 s plus 2 s shows 7.
		assertEquals(sw.getString(R.string.app_start), ((TextView) sw.findViewById(R.id.button_start)).getText().toString());
		assertEquals(sw.getString(R.string.app_reset), ((TextView) sw.findViewById(R.id.button_krug)).getText().toString());
		waitFor(10);
		assertEquals("00:00:05,000", shown(sw));
		click(sw, R.id.button_start);
		waitFor(2);
		assertEquals("00:00:07,000", shown(sw));

		click(sw, R.id.button_start);
		// The 3 s before the next start are not counted, so one second later it reads one second.
		click(sw, R.id.button_krug);
		assertEquals("00:00:00,000", shown(sw));
		waitFor(3);
		click(sw, R.id.button_start);
		waitFor(1);
		assertEquals("00:00:01,000", shown(sw));
	}

	@Test
	public void keepStartsANewScreenFromTheLastPause() {
		// With pref_keep on, a new screen starts from the last pause: 3 s kept plus 1 s gives 4.
		Utils.writeBool(RuntimeEnvironment.getApplication(), "pref_keep", true);
		StopWatchActivity first = open().get();
		click(first, R.id.button_start);
		waitFor(3);
		click(first, R.id.button_start);
		StopWatchActivity second = open().get();
		click(second, R.id.button_start);
		waitFor(1);
		assertEquals("00:00:04,000", shown(second));

		// a reset clears the kept value
		click(second, R.id.button_start);
		click(second, R.id.button_krug);
		StopWatchActivity third = open().get();
		click(third, R.id.button_start);
		waitFor(1);
		assertEquals("00:00:01,000", shown(third));

		Utils.writeBool(RuntimeEnvironment.getApplication(), "pref_keep", false);
		// Keep is already off at this pause, so the fourth screen shows only its own 2 s.
		click(third, R.id.button_start);
		StopWatchActivity fourth = open().get();
		click(fourth, R.id.button_start);
		waitFor(2);
		assertEquals("00:00:02,000", shown(fourth));
	}

	@Test
	public void lapsAreListedNewestFirstAsSplitsOrTotals() {
		StopWatchActivity sw = open().get();
		click(sw, R.id.button_start);
		waitFor(2);
		click(sw, R.id.button_krug);
		waitFor(3);
		click(sw, R.id.button_krug);
		// By default a lap shows the time since the one before, newest on top: laps at 2 s and 5 s
		// read 2 and 3.
		assertEquals("2 00:00:03,000", lap(sw, 0));
		assertEquals("1 00:00:02,000", lap(sw, 1));

		// With pref_skip off a lap shows the total, so the second reads 5.
		Utils.writeBool(sw, "pref_skip", false);
		sw = open().get();
		click(sw, R.id.button_start);
		waitFor(2);
		click(sw, R.id.button_krug);
		waitFor(3);
		click(sw, R.id.button_krug);
		assertEquals("2 00:00:05,000", lap(sw, 0));
	}

	@Test
	public void theThousandthLapAsksToClearFirst() {
		StopWatchActivity sw = open().get();
		click(sw, R.id.button_start);
		// A thousand laps go in without a dialog; the 1001st asks, and Yes clears the list and
		// adds that lap as number 1.
		for (int i = 0; i < 1000; i++) {
			click(sw, R.id.button_krug);
		}
		assertNull(ShadowDialog.getLatestDialog());
		click(sw, R.id.button_krug);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, ((LinearLayout) sw.findViewById(R.id.scroll_layout)).getChildCount());
		assertTrue(lap(sw, 0).startsWith("1 "));

		// No keeps the list, and the laps after it are added too
		for (int i = 1; i < 1001; i++) {
			click(sw, R.id.button_krug);
		}
		// The loop's last click is lap 1001 and asks again; after No numbering goes on, so the
		// next lap is 1002.
		press(DialogInterface.BUTTON_NEGATIVE);
		click(sw, R.id.button_krug);
		assertTrue(lap(sw, 0).startsWith("1002 "));
	}

	@Test
	public void menuSavesRewritesAppendsSharesAndOpensTheResults() throws Exception {
		StopWatchActivity sw = open().get();
		click(sw, R.id.button_start);
		waitFor(2);
		click(sw, R.id.button_krug);
		// With no file yet, item 1 saves at once: a "CTimer(...)" header, then one line per lap
		// with # before its number.
		menu(sw, 1);
		assertEquals(sw.getString(R.string.app_sec_results_saved), ShadowToast.getTextOfLatestToast());
		String saved = new String(Files.readAllBytes(results.toPath()));
		assertTrue(saved, saved.startsWith("CTimer(") && saved.endsWith(")\n#1 00:00:02,000\n"));

		// With the file there, item 1 asks; Yes appends, so the lap line appears twice.
		menu(sw, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, new String(Files.readAllBytes(results.toPath())).split("#1 ").length - 1);
		// Item 3 also asks; No leaves the file one save long and then shares the lap text through
		// a chooser.
		menu(sw, 3);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(saved.length(), results.length());
		Intent chooser = shadowOf(sw).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("#1 00:00:02,000", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		menu(sw, 2);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(sw).getNextStartedActivity().getAction());
		menu(sw, 0);
		Intent view = shadowOf(sw).getNextStartedActivity();
		assertEquals(Uri.fromFile(results), view.getData());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(sw, 1);
		assertEquals(sw.getString(R.string.app_sd_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileRunningHandsTheTimeToTheServiceAndBackContinuesFromIt() throws Exception {
		ActivityController<StopWatchActivity> screen = open();
		StopWatchActivity sw = screen.get();
		click(sw, R.id.button_start);
		waitFor(90);
		// Back and pause while running start the service twice, first with the 90 s elapsed in
		// stopwatch_time; both reach one service as start ids 1 and 2.
		sw.onBackPressed();
		screen.pause();
		Intent handOff = shadowOf(sw).getNextStartedService();
		assertEquals(90000, handOff.getLongExtra("stopwatch_time", 0));
		Intent again = shadowOf(sw).getNextStartedService();
		ServiceController<StopwatchService> service = Robolectric.buildService(StopwatchService.class, handOff).create().startCommand(0, 1);
		service.withIntent(again).startCommand(0, 2);
		// the service counts on the wall clock, on its own thread, a second per update
		for (int i = 0; i < 100 && StopwatchService.milliseconds < 92000; i++) {
			Thread.sleep(100);
		}
		// The count goes on from the handed-off 90 s, and the notification title shows it, e.g.
		// 00:01:32.
		assertTrue(StopwatchService.milliseconds >= 92000 && StopwatchService.milliseconds < 100000);
		assertEquals("00:01:3", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title").substring(0, 7));

		StopWatchActivity back = open().get();
		waitFor(1);
		// A new screen stops the service and goes on from its count.
		assertEquals(StopwatchService.class.getName(), shadowOf(back).getNextStoppedService().getComponent().getClassName());
		assertTrue(shown(back).startsWith("00:01:3"));
		service.destroy();
		assertFalse(StopwatchService.isRunning);
		// the next trip adds its hand-off to this count
		assertEquals(0, StopwatchService.milliseconds);

		// with the notification setting off, nothing is handed off
		Utils.writeBool(back, "pref_notification", false);
		screen = open();
		click(screen.get(), R.id.button_start);
		screen.pause();
		assertNull(shadowOf(screen.get()).getNextStartedService());
	}
}
