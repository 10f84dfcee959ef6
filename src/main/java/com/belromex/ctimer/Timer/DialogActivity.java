/*
 * Alarm screen shown over the keyguard with the display kept on. On resume it plays a looping
 * sound, vibrates, or both, as the preferences say, but only while TimerService.isFinished is set,
 * and it clears that flag first. Each way out stops the player, puts back the music volume and
 * stops TimerService. The No button also sets TimerService.isStartAgain and opens TimerActivity,
 * whose onResume takes that flag and starts the same countdown again.
 */
package com.belromex.ctimer.Timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

import java.io.File;

public class DialogActivity extends Activity implements View.OnClickListener {

	private Button btn_yes, btn_no;
	private MediaPlayer mMediaPlayer;
	private int originalVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Holo dialog theme is used only above GINGERBREAD_MR1. It is set before
		// setContentView so that the layout is inflated with it.
		if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		setContentView(R.layout.activity_dialog);
		btn_yes = (Button) findViewById(R.id.btn_dlg_yes);
		btn_yes.setOnClickListener(this);
		btn_no = (Button) findViewById(R.id.btn_dlg_no);
		btn_no.setOnClickListener(this);
		Utils.setActivityOrientation(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the alarm starts, so a later resume of this screen does not
		// play sound or vibrate again until the flag is set once more.
		if (TimerService.isFinished) {
			TimerService.isFinished = false;
			boolean playSound = Utils.PrefReadDefaultB(this, "pref_playsound", true);
			boolean playVibr = Utils.PrefReadDefaultB(this, "pref_vibr", true);
			if (playSound)
				playSound();
			if (playVibr)
				enablePhoneVibrate(3000);
		}
	}

	public void onClick(View v) {
		if (v == btn_no) {
			stopAll();
			// This flag must be set before TimerActivity starts, because its onResume reads the
			// flag, clears it and then calls startTimerNow.
			TimerService.isStartAgain = true;
			Intent in = new Intent(DialogActivity.this, TimerActivity.class);
			startActivity(in);
			finish();
		}
		if (v == btn_yes) {
			stopAll();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		stopAll();
	}

	private void stopAll() {
		stopPlayer();
		stopService(new Intent(this, TimerService.class));
	}

	@SuppressWarnings("deprecation")
	public void playSound() {
		final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The current level is saved before it is overwritten so that stopPlayer can restore it.
		// "volume_sound" defaults to that same level, so with no saved value the volume stays as
		// it is.
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int setVolume = (int) Utils.PrefReadLong(this, "app", "volume_sound", originalVolume);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
		
		boolean isOwnSoundChecked = Utils.PrefReadDefaultB(DialogActivity.this, "pref_use_own", false);
		// A custom sound is played only if the saved path points to an existing file. A missing
		// file, or any exception while creating or starting the player, falls back to the bundled
		// tweet sound. MediaPlayer.create returns null on failure, so the next call throws and the
		// catch takes over.
		if (isOwnSoundChecked) {
			SharedPreferences settings = getSharedPreferences("Pref_File", Context.MODE_PRIVATE);
			String str_name = settings.getString("str_song_path", "");
			File fl = new File(str_name);
			if (fl.exists()) {
				try {
					Uri uri = Uri.fromFile(fl);
					mMediaPlayer = MediaPlayer.create(this, uri);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
				} catch (Exception e) {
					mMediaPlayer = MediaPlayer.create(this, R.raw.tweet);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.start();
					e.printStackTrace();
				}
				
			} else {
				mMediaPlayer = MediaPlayer.create(this, R.raw.tweet);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			}
			
		} else {
			mMediaPlayer = MediaPlayer.create(this, R.raw.tweet);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
		});
	}

	private void stopPlayer() {
		// The player is stopped only while it plays, but it is released whenever it exists.
		if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		// A looping player never completes, so the music volume from before playSound is given
		// back here, and the player released.
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
	}

	private void enablePhoneVibrate(long mili_sec) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// If no vibrator service is returned, vibration is simply skipped.
		if (null != v) {
			v.vibrate(mili_sec);
		}
	}
}
