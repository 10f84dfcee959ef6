/*
 * Robolectric tests of the main screen: its buttons and menu, the theme background on each screen,
 * the warning when the own sound has no file, and the back-press dialogs whose counters live in
 * the "app_query_dialogs" preferences. Preferences are written before a fresh start so the new
 * activity reads them. The main looper is idled after dialog clicks so posted work has run before
 * asserting.
 */
package com.belromex.ctimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import com.belromex.ctimer.ui.PrefsActivity;
import com.belromex.ctimer.ui.stopwatch.StopWatchActivity;
import com.belromex.ctimer.ui.timer.TimerActivity;
import com.belromex.ctimer.ui.timer.TimerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		// Timers sit in TimerService's static map, which outlives a test; clearing it keeps one
		// test's timer out of the next.
		TimerService.getTimers().clear();
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int drawableId(Drawable drawable) {
		// Robolectric records the resource id a drawable was made from, so backgrounds compare by
		// id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void startShowsTheButtonsOnTheChosenTheme() {
		MainActivity main = start();
		assertEquals("Stopwatch", ((Button) main.findViewById(R.id.button_secundomer)).getText().toString());
		assertEquals("Timer", ((Button) main.findViewById(R.id.button_timer)).getText().toString());
		assertEquals("Settings", ((Button) main.findViewById(R.id.button_settings)).getText().toString());
		assertTrue(main.findViewById(R.id.button_form_bg).isShown());
		// nothing stored: Ocean, the first name of the settings' list
		assertEquals(R.drawable.ocean, drawableId(main.findViewById(R.id.relativelayout).getBackground()));

		// the position Settings stores picks the name in R.array.theme_user, on every screen
		Utils.writeLong(main, "pref_theme", 14);
		// Only a fresh start picks up the stored theme; the stopwatch puts it on its window's
		// decor view rather than on a layout.
		assertEquals(R.drawable.blood, drawableId(start().findViewById(R.id.relativelayout).getBackground()));
		StopWatchActivity stopwatch = Robolectric.buildActivity(StopWatchActivity.class).setup().get();
		assertEquals(R.drawable.blood, drawableId(stopwatch.getWindow().getDecorView().getBackground()));
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		MainActivity main = start();
		main.findViewById(R.id.button_secundomer).performClick();
		// Each click queues one started intent, and getNextStartedActivity takes the oldest, so
		// each check reads the intent of the click just before.
		assertEquals(StopWatchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.button_timer).performClick();
		assertEquals(TimerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.button_settings).performClick();
		assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.button_form_bg).performClick();
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(1);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());

		About screen = Robolectric.buildActivity(About.class, about).setup().get();
		assertEquals("CTimer ver. 3.0", screen.getTitle().toString());
		// An end of 10000 lies past the text's end, so every link in it is collected.
		URLSpan[] links = ((Spanned) ((TextView) screen.findViewById(R.id.textV)).getText()).getSpans(0, 10000, URLSpan.class);
		assertEquals(3, links.length);
		assertEquals(screen.getString(R.string.app_blog), links[0].getURL());
	}

	@Test
	public void ownSoundWithoutItsFileWarnsAtStart() throws Exception {
		Utils.writeBool(RuntimeEnvironment.getApplication(), "pref_own_s", true);
		start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.timer_no_song_select), ShadowToast.getTextOfLatestToast());

		// Cleared so that a null latest toast means the next start showed none.
		ShadowToast.reset();
		// A real file on disk, so the stored path names something that exists.
		File song = File.createTempFile("song", ".mp3");
		Utils.writeString(RuntimeEnvironment.getApplication(), "sound_path", song.getAbsolutePath());
		start();
		assertNull(ShadowToast.getLatestToast());

		Utils.writeString(RuntimeEnvironment.getApplication(), "sound_path", "");
		Utils.writeBool(RuntimeEnvironment.getApplication(), "pref_own_s", false);
		start();
		assertNull(ShadowToast.getLatestToast());
	}

	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CharSequence backTitle(MainActivity main) {
		main.onBackPressed();
		// Each back press shows a new dialog; its title tells which prompt the press counter
		// chose.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}

	@Test
	public void backAsksToRateOnTheEighthAndToBuyOnTheTwelfth() {
		MainActivity main = start();
		String close = main.getString(R.string.app_str12);
		// Presses one to seven give the plain close prompt, and so do nine to eleven, so the rate
		// and buy counters run side by side.
		for (int i = 1; i < 8; i++) {
			assertEquals(close, backTitle(main).toString());
		}
		assertEquals(main.getString(R.string.app_rate), backTitle(main).toString());
		for (int i = 9; i < 12; i++) {
			assertEquals(close, backTitle(main).toString());
		}
		assertEquals(main.getString(R.string.app_buy_key), backTitle(main).toString());
		// both counters start again
		assertEquals(close, backTitle(main).toString());
	}

	@Test
	public void rateWithoutAnAppStoreStillExits() {
		MainActivity main = start();
		// With the rate counter at 7, the next press is the eighth and brings the rate prompt.
		main.getSharedPreferences("app_query_dialogs", 0).edit().putInt("num_launch_rate", 7).commit();
		backTitle(main);
		// checkActivities(true) makes starting an unresolvable intent throw, so the store link
		// cannot open; pressing yes must still end the process.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void withTheProPackageTheBuyPromptIsSkipped() {
		PackageInfo pro = new PackageInfo();
		pro.packageName = Utils.MyPackage;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
		MainActivity main = start();
		// At 11 the next press would be the twelfth; with the package present, the close prompt
		// shows instead.
		main.getSharedPreferences("app_query_dialogs", 0).edit().putInt("num_launch_buy", 11).commit();
		assertEquals(main.getString(R.string.app_str12), backTitle(main).toString());
	}

	@Test
	public void exitDialogHidesOrExitsStoppingTheTimerService() {
		MainActivity main = start();
		backTitle(main);
		press(DialogInterface.BUTTON_NEGATIVE);
		// Negative leaves the screen open; neutral finishes it without killing the process.
		assertFalse(main.isFinishing());

		backTitle(main);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		main = start();
		// A START with only min_value 5L makes a five-minute timer under id 7, giving the exit
		// path a live notification to clear.
		Robolectric.buildService(TimerService.class, new Intent().putExtra("action_value", "START")
				.putExtra("id_value", 7).putExtra("min_value", 5L)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(main.getSystemService(NotificationManager.class)).size());
		backTitle(main);
		press(DialogInterface.BUTTON_POSITIVE);
		// Positive stops TimerService, and its timer notifications go with it before the process
		// is killed.
		assertEquals(TimerService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(main.getSystemService(NotificationManager.class)).size());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
