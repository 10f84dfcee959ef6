/*
 * Robolectric tests of the settings screen, always reached through the main screen's Settings
 * button so the real start intent is used. They cover checkboxes stored in the default preferences
 * at once, the own-sound flow through an audio picker, the theme stored as a long with a restart
 * prompt on back, the alarm-volume dialog, the options menu, and Utils.getPath against a local
 * content provider. The main looper is idled after each step so work posted by dialogs and
 * listeners has run before anything is checked.
 */
package com.belromex.ctimer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belromex.ctimer.About;
import com.belromex.ctimer.MainActivity;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {
	/**
	 * Registered only by the getPath test through setupContentProvider; the last path segment of a
	 * URI under it names a file.
	 */
	private static final String AUTHORITY = "com.belromex.ctimer.test.audio";
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Answers a query the way getPath expects of the media store: one "_data" column holding the
	 * path of the file the URI names under the app's files folder, or no row when that file is
	 * missing. The write methods do nothing.
	 */
	public static class AudioProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			File file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
			if (file.exists()) cursor.addRow(new Object[] { file.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PrefsActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_settings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		// Idling runs anything posted while the screen builds before the test reads the views.
		idle();
		return prefs;
	}

	private static AlertDialog pressBackForDialog(PrefsActivity prefs) {
		prefs.onBackPressed();
		idle();
		// Null when back shows no dialog at all, which is how an unchanged theme is told apart.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void checkboxesShowTheDefaultsTheScreensReadAndStoreAtOnce() {
		// Parallel arrays: the i-th id, key and default belong together; only pref_keep defaults
		// to off.
		int[] ids = { R.id.pref_notification, R.id.pref_sound, R.id.pref_vibr, R.id.pref_skip_lap, R.id.pref_keep_stopwatch };
		String[] keys = { "pref_notification", "pref_sound", "pref_vibration", "pref_skip", "pref_keep" };
		boolean[] defaults = { true, true, true, true, false };
		PrefsActivity prefs = openSettings();
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = prefs.findViewById(ids[i]);
			assertEquals(keys[i], defaults[i], box.isChecked());
			box.performClick();
			// One click flips the stored value at once, before the screen is left.
			assertEquals(keys[i], !defaults[i], preferences.getBoolean(keys[i], defaults[i]));
		}
		// A new screen must show the flipped values, so the boxes are read back from storage.
		PrefsActivity reopened = openSettings();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(keys[i], !defaults[i], ((CheckBox) reopened.findViewById(ids[i])).isChecked());
		}
	}

	@Test
	public void ownSoundOpensAudioPickerStoresPickedPathAndOffClearsIt() throws Exception {
		// Storage must be mounted or the picker never opens, as the next test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File song = new File(context.getFilesDir(), "alarm.mp3");
		assertTrue(song.createNewFile());
		PrefsActivity prefs = openSettings();
		CheckBox ownSound = prefs.findViewById(R.id.pref_own_s);
		ownSound.performClick();
		assertTrue(preferences.getBoolean("pref_own_s", false));
		ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
		// The started intent wraps the real request under EXTRA_INTENT, as a chooser does.
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());
		// A file: URI result is stored as a plain path under sound_path.
		shadowOf(prefs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertEquals(song.getPath(), preferences.getString("sound_path", ""));
		assertEquals(context.getString(R.string.app_saved), ShadowToast.getTextOfLatestToast());
		// With a path now stored, a new main screen raises no missing-sound warning.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(ShadowToast.showedToast(context.getString(R.string.timer_no_song_select)));
		// Unchecking turns the option off and sets sound_path to "" rather than removing it.
		ownSound.performClick();
		assertFalse(preferences.getBoolean("pref_own_s", true));
		assertEquals("", preferences.getString("sound_path", null));
	}

	@Test
	public void ownSoundWithoutStorageOrPickerShowsErrorAndCancelledPickStoresNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		PrefsActivity prefs = openSettings();
		CheckBox ownSound = prefs.findViewById(R.id.pref_own_s);
		// Unmounted storage gives an error toast and no picker.
		ownSound.performClick();
		assertEquals(context.getString(R.string.app_error_cd), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(prefs).getNextStartedActivity());
		// Each odd click turns the option on and tries to open the picker; each even one turns it
		// off, so the clicks alternate.
		ownSound.performClick();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No activity can resolve the picker now, so the attempt ends in app_error instead of a
		// crash.
		shadowOf(context).checkActivities(true);
		ownSound.performClick();
		assertEquals(context.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
		ownSound.performClick();
		shadowOf(context).checkActivities(false);
		ownSound.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
		// A cancelled pick leaves sound_path as the earlier unchecking set it.
		shadowOf(prefs).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", preferences.getString("sound_path", null));
	}

	@Test
	public void themeIsStoredAsLongAndBackAsksRestartOnlyAfterChangeLaterCloses() {
		// Stored as a long before the screen opens; the spinner starts at that position.
		preferences.edit().putLong("pref_theme", 3).commit();
		PrefsActivity prefs = openSettings();
		Spinner spinner = prefs.findViewById(R.id.spinner_theme);
		assertEquals(context.getResources().getStringArray(R.array.theme_user).length, spinner.getCount());
		assertEquals(3, spinner.getSelectedItemPosition());
		// Back with the theme unchanged closes at once, with no dialog.
		assertNull(pressBackForDialog(prefs));
		assertTrue(prefs.isFinishing());
		prefs = openSettings();
		((Spinner) prefs.findViewById(R.id.spinner_theme)).setSelection(2);
		idle();
		// The new position is stored as soon as the selection settles, before back.
		assertEquals(2L, preferences.getLong("pref_theme", 0));
		AlertDialog dialog = pressBackForDialog(prefs);
		assertFalse(prefs.isFinishing());
		// Negative closes the screen but keeps the process alive.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(prefs.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void restartYesSchedulesMainActivityOnTheNewThemeAndEndsTheProcess() {
		PrefsActivity prefs = openSettings();
		((Spinner) prefs.findViewById(R.id.spinner_theme)).setSelection(1);
		idle();
		// Yes finishes the screen, kills the process and leaves an alarm whose activity
		// PendingIntent reopens MainActivity.
		pressBackForDialog(prefs).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(shadowOf(alarm.operation).isActivity());
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		// Position 1 shows the black background once MainActivity is built from that saved intent.
		assertEquals(R.drawable.black, shadowOf(main.findViewById(R.id.relativelayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void volumeDialogSpansTheAlarmStreamAndOnlyOkStores() {
		PrefsActivity prefs = openSettings();
		// With a maximum of 10, the bar spans 0 to 10, and with nothing stored the label starts at
		// 5.
		shadowOf((AudioManager) prefs.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(10);
		prefs.findViewById(R.id.button_volume).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar seekBar = dialog.findViewById(R.id.dialog_seekbar);
		TextView label = dialog.findViewById(R.id.seekbar_progress);
		assertEquals(10, seekBar.getMax());
		assertEquals("5", label.getText().toString());
		// The label follows the bar while it moves, before any button is pressed.
		seekBar.setProgress(8);
		assertEquals("8", label.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel stores nothing, so the key stays absent.
		assertFalse(preferences.contains("pref_sound_volume"));
		prefs.findViewById(R.id.button_volume).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.dialog_seekbar)).setProgress(8);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK stores the bar's value as a long, and the next dialog opens at it.
		assertEquals(8L, preferences.getLong("pref_sound_volume", -1));
		prefs.findViewById(R.id.button_volume).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("8", ((TextView) dialog.findViewById(R.id.seekbar_progress)).getText().toString());
	}

	@Test
	public void menuRateOpensTheMarketAndAboutOpensAbout() {
		PrefsActivity prefs = openSettings();
		Menu menu = shadowOf(prefs).getOptionsMenu();
		menu.performIdentifierAction(R.id.action_rate, 0);
		// Rate sends a VIEW intent with a market details link for this package.
		Intent rate = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.belromex.ctimer", rate.getDataString());
		menu.performIdentifierAction(R.id.action_about, 0);
		assertEquals(About.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
		// no app store to open the link: an error, not a crash
		shadowOf(context).checkActivities(true);
		menu.performIdentifierAction(R.id.action_rate, 0);
		assertEquals(context.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getPathReadsTheMediaStoreDataColumnOrGivesNull() throws Exception {
		Robolectric.setupContentProvider(AudioProvider.class, AUTHORITY);
		File song = new File(context.getFilesDir(), "ring.ogg");
		assertTrue(song.createNewFile());
		// An existing file yields its "_data" path; a missing one gives an empty cursor and so
		// null.
		assertEquals(song.getPath(), Utils.getPath(context, Uri.parse("content://" + AUTHORITY + "/ring.ogg")));
		assertNull(Utils.getPath(context, Uri.parse("content://" + AUTHORITY + "/missing.ogg")));
	}
}
