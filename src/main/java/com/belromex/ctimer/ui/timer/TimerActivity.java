/*
 * Lets the user set hours, minutes, seconds and a description, then starts a countdown by sending
 * a START intent to TimerService and closing. The Hour, Min and Sec fields mirror the three text
 * boxes: the plus and minus buttons change a field and write it to its box, and afterTextChanged
 * parses the boxes back into the fields and stores them, so onCreate can restore the last entry.
 * An options menu loads, saves or clears a stored preset under separate keys. For users without
 * pro, one interstitial ad is requested as the timer starts and is shown once it has loaded.
 */
package com.belromex.ctimer.ui.timer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class TimerActivity extends AppCompatActivity implements
		android.view.View.OnClickListener, TextWatcher {

	private EditText edit_hour, edit_min, edit_sec, edit_desc;
	private Button button_hplus, button_hminus, button_mplus, button_mminus,
			button_splus, button_sminus;
	/**
	 * These starting values are replaced in onCreate by the stored last entry.
	 */
	private long Hour = 0, Min = 5, Sec = 0;
	private InterstitialAd interstitial;
	/**
	 * Guards startTimerNow so that one visit sends START only once, for example if Enter and the
	 * menu item both fire; onResume clears it.
	 */
	private boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.app_timer));
		}
		Utils.setAppTheme(this);
		setContentView(R.layout.timer);

		button_hminus = (Button) findViewById(R.id.hour_minus);
		button_hminus.setOnClickListener(this);
		button_mminus = (Button) findViewById(R.id.min_minus);
		button_mminus.setOnClickListener(this);
		button_sminus = (Button) findViewById(R.id.sec_minus);
		button_sminus.setOnClickListener(this);
		button_hplus = (Button) findViewById(R.id.hour_plus);
		button_hplus.setOnClickListener(this);
		button_mplus = (Button) findViewById(R.id.min_plus);
		button_mplus.setOnClickListener(this);
		button_splus = (Button) findViewById(R.id.sec_plus);
		button_splus.setOnClickListener(this);

		edit_hour = (EditText) findViewById(R.id.hour_count);
		edit_hour.setSelectAllOnFocus(true);
		edit_min = (EditText) findViewById(R.id.min_count);
		edit_min.setSelectAllOnFocus(true);
		edit_sec = (EditText) findViewById(R.id.sec_count);
		edit_sec.setSelectAllOnFocus(true);
		edit_desc = (EditText) findViewById(R.id.edit_desc);
		edit_desc.setSelectAllOnFocus(true);

		long s_hour = Utils.readLong(this, "s_hour", 0);
		long s_min = Utils.readLong(this, "s_min", 0);
		long s_sec = Utils.readLong(this, "s_sec", 0);
		// The boxes are filled before the text watchers are attached, so restoring them does not
		// run afterTextChanged.
		Hour = s_hour;
		Min = s_min;
		Sec = s_sec;

		edit_hour.setText(Long.toString(s_hour));
		edit_min.setText(Long.toString(s_min));
		edit_sec.setText(Long.toString(s_sec));

		edit_hour.addTextChangedListener(this);
		edit_min.addTextChangedListener(this);
		edit_sec.addTextChangedListener(this);
		edit_desc.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on key down keeps one Enter press from starting the timer twice, and
				// returning false lets the box still handle the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							startTimerNow();
							break;
					}
				}
				return false;
			}
		});
		initAds();
	}

	private void initAds() {
		// The ad object exists only for users without pro on API levels above Froyo; elsewhere
		// interstitial stays null, and showAds does nothing.
		if (!Utils.hasPro(this) && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The ad is shown as soon as it loads, and pro is checked again because it may
					// have been bought while the ad was loading.
					if (interstitial.isLoaded()) {
						if (!Utils.hasPro(TimerActivity.this)) {
							interstitial.show();
						}
					}
				}
			});
		}
	}

	private void showAds() {
		// The flag lives as a static in TimerService and is set before the request, so while it
		// stays true no second ad is requested from any screen.
		if (!TimerService.is_ads_showed && interstitial != null && !Utils.hasPro(TimerActivity.this)) {
			TimerService.is_ads_showed = true;
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// Closing on Home still returns false from this method.
		case android.R.id.home:
			finish();
			break;
		// The item with id action_options starts the timer, and the item with id action_start
		// opens the preset dialog.
		case R.id.action_options:
			startTimerNow();
			res = true;
			break;
		case R.id.action_start:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
			alertDialog.setTitle(getString(R.string.app_sec_menu));
			alertDialog.setItems(R.array.timer_menu_arr,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							// Loading the preset fills the boxes, and each setText runs
							// afterTextChanged, which also stores the values as the last entry.
							case 0:
								Hour = Utils.readLong(TimerActivity.this,
										"h_count", 0);
								edit_hour.setText(Long.toString(Hour));
								Min = Utils.readLong(TimerActivity.this,
										"m_count", 0);
								edit_min.setText(Long.toString(Min));
								Sec = Utils.readLong(TimerActivity.this,
										"s_count", 0);
								edit_sec.setText(Long.toString(Sec));
								break;
							case 1:
								// All three are parsed before any is written: an empty field saves
								// nothing and shows an error.
								try {
									long h = Long.parseLong(edit_hour.getText().toString());
									long m = Long.parseLong(edit_min.getText().toString());
									long s = Long.parseLong(edit_sec.getText().toString());
									Utils.writeLong(TimerActivity.this, "h_count", h);
									Utils.writeLong(TimerActivity.this, "m_count", m);
									Utils.writeLong(TimerActivity.this, "s_count", s);
								} catch (NumberFormatException e) {
									Utils.showInfo(TimerActivity.this, getString(R.string.app_error));
								}
								break;
							// Clearing zeroes the fields, the boxes and the stored preset.
							case 2:
								Hour = 0;
								Min = 0;
								Sec = 0;
								edit_hour.setText("0");
								edit_min.setText("0");
								edit_sec.setText("0");
								Utils.writeLong(TimerActivity.this, "h_count",
										0);
								Utils.writeLong(TimerActivity.this, "m_count",
										0);
								Utils.writeLong(TimerActivity.this, "s_count",
										0);
								break;
							default:
								break;
							}
						}
					});
			AlertDialog dialog = alertDialog.create();
			dialog.show();
			res = true;
			break;
		}
		return res;
	}

	@Override
	public void onResume() {
		super.onResume();
		started = false;
		edit_hour.clearFocus();
		edit_min.clearFocus();
		edit_sec.clearFocus();
	}

	@Override
	public void onClick(View view) {

		// Each counter wraps within 0 to 59, hours included: plus on 59 gives 0, and minus on 0
		// gives 59. The setText calls also run afterTextChanged, so a button change is stored as
		// the last entry.
		final int MAX_TIME_VALUE = 59;

		if (view == button_hplus) {
			Hour++;
			if (Hour > MAX_TIME_VALUE) {
				Hour = 0;
			}
			edit_hour.setText(Long.toString(Hour));
		}

		if (view == button_hminus) {
			if (Hour > 0) {
				Hour--;
			} else {
				Hour = MAX_TIME_VALUE;
			}
			edit_hour.setText(Long.toString(Hour));
		}

		if (view == button_mplus) {
			Min++;
			if (Min > MAX_TIME_VALUE) {
				Min = 0;
			}
			edit_min.setText(Long.toString(Min));
		}

		if (view == button_mminus) {
			if (Min > 0) {
				Min--;
			} else {
				Min = MAX_TIME_VALUE;
			}
			edit_min.setText(Long.toString(Min));
		}

		if (view == button_splus) {
			Sec++;
			if (Sec > MAX_TIME_VALUE) {
				Sec = 0;
			}
			edit_sec.setText(Long.toString(Sec));
		}

		if (view == button_sminus) {
			if (Sec > 0) {
				Sec--;
			} else {
				Sec = MAX_TIME_VALUE;
			}
			edit_sec.setText(Long.toString(Sec));
		}
	}

	private void startTimerNow() {
		if (!started) {

			showAds();

			// A box that does not parse, such as an empty one, counts as 0, and typed values are
			// sent unchanged without wrapping; for example, 90 in minutes sends 90.
			String hh = edit_hour.getText().toString();
			try {
				Hour = Long.parseLong(hh);
			} catch (Exception e) {
				Hour = 0;
			}

			String mm = edit_min.getText().toString();
			try {
				Min = Long.parseLong(mm);
			} catch (Exception e) {
				Min = 0;
			}

			String ss = edit_sec.getText().toString();
			try {
				Sec = Long.parseLong(ss);
			} catch (Exception e) {
				Sec = 0;
			}

			// A random int becomes the timer's id_value, the same key that DialogActivity and
			// TimerProgress read back to refer to this timer.
			startService(new Intent(TimerActivity.this, TimerService.class)
				.putExtra("action_value", "START")
				.putExtra("id_value", Utils.random.nextInt())
				.putExtra("hour_value", Hour).putExtra("min_value", Min)
				.putExtra("sec_value", Sec)
				.putExtra("timer_description", edit_desc.getText().toString()));

			// finish does not stop this method, so started is still set and a repeated call before
			// the screen closes sends nothing.
			finish();
			started = true;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Runs after any of the three boxes changes but parses all three; each box is parsed on its
	 * own, so one that does not parse, such as an empty box, leaves its field and stored value
	 * unchanged while the others update.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		try {
			Hour = Long.parseLong(edit_hour.getText().toString());
			Utils.writeLong(this, "s_hour", Hour);
		} catch (Exception e) {
		}
		try {
			Min = Long.parseLong(edit_min.getText().toString());
			Utils.writeLong(this, "s_min", Min);
		} catch (Exception e) {
		}
		try {
			Sec = Long.parseLong(edit_sec.getText().toString());
			Utils.writeLong(this, "s_sec", Sec);
		} catch (Exception e) {
		}
	}
}
