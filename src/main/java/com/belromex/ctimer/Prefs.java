/*
 * Shows the settings screen built from R.xml.preferences and attaches click handlers to six
 * entries found by key: picking an own sound file, two store links, the pro page, the about screen
 * and a volume dialog. The volume dialog reads the music stream's range and current level, and its
 * button saves only the picked level to a separate "app" preferences file.
 */
package com.belromex.ctimer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

public class Prefs extends PreferenceActivity {
	private final String MyApplications = "market://search?q=pub:SampleSoft";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and the preferences inflate, so they take it.
		if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Each key must exist in the preferences XML; findPreference returns null for an absent
		// key, and the listener setup below would then throw.
		Preference button_own_sound = findPreference("pref_btn_key");
		Preference button_my_apps = findPreference("MyApps");
		Preference button_rate = findPreference("Rate");
		Preference button_remove_ads = findPreference("RemoveAds");
		Preference button_about = findPreference("About");
		Preference button_volume = findPreference("SeekBar");
		button_own_sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The file picker opens only when external storage is mounted; otherwise a toast
				// explains, and the click still counts as handled.
				if (Utils.isSDAval()) {
					Intent IntEnt = new Intent(Prefs.this, FileSelector.class);
					startActivity(IntEnt); 
					overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				}else{
					Toast.makeText(getBaseContext(), R.string.app_str7, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		button_my_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MyApplications))); 
				return true;
			}
		});
		button_rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With no app store to open the link, a toast shows instead of a crash.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MyApp)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getBaseContext(), R.string.app_error, Toast.LENGTH_LONG).show();
				}
				return true;	
			}
		});
		button_remove_ads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckAppKey();
				return true;	
			}
		});
		
		button_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Prefs.this, About.class);
				startActivity(intent);
				return true;
			}
		});
		
		button_volume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showSeekBarDialog(); 
				return true;
			}
		});
		
	}
	
	private void showSeekBarDialog(){
		
		AudioManager mAudioManager;
		int volume_max; //макс значение
		int volume_cur; //текущее значение
		
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE); //доступ к аудио
		// The bar runs from 0 to the music stream's maximum and starts at its current level; with
		// a maximum of 15 and a current level of 7, the thumb starts at 7.
		volume_max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		volume_cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.pref_list_sound_title));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.seekbar,
		                               (ViewGroup) findViewById(R.id.dialog_root_element));
		dialog.setContentView(layout);
		
		Button DialogButton = (Button) layout.findViewById(R.id.dialog_button);
		final SeekBar DialogSeekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar);
		
		DialogSeekBar.setMax (volume_max);
		DialogSeekBar.setProgress(volume_cur);
		DialogButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	// Stores the progress as a long under volume_sound in the "app" file, so readers
		    	// must use PrefReadLong with that name; moving the bar to 10 saves 10. The stream
		    	// volume itself is not set here.
		    	Utils.PrefWriteLong(Prefs.this, "app", "volume_sound", DialogSeekBar.getProgress());
		    	dialog.dismiss();
		    }
		});
		dialog.show();
	}
	
	/**
	 * Opens the pro version's store page; this method checks nothing about an installed key.
	 */
	private void CheckAppKey() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MyAppPro)));
	}
}
