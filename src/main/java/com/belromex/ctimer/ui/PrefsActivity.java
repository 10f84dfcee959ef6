/*
 * Settings screen that loads each stored preference into its widget and writes the value back
 * through Utils on every change. Checkboxes store plain flags. The own-sound box opens an audio
 * picker, and onActivityResult saves the picked file's path. The theme spinner stores its position
 * and marks that a restart is needed, which onBackPressed turns into a dialog that relaunches
 * MainActivity in a new process. The volume button opens a seek-bar dialog that stores the alarm
 * volume when OK is pressed.
 */
package com.belromex.ctimer.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.belromex.ctimer.About;
import com.belromex.ctimer.MainActivity;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

public class PrefsActivity extends AppCompatActivity implements OnClickListener {

	/**
	 * Request code for the audio picker, checked again in onActivityResult so that other results
	 * are ignored.
	 */
	private final int FILE_SELECT_CODE = 404;
	/**
	 * Set by the theme spinner and never cleared, so one theme change makes every later back press
	 * offer a restart.
	 */
	private boolean should_restart = false;

	private Button button_volume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.app_settings));
		}
		Utils.setAppTheme(this);
		setContentView(R.layout.prefs);

		button_volume = (Button) findViewById(R.id.button_volume);
		button_volume.setOnClickListener(this);

		// own sound checkbox
		CheckBox check_own_s = (CheckBox) findViewById(R.id.pref_own_s);
		// The checked state is set before the listener is attached, so restoring a checked box
		// does not reopen the file picker.
		check_own_s.setChecked(Utils.readBool(this, "pref_own_s", false));
		check_own_s.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the stored path. Checking stores the flag at once, but the
				// path is only written later in onActivityResult, after a file is picked.
				if (!isChecked) {
					Utils.writeString(PrefsActivity.this, "sound_path", "");
				} else {
					showCustomSoundDialog();
				}
				Utils.writeBool(PrefsActivity.this, "pref_own_s", isChecked);
			}
		});

		// notification checkbox
		CheckBox check_notification = (CheckBox) findViewById(R.id.pref_notification);
		// Notification, sound, vibration and skip default to true when nothing is stored, while
		// own sound and keep default to false.
		check_notification.setChecked(Utils.readBool(this, "pref_notification", true));
		check_notification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.writeBool(PrefsActivity.this, "pref_notification", isChecked);
			}
		});

		// sound checkbox
		CheckBox check_sound = (CheckBox) findViewById(R.id.pref_sound);
		check_sound.setChecked(Utils.readBool(this, "pref_sound", true));
		check_sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.writeBool(PrefsActivity.this, "pref_sound", isChecked);
			}
		});

		// vibration checkbox
		CheckBox check_vibration = (CheckBox) findViewById(R.id.pref_vibr);
		check_vibration.setChecked(Utils.readBool(this, "pref_vibration", true));
		check_vibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.writeBool(PrefsActivity.this, "pref_vibration", isChecked);
			}
		});
		
		// skip checkbox
		CheckBox check_skip = (CheckBox) findViewById(R.id.pref_skip_lap);
		check_skip.setChecked(Utils.readBool(this, "pref_skip", true));
		check_skip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.writeBool(PrefsActivity.this, "pref_skip", isChecked);
			}
		});
	
		// keep stopwatch checkbox
		CheckBox check_keep = (CheckBox) findViewById(R.id.pref_keep_stopwatch);
		check_keep.setChecked(Utils.readBool(this, "pref_keep", false));
		check_keep.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.writeBool(PrefsActivity.this, "pref_keep", isChecked);
			}
		});

		// set theme spinner
		Spinner spinner_theme = (Spinner) findViewById(R.id.spinner_theme);
		String[] themes = getResources().getStringArray(R.array.theme_user);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, themes);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spinner_theme.setAdapter(adapter);
		// The spinner also reports its initial selection through this listener. Comparing against
		// the stored position stops that first call from asking for a restart: with stored 1, a
		// report of 1 does nothing, while a user pick of 2 sets should_restart.
		spinner_theme.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
				if (last_item_selected != pos) {
					should_restart = true;
				}
				// Written on every selection, including the initial one, which just rewrites the
				// same value.
				Utils.writeLong(PrefsActivity.this, "pref_theme", pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// Read after the listener is attached but before any selection callback runs, so the
		// comparison sees the stored value.
		last_item_selected = (int) Utils.readLong(this, "pref_theme", 0);
		spinner_theme.setSelection(last_item_selected);

	}
	
	private int last_item_selected;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.prefs_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, including the ones handled here.
        switch (item.getItemId()) { 
        // Up calls finish directly, so the restart dialog from onBackPressed does not appear on
        // this path.
        case android.R.id.home:
        	finish();
        	break;
        case R.id.action_rate:
        	// With no app store to open the link, an error shows instead.
        	try {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belromex.ctimer")));
        	} catch (ActivityNotFoundException ex) {
        		Utils.showInfo(this, getString(R.string.app_error));
        	}
        	break;
        case R.id.action_about:
            final Intent intent = new Intent(this, About.class);
        	startActivity(intent);
        	break;
        }
        return false;
    }

	/**
	 * Yes schedules MainActivity to start 100 ms later through AlarmManager, then finishes and
	 * kills this process, so the app comes back in a new process. Later only closes the screen and
	 * leaves the new theme stored.
	 */
	private void restartAppDialog() {
		final int pendingIntentId = 123456;
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleSick);
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(getString(R.string.app_def_restart));
		alertDialog.setPositiveButton(getString(R.string.app_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				final Intent startIntent = new Intent(PrefsActivity.this, MainActivity.class);
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code,
				// so repeated restarts schedule only one launch.
				final PendingIntent pendingIntent = PendingIntent.getActivity(PrefsActivity.this, pendingIntentId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// RTC uses wall-clock time and does not wake the device. The alarm must be set
				// before killProcess, because nothing in this process runs afterwards.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
				finish();
				Process.killProcess(Process.myPid());
			}
		});
		alertDialog.setNegativeButton(getString(R.string.app_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				finish();
			}
		});
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	private void showSeekbarDialog() {
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int volume_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Integer division gives the default of half the maximum, rounded down: a maximum of 7
		// gives 3.
		final long defaultVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2);
		// The stored value is used as the bar position, and the bar runs from 0 to the stream
		// maximum.
		final int volume_cur = (int) Utils.readLong(this, "pref_sound_volume", defaultVolume);

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyleSick);
		alertDialog.setTitle(getString(R.string.app_list_sound_title));

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.seekbar_dialog, (ViewGroup) findViewById(R.id.dialog_root_element));
        alertDialog.setView(layout);

		final TextView textView = (TextView) layout.findViewById(R.id.seekbar_progress);
		textView.setText(Integer.toString(volume_cur));

        final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar);
        seekBar.setMax(volume_max);
        seekBar.setProgress(volume_cur);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label changes while dragging. The volume is saved only by the OK
				// button, so Cancel leaves the stored value unchanged.
				textView.setText(Integer.toString(progress));
			}
		});

		alertDialog.setNegativeButton(getString(R.string.app_cancel), null);
        alertDialog.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            	Utils.writeLong(PrefsActivity.this, "pref_sound_volume", seekBar.getProgress());
            }
        });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
	}

	/**
	 * Opens a chooser to pick an own audio file for the alarm sound
	 */
	private void showCustomSoundDialog() {
		// The picker opens only when Utils.isSDAval returns true. Otherwise a storage error is
		// shown and the checkbox stays checked.
		if (Utils.isSDAval()) {
			try {
				Intent intent = new Intent();
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chooser uses the app name as its title, and the picked file is delivered to
				// onActivityResult with FILE_SELECT_CODE.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.app_name)), FILE_SELECT_CODE);
			} catch (ActivityNotFoundException ex) {
				Utils.showInfo(this, getString(R.string.app_error));
			}
		} else {
			Utils.showInfo(this, getString(R.string.app_error_cd));
		}
	}

	@Override
	public void onBackPressed() {
		// Intercepts Back so that a pending theme change is offered as a restart instead of simply
		// closing the screen.
		if (should_restart) {
			restartAppDialog();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick is ignored, so sound_path keeps whatever value was stored before.
		if (requestCode == FILE_SELECT_CODE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			// The content URI is turned into a path string by Utils.getPath and stored unchanged
			// under sound_path.
			String path = Utils.getPath(this, uri);
			Utils.writeString(this, "sound_path", path);
			Utils.showInfo(this, getString(R.string.app_saved));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The volume button is the only view that registers this activity as its click listener.
		if (v == button_volume) {
			showSeekbarDialog();
		}
	}
}
