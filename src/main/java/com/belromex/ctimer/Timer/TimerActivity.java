/*
 * Setup screen for a countdown in hours, minutes and seconds. The values live in the static fields
 * TimerService.Hour, Min and Sec. Text watchers copy valid typed numbers into them, and the plus
 * and minus buttons change them, after which onClick rewrites all three fields. The reset button
 * opens a menu that loads, saves or clears a preset under the "app" preference keys. startTimerNow
 * either stops a running TimerService, or copies the fields into the statics, opens TimerProgress,
 * starts the service and closes this screen.
 */
package com.belromex.ctimer.Timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belromex.ctimer.About;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;

public class TimerActivity extends Activity implements View.OnClickListener {

	protected EditText h_count, m_count, s_count;
	protected Button btn_reset, btn_start, btn_exit;
	protected Button h_minus, h_plus, m_minus, m_plus, s_minus, s_plus;
	private LinearLayout LinearLayout_bg_ctimer;
	final int MENU_ABOUT = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctimer_form);
		LinearLayout_bg_ctimer = (LinearLayout) findViewById(R.id.llay_timer);
		LinearLayout_bg_ctimer.setBackgroundResource(Utils.getTimerTheme(this));
		btn_exit = (Button) findViewById(R.id.button_exit);
		btn_exit.setOnClickListener(this);
		btn_start = (Button) findViewById(R.id.button_start);
		btn_start.setOnClickListener(this);
		btn_reset = (Button) findViewById(R.id.button_reset_saved);
		btn_reset.setOnClickListener(this);
		h_minus = (Button) findViewById(R.id.hour_minus);
		h_minus.setOnClickListener(this);
		m_minus = (Button) findViewById(R.id.min_minus);
		m_minus.setOnClickListener(this);
		s_minus = (Button) findViewById(R.id.sec_minus);
		s_minus.setOnClickListener(this);
		h_plus = (Button) findViewById(R.id.hour_plus);
		h_plus.setOnClickListener(this);
		m_plus = (Button) findViewById(R.id.min_plus);
		m_plus.setOnClickListener(this);
		s_plus = (Button) findViewById(R.id.sec_plus);
		s_plus.setOnClickListener(this);
		h_count = (EditText) findViewById(R.id.hour_count);
		m_count = (EditText) findViewById(R.id.min_count);
		s_count = (EditText) findViewById(R.id.sec_count);
		// The fields are filled from the statics, so values set earlier reappear whenever this
		// screen is created again.
		h_count.setText(Long.toString(TimerService.Hour));
		m_count.setText(Long.toString(TimerService.Min));
		s_count.setText(Long.toString(TimerService.Sec));
		h_count.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// If parsing fails, for example on empty text, the static keeps its previous
				// value. startTimerNow later reads the field text itself, not the static.
				try {
					TimerService.Hour = Long.parseLong(s.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		m_count.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					TimerService.Min = Long.parseLong(s.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		s_count.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				try {
					TimerService.Sec = Long.parseLong(s.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		btn_reset.setTypeface(null, Typeface.BOLD);
		btn_start.setTypeface(null, Typeface.BOLD);
		h_minus.setTypeface(null, Typeface.BOLD);
		h_plus.setTypeface(null, Typeface.BOLD);
		m_minus.setTypeface(null, Typeface.BOLD);
		m_plus.setTypeface(null, Typeface.BOLD);
		s_minus.setTypeface(null, Typeface.BOLD);
		s_plus.setTypeface(null, Typeface.BOLD);
		// Enter in any field starts the timer once, on key down, and consumes both events.
		h_count.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						startTimerNow();
					return true;
				}
				return false;
			}
		});
		m_count.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						startTimerNow();
					return true;
				}
				return false;
			}
		});
		s_count.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						startTimerNow();
					return true;
				}
				return false;
			}
		});
		Utils.setActivityOrientation(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		h_count.clearFocus();
		m_count.clearFocus();
		s_count.clearFocus();
		btn_start.requestFocus();
		// DialogActivity's No button sets this flag. It is cleared before starting, so a later
		// resume does not start the countdown a second time.
		if (TimerService.isStartAgain) {
			TimerService.isStartAgain = false;
			startTimerNow();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_exit) {
			finish();
		}
		// Plus has no upper limit and does not carry over: Sec 59 plus gives 60. Minus wraps at
		// zero, so Hour 0 becomes 99 and Min or Sec 0 becomes 59. A negative value, which
		// parseLong accepts from typed text, matches neither minus branch and stays as it is.
		if (v == h_plus)
			TimerService.Hour = TimerService.Hour + 1;
		if (v == m_plus)
			TimerService.Min = TimerService.Min + 1;
		if (v == s_plus)
			TimerService.Sec = TimerService.Sec + 1;
		if (v == h_minus) {
			if (TimerService.Hour > 0) {
				TimerService.Hour = TimerService.Hour - 1;
			} else if (TimerService.Hour == 0) {
				TimerService.Hour = 99;
			}
		}
		if (v == m_minus) {
			if (TimerService.Min > 0) {
				TimerService.Min = TimerService.Min - 1;
			} else if (TimerService.Min == 0) {
				TimerService.Min = 59;
			}
		}
		if (v == s_minus) {
			if (TimerService.Sec > 0) {
				TimerService.Sec = TimerService.Sec - 1;
			} else if (TimerService.Sec == 0) {
				TimerService.Sec = 59;
			}
		}
		if (v == btn_reset) {
			AlertDialog.Builder alertDialog;
			// The dark Holo dialog theme is used only above GINGERBREAD_MR1.
			if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			} else {
				alertDialog = new AlertDialog.Builder(this);
			}

			alertDialog.setTitle(R.string.sec_menu);

			alertDialog.setItems(R.array.tim_menu_arr, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialoginterface, int i) {
					// i is the position of the chosen entry in R.array.tim_menu_arr. Entry 0 loads
					// the saved preset, with 0 for any missing key. Each setText then fires its
					// watcher, which parses the same value back.
					if (i == 0) {
						TimerService.Hour = Utils.PrefReadLong(TimerActivity.this, "app", "h_count", 0);
						h_count.setText(Long.toString(TimerService.Hour));
						TimerService.Min = Utils.PrefReadLong(TimerActivity.this, "app", "m_count", 0);
						m_count.setText(Long.toString(TimerService.Min));
						TimerService.Sec = Utils.PrefReadLong(TimerActivity.this, "app", "s_count", 0);
						s_count.setText(Long.toString(TimerService.Sec));
					}
					if (i == 1) {
						try {
							// All three fields are parsed before any is written, so a parse failure
							// saves none of them.
							long h = Long.parseLong(h_count.getText().toString());
							long m = Long.parseLong(m_count.getText().toString());
							long s = Long.parseLong(s_count.getText().toString());
							Utils.PrefWriteLong(TimerActivity.this, "app", "h_count", h);
							Utils.PrefWriteLong(TimerActivity.this, "app", "m_count", m);
							Utils.PrefWriteLong(TimerActivity.this, "app", "s_count", s);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(TimerActivity.this, R.string.app_error, Toast.LENGTH_LONG).show();
						}
					}

					if (i == 2) {
						// Entry 2 sets the statics, the fields and the saved preset all to zero.
						TimerService.Hour = 0;
						TimerService.Min = 0;
						TimerService.Sec = 0;
						h_count.setText("0");
						m_count.setText("0");
						s_count.setText("0");
						Utils.PrefWriteLong(TimerActivity.this, "app", "h_count", 0);
						Utils.PrefWriteLong(TimerActivity.this, "app", "m_count", 0);
						Utils.PrefWriteLong(TimerActivity.this, "app", "s_count", 0);
					}

				}
			});

			AlertDialog Dialog = alertDialog.create();
			Dialog.show();

		}
		if (v == btn_start) {
			startTimerNow();
		}

		// These lines run after every click, including exit, start and reset. The reset dialog
		// answers later and updates the fields itself.
		h_count.setText(Long.toString(TimerService.Hour));
		m_count.setText(Long.toString(TimerService.Min));
		s_count.setText(Long.toString(TimerService.Sec));
	}

	private void startTimerNow() {
		// This acts as a toggle: while the service runs, the call only stops it, and no new
		// countdown starts.
		if (TimerService.isServiceStarted) {
			Intent intent = new Intent(TimerActivity.this, TimerService.class);
			stopService(intent);
		} else {
			// Here the field text, not the statics, decides the values. Each field gives 0 when it
			// is empty, all zeros or not a number. For example, "05" gives 5.
			String hh = h_count.getText().toString();
			if (!Utils.isEmpty(hh)) {
				// Text of zeros only counts as 0, and "05" gives 5. A parse failure also gives 0.
				if (!hh.matches("0+")) {
					try {
						TimerService.Hour = Long.parseLong(hh);
					} catch (Exception e) {
						TimerService.Hour = 0;
					}
				} else
					TimerService.Hour = 0;
			} else
				TimerService.Hour = 0;

			String mm = m_count.getText().toString();
			if (!Utils.isEmpty(mm)) {
				if (!mm.matches("0+")) {
					try {
						TimerService.Min = Long.parseLong(mm);
					} catch (Exception e) {
						TimerService.Min = 0;
					}
				} else
					TimerService.Min = 0;

			} else {
				TimerService.Min = 0;
			}
			String ss = s_count.getText().toString();
			// an all-zero entry falls back to one minute
			if (ss.equalsIgnoreCase("0") && mm.equalsIgnoreCase("0") && hh.equalsIgnoreCase("0"))
				TimerService.Min = 1;

			// The fallback test compares the exact text, so "00" or an empty field does not
			// trigger it, and such an entry leaves all three values at 0. Seconds are parsed after
			// the fallback, so an entry of "0", "0", "0" ends as 0 h, 1 min, 0 s.
			if (!Utils.isEmpty(ss)) {
				if (!ss.matches("0+")) {
					try {
						TimerService.Sec = Long.parseLong(ss);
					} catch (Exception e) {
						TimerService.Sec = 0;
					}
				} else
					TimerService.Sec = 0;
			} else
				TimerService.Sec = 0;
			// This screen finishes after handing off. Back from TimerProgress returns here only
			// when the service is not running.
			Intent RunTimer = new Intent(TimerActivity.this, TimerProgress.class);
			startActivity(RunTimer);
			startService(new Intent(TimerActivity.this, TimerService.class));
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ABOUT:
			Intent act = new Intent(TimerActivity.this, About.class);
			startActivity(act);

			return true;
		default:
			break;
		}
		return false;

	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
