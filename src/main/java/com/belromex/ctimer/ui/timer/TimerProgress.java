/*
 * Shows the remaining time of one timer from TimerService, found by the id in the launching
 * intent, and lets the user pause, continue or stop it. A background thread reads the timer once a
 * second and posts its time text to the main thread, closing the screen once the timer reaches its
 * finished state. Each resume and each continue start a new poller after interrupting the old one;
 * pause and onDestroy interrupt it. The window flags let the screen appear over the lock screen
 * and turn the display on.
 */
package com.belromex.ctimer.ui.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;
import com.belromex.ctimer.MainActivity;

public class TimerProgress extends AppCompatActivity implements
		android.view.View.OnClickListener {

	private Button btn_pause, btn_stop;
	private TextView timer_v;
	private int rec_id;
	/**
	 * Holds the current poller; it is null after a pause until continue or the next resume starts
	 * another.
	 */
	private Thread update_thread;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Utils.setAppTheme(this);
		setContentView(R.layout.timer_progress);
		btn_pause = (Button) findViewById(R.id.button_pause);
		btn_pause.setOnClickListener(this);
		btn_stop = (Button) findViewById(R.id.stop_button);
		btn_stop.setOnClickListener(this);
		timer_v = (TextView) findViewById(R.id.TimerView);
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
			String title = bundle_intent.getStringExtra("timer_description");
			// A missing id reads as 0.
			rec_id = bundle_intent.getIntExtra("id_value", 0);
			actionBar.setTitle(title);
			if (TimerService.getTimersCount() > 0) {
				// If no timer matches the id, the pause button keeps its layout label.
				TimerService.CTimerTask timer = TimerService.getTimers().get(rec_id);
				if (timer != null) {
					// state 1: timer is running
					if (timer.state == 1) {
						btn_pause.setText(getString(R.string.app_pause));
					} else {
						btn_pause.setText(getString(R.string.app_continue));
					}
				}
			}
		}
		// A new polling thread is started on every resume, in place of the one before.
		initUpdateThread();
	}

	private void initUpdateThread() {
		// A background thread polls the timer, and views are updated only through runOnUiThread on
		// the main thread. A poller still running is stopped first, so only one ever polls.
		if (update_thread != null) {
			update_thread.interrupt();
		}
		update_thread = new Thread(new Runnable() {
			// Looked up once, while its state is read again on every pass, so the loop sees pauses
			// and the end of the countdown as they happen.
			private TimerService.CTimerTask current;

			@Override
			public void run() {
				try {
					if (TimerService.getTimersCount() > 0) {
						current = TimerService.getTimers().get(rec_id);
						if (current != null) {
							// state 3: timer has finished
							while (current.state != 3) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										timer_v.setText(current.getTime());
									}
								});
								try {
									// An interrupt that arrives between sleeps still ends the
									// thread, because the next sleep throws at once while the
									// interrupted flag is set.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									return;
								}
							}
							// Runs once when the loop sees the finished state; it shows the start
							// text and closes the screen.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									timer_v.setText(getString(
											R.string.app_timestart));
									finish();
								}
							});
						}
					}
				} catch (Exception e) {	
				}
			}
		});
		update_thread.start();
	}

	@Override
	public void onClick(View view) {
		if (view == btn_pause) {
			if (TimerService.getTimersCount() > 0) {
				TimerService.CTimerTask current = TimerService.getTimers().get(rec_id);
				if (current != null) {
					if (current.state == 1) {
						btn_pause.setText(getString(R.string.app_continue));
						TimerService.getTimers().get(rec_id).pauseTimer();
						// Stopping the poller freezes the display at its last value while paused;
						// continue calls resumeTimer and then starts a fresh poller.
						update_thread.interrupt();
						update_thread = null;
					} else {
						btn_pause.setText(getString(R.string.app_pause));
						current.resumeTimer();
						initUpdateThread();
					}
				}
			}
		}

		if (view == btn_stop) {
			if (TimerService.getTimersCount() > 0) {
				TimerService.CTimerTask current = TimerService.getTimers().get(rec_id);
				if (current != null) {
					current.stopTimer();
				}
			}
			timer_v.setText(getString(R.string.app_timestart));
			// Stop opens MainActivity rather than going back to whatever screen was below.
			Intent intent = new Intent(TimerProgress.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (update_thread != null) {
			// Interrupting here ends the poller at its next sleep, so it stops posting updates to
			// a destroyed screen.
			update_thread.interrupt();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
