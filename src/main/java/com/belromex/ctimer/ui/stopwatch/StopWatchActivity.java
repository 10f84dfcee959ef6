/*
 * Runs an on-screen stopwatch that records laps and can save or share them. The start button
 * switches between startStopWatch and a pausing resetStopWatch. The lap button adds a lap through
 * addResult while running, and resets everything while paused. last_pause, last_value, laps and
 * results_list carry this state between clicks. When the activity is paused or closed while
 * running and notifications are on, the current value is handed to StopwatchService, and onResume
 * takes it back from the service's static milliseconds and stops the service.
 */
package com.belromex.ctimer.ui.stopwatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belromex.ctimer.R;
import com.belromex.ctimer.tools.TimeFmt;
import com.belromex.ctimer.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StopWatchActivity extends AppCompatActivity implements View.OnClickListener {

	private Button button_lap, button_start, button_menu;
	private SuperChrono mChronometer;
	private InterstitialAd interstitial;
	private LinearLayout linLayout;
	private LayoutInflater ltInflater;
	/**
	 * One "#n time" line per lap in recording order; it feeds both the saved file and the shared
	 * text, separately from the rows shown in linLayout.
	 */
	private List<String> results_list;
	private int laps = 0;
	private boolean stopwatch_started = false;
	/**
	 * elapsedRealtime at the last pause, or 0 when the next start should begin from saved_time
	 * instead of shifting the base.
	 */
	private long last_pause = 0;
	/**
	 * Chronometer value at the previous lap or start, used to compute per-lap durations when
	 * skip_lap is set.
	 */
	private long last_value = 0;
	/**
	 * Value restored from the "app_timer" preference when keep_stopwatch is on; otherwise 0, so a
	 * fresh start begins at zero.
	 */
	private long saved_time = 0;
	private boolean showNotification, keep_stopwatch, skip_lap;

	/**
	 * Positions of the entries in R.array.sec_menu_arr, compared with the index the menu dialog
	 * reports.
	 */
	private final int MENU_OPEN = 0;
	private final int MENU_SAVE = MENU_OPEN + 1;
	private final int MENU_SHARE = MENU_OPEN + 2;
	private final int MENU_SHARE_SAVE = MENU_OPEN + 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.app_stopwatch));
		}

		Utils.setAppTheme(this);
		setContentView(R.layout.stopwatch);

		results_list = new ArrayList<>();
        keep_stopwatch = Utils.readBool(this, "pref_keep", false);
        if (keep_stopwatch) {
            saved_time = Utils.readLong(this, "app_timer", 0l);
        }
        skip_lap = Utils.readBool(this, "pref_skip", true);

		button_start = (Button) findViewById(R.id.button_start);
		button_start.setOnClickListener(this);
		button_lap = (Button) findViewById(R.id.button_krug);
		button_lap.setOnClickListener(this);
		button_menu = (Button) findViewById(R.id.button_menu);
		button_menu.setOnClickListener(this);
		mChronometer = (SuperChrono) findViewById(R.id.chronometer);
		linLayout = (LinearLayout) findViewById(R.id.scroll_layout);
		ltInflater = getLayoutInflater();

		// Lets the stopwatch screen turn the display on and appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		initAds();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hands the running time to the service so counting continues in a notification after the
		// screen is left.
		if (stopwatch_started) {
			if (showNotification) {
                startBackgroundService();
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				close();
				break;
		}
		return false;
	}

	private void initAds() {
		// Pro users and API level 8 and below get no ad object, which makes showAds do nothing.
		if (!Utils.hasPro(this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The ad loads asynchronously, so by the time it arrives the activity may be
					// finishing or the user may have gone pro.
					if (interstitial.isLoaded() && !isFinishing() && !Utils.hasPro(StopWatchActivity.this)) {
						interstitial.show();
					}
				}
			});
		}
	}

	private void showAds() {
		// The flag is a static in StopwatchService, so a load is requested at most once per
		// process, on the first start.
		if (!StopwatchService.is_ads_showed && interstitial != null && !Utils.hasPro(this)) {
			StopwatchService.is_ads_showed = true;
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        showNotification = Utils.readBool(this, "pref_notification", true);
		// A running service means the count went on in the background; the chronometer is rebased
		// so its value continues from the service's milliseconds, and the buttons return to the
		// running state.
		if (StopwatchService.isRunning) {
			stopService(new Intent(this, StopwatchService.class));
			mChronometer.setBase(SystemClock.elapsedRealtime() - StopwatchService.milliseconds);
			mChronometer.start();
			stopwatch_started = true;
			button_start.setText(getString(R.string.app_pause));
			button_lap.setText(getString(R.string.app_sec_lap));
		}
	}

	@Override
	public void onClick(View view) {
		if (view == button_menu) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
			alertDialog.setTitle(getString(R.string.app_sec_menu));
			alertDialog.setItems(R.array.sec_menu_arr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
					if (i == MENU_OPEN) {
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							// Opens the saved results file in an external viewer; if no app can
							// handle it, startActivity throws and the error message is shown.
							File file = new File(Utils.SD_CARD + "/CTimer.txt");
							intent.setDataAndType(Uri.fromFile(file), "text/*");
							startActivity(intent);
						}
						catch (Exception e) {
							Utils.showInfo(StopWatchActivity.this, getString(R.string.app_error));
						}
					}
					if (i == MENU_SAVE) {
						saveResultsToFile(false);
					}
					if (i == MENU_SHARE) {
						// Lines are joined exactly as stored, with no separator added between
						// laps.
						String text = "";
						for (String res_string : results_list) {
							text += res_string;
						}
						shareResults(text);
					}
					if (i == MENU_SHARE_SAVE) {
						saveResultsToFile(true);
					}
				}
			});
			AlertDialog alert = alertDialog.create();
			alert.show();
		}

		if (view == button_start) {
			if (!stopwatch_started) {
				showAds();
				startStopWatch();
				stopwatch_started = true;
				button_start.setText(getString(R.string.app_pause));
				button_lap.setText(getString(R.string.app_sec_lap));
			} else {
				// Pause only stops the chronometer, which records last_pause; the base, the lap
				// list and last_value are kept so the next start resumes.
				resetStopWatch(false, true, false);
				stopwatch_started = false;
				button_start.setText(getString(R.string.app_start));
				button_lap.setText(getString(R.string.app_reset));
			}
		}

		if (view == button_lap) {
			if (stopwatch_started) {
				// At exactly 1000 laps the user is asked whether to clear the list first. Yes
				// clears the laps without stopping the chronometer. No adds the lap anyway, and the
				// laps after it are added directly.
				if (laps != 1000) {
					addResult();
				} else if (laps == 1000) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
					alertDialog.setIcon(R.drawable.ic_timer);
					alertDialog.setTitle(getString(R.string.app_skip_laps));
					alertDialog.setCancelable(false);
					alertDialog.setNegativeButton(getString(R.string.app_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							addResult();
						}
					});
					alertDialog.setPositiveButton(getString(R.string.app_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetStopWatch(false, false, true);
							addResult();
						}
					});
					AlertDialog alert = alertDialog.create();
					alert.show();
				}
			} else {
				// Lap while stopped acts as reset: the base, the pause time and the laps are all
				// cleared.
				button_start.setText(getString(R.string.app_pause));
				resetStopWatch(true, true, true);
                if (keep_stopwatch) {
                    // stopStopWatch has just stored the current value, so with keep_stopwatch it
                    // is overwritten with zero to make the reset persist.
                    Utils.writeLong(this, "app_timer", 0l);
                }
				mChronometer.setText("00:00:00,000");
				button_start.setText(getString(R.string.app_start));
			}
		}
	}

	private void shareResults(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.app_sec_menu_share)));
	}

	/**
	 * Writes at once when CTimer.txt does not exist; otherwise asks whether to overwrite (negative
	 * button) or append (positive button). Sharing, when requested, happens only after a
	 * successful write.
	 */
	private void saveResultsToFile(final boolean share) {
		if (Utils.isSDAval()) {
			File file = new File(Utils.SD_CARD, "CTimer.txt");
			if (!file.exists()) {
				try {
					writeResultToFile(false);
					Utils.showInfo(this, getString(R.string.app_sec_results_saved));
					if (share) {
						String text = "";
						for (String res_string : results_list) {
							text += res_string;
						}
						shareResults(text);
					}
				} catch (Exception e) {
					Utils.showInfo(this, getString(R.string.app_error));
				}
			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
				alertDialog.setIcon(R.drawable.ic_timer);
				alertDialog.setTitle(getString(R.string.app_file_exists));
				alertDialog.setNegativeButton(getString(R.string.app_file_rewrite), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							writeResultToFile(false);
							Utils.showInfo(StopWatchActivity.this, getString(R.string.app_sec_results_saved));
							if (share) {
								String text = "";
								for (String res_string : results_list) {
									text += res_string;
								}
								shareResults(text);
							}
						} catch (IOException e) {
							Utils.showInfo(StopWatchActivity.this, getString(R.string.app_error));
						}
					}
				});
				alertDialog.setPositiveButton(getString(R.string.app_file_append), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							writeResultToFile(true);
							Utils.showInfo(StopWatchActivity.this, getString(R.string.app_sec_results_saved));
							if (share) {
								String text = "";
								for (String res_string : results_list) {
									text += res_string;
								}
								shareResults(text);
							}
						} catch (IOException e) {
							Utils.showInfo(StopWatchActivity.this, getString(R.string.app_error));
						}
					}
				});
				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		} else {
			Utils.showInfo(this, getString(R.string.app_sd_error));
		}
	}

	/**
	 * Each save writes a header line with the app name and the current date, then one line per
	 * lap, so appending adds a separate block to an existing file.
	 */
	private void writeResultToFile(boolean append) throws IOException {
		String title = String.format("%s(%s)\n",
				getString(R.string.app_name),
				Utils.getDate());
		FileWriter writer = new FileWriter(Utils.SD_CARD + "/CTimer.txt", append);
		try {
			writer.append(title);
			for (String res_string : results_list) {
				String text = String.format("%s\n", res_string);
				writer.append(text);
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/**
	 * laps is incremented first, so the first lap is numbered 1. With skip_lap the lap shows the
	 * time since the previous lap or start: a value of 65000 after a last_value of 50000 gives
	 * 15000, formatted by TimeFmt.getTimeMs. Otherwise it shows the chronometer's current text.
	 * The row is inserted at index 0 so the newest lap is on top.
	 */
	private void addResult() {
		laps++;
		View item = ltInflater.inflate(R.layout.stopwatch_item, linLayout, false);
		TextView sw_name = (TextView) item.findViewById(R.id.stopwatch_name);
		TextView sw_pos = (TextView) item.findViewById(R.id.stopwatch_pos);

		String result;
		if (skip_lap) {
			result = TimeFmt.getTimeMs(mChronometer.getValue() - last_value);
		} else {
			result = mChronometer.getText().toString();
		}
		sw_name.setText(Integer.toString(laps));
		sw_pos.setText(result);

		String str_info = String.format("#%d %s", laps, result);
		results_list.add(str_info);

		linLayout.addView(item, 0);
		// Must come after the lap text is built, because that computation needs the previous
		// value.
		last_value = mChronometer.getValue();
	}

	/**
	 * The three flags act independently. sk_last rebases the chronometer and clears last_pause;
	 * stop pauses through stopStopWatch; sk_results empties the lap rows, results_list and the lap
	 * count. Pause uses only stop, the 1000-lap prompt only sk_results, and reset uses all three.
	 */
	private void resetStopWatch(boolean sk_last, boolean stop, boolean sk_results) {
		if (sk_last) {
			mChronometer.setBase(SystemClock.elapsedRealtime());
			last_pause = 0;
		}
		if (stop) {
			stopStopWatch();
		}
		if (sk_results) {
			// Clear the lap list; a temporary item is added and removed again to force a relayout
			LinearLayout linLayout = (LinearLayout) findViewById(R.id.scroll_layout);
			View item = getLayoutInflater().inflate(R.layout.stopwatch_item, linLayout, false);
			linLayout.removeAllViewsInLayout();
			linLayout.addView(item);
			((ViewManager) (item.getParent())).removeView(item);

			results_list.clear();
			laps = 0;
		}
	}

	private void stopStopWatch() {
		// Stored on every pause, so the "app_timer" value is what saved_time picks up in the next
		// onCreate when keep_stopwatch is on.
		Utils.writeLong(this, "app_timer", mChronometer.getValue());
		last_pause = SystemClock.elapsedRealtime();
		mChronometer.stop();
	}

	private void startStopWatch() {
		// After a pause the base moves forward by the paused interval: base 1000, paused at 5000
		// and resumed at 8000 gives base 4000, so the 3000 ms pause is not counted.
		if (last_pause > 0) {
			mChronometer.setBase(mChronometer.getBase() + SystemClock.elapsedRealtime() - last_pause);
			mChronometer.start();
		} else {
			mChronometer.setBase(SystemClock.elapsedRealtime() - saved_time);
			mChronometer.start();
		}
		// The next lap is measured only from this start, not from time before the pause.
		last_value = mChronometer.getValue();
	}

	private void startBackgroundService() {
		// Both onPause and close can call this; the check stops a second start from being sent
		// while the service is active.
		if (!StopwatchService.isRunning) {
			Intent backgroundService = new Intent(this, StopwatchService.class);
			// Sends the chronometer value together with the wall-clock send time, so the service
			// can add the delay before it starts counting.
			startService(backgroundService
					.putExtra("stopwatch_time", mChronometer.getValue())
					.putExtra("stopwatch_delta", System.currentTimeMillis()));
		}
	}

	private void close() {
		if (stopwatch_started && showNotification) {
			startBackgroundService();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}
}
