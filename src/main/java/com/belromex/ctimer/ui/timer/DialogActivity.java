/*
 * Shows the alert for a finished timer over the lock screen, loops an alarm sound, and sends the
 * user's choice back to TimerService. onCreate binds the views and builds the player, and onResume
 * reads the timer's id, description and duration from the launching intent and starts the sound if
 * the sound preference is on. Each button sends an intent to the service carrying an action, the
 * id and the description, then stops the sound and closes the screen. The player made in onCreate
 * is released in onDestroy.
 */
package com.belromex.ctimer.ui.timer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

import java.io.File;

public class DialogActivity extends AppCompatActivity implements
		android.view.View.OnClickListener {

	/**
	 * Set in preparePlayer, where every branch that fails to load a custom sound falls back to the
	 * bundled tweet sound.
	 */
	private MediaPlayer mediaPlayer;
	private TextView textview_message;
	private Button button_ok, button_ctimer, button_again;
	private String desc;
	private long ms;
	private int rec_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_dialog);
		textview_message = (TextView) findViewById(R.id.msg_text);
		button_ok = (Button) findViewById(R.id.button_ok);
		button_ok.setOnClickListener(this);
		button_ctimer = (Button) findViewById(R.id.button_ctimer);
		button_ctimer.setOnClickListener(this);
		button_again = (Button) findViewById(R.id.button_again);
		button_again.setOnClickListener(this);
		this.setTitle(getString(R.string.app_exp));
		preparePlayer();
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent bundle_intent = getIntent();
		if (bundle_intent != null) {
			// Missing extras give 0 for the id and the duration and null for the description.
			rec_id = bundle_intent.getIntExtra("id_value", 0);
			desc = bundle_intent.getStringExtra("timer_description");
			ms = bundle_intent.getLongExtra("ms_value", 0);
			textview_message.setText(desc);
		}
		boolean playSound = Utils.readBool(this, "pref_sound", true);
		if (playSound) {
			mediaPlayer.start();
		}
	}

	@Override
	public void onClick(View view) {

		// Every action carries the id and the description, and only AGAIN adds the duration, so
		// the service can run the timer again for the same length.
		Intent back_intent = new Intent(this, TimerService.class);
		back_intent.putExtra("id_value", rec_id);
		back_intent.putExtra("timer_description", desc);

		if (view == button_again) {
			back_intent.putExtra("action_value", "AGAIN");
			back_intent.putExtra("ms_value", ms);
		}

		if (view == button_ok) {
			back_intent.putExtra("action_value", "OK");
		}

		if (view == button_ctimer) {
			back_intent.putExtra("action_value", "CTIMER");
		}

		startService(back_intent);
		stopPlayer();
		finish();
	}

	private void preparePlayer() {
		int max = ((AudioManager) getBaseContext().getSystemService(
				Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The default level is half the alarm stream's maximum, using integer division; a maximum
		// of 7 gives 3, which becomes a gain of 3 / 7, about 0.43, below.
		long def = max / 2;
		long sound_volume = Utils.readLong(this, "pref_sound_volume", def);
		boolean custom_sound = Utils.readBool(this, "pref_own_s", false);
		String str_name = Utils.readString(this, "sound_path", "");
		File file = new File(str_name);
		if (custom_sound && file.exists()) {
			try {
				Uri uri = Uri.fromFile(file);
				mediaPlayer = MediaPlayer.create(this, uri);
			} catch (Exception e) {
				mediaPlayer = MediaPlayer.create(this, R.raw.tweet);
			}
			// create() returns null for files it cannot play
			if (mediaPlayer == null) {
				mediaPlayer = MediaPlayer.create(this, R.raw.tweet);
			}
		} else {
			mediaPlayer = MediaPlayer.create(this, R.raw.tweet);
		}
		// Looping keeps the alarm sounding until a button or Back calls stopPlayer.
		mediaPlayer.setLooping(true);
		// The stored level is on the alarm stream's scale; the player takes a gain from 0 to 1.
		mediaPlayer.setVolume(sound_volume / (float) max, sound_volume / (float) max);
	}

	private void stopPlayer() {
		// The player is started only when the sound preference is on, so stop is called only if it
		// is actually playing.
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
	}

	@Override
	public void onBackPressed() {
		// Back closes the alert without sending any action to the service.
		stopPlayer();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();
	}
}
