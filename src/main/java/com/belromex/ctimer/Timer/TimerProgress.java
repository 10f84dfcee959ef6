/*
 * Countdown display screen. onCreate publishes this screen, its time TextView and its stop button
 * through public statics, and onDestroy clears them. The first text is built from
 * TimerService.LocalHour, LocalMin and LocalSec, with each part padded to two digits. The pause
 * and stop buttons start or stop TimerService, guided by its isServiceStarted and isPaused flags.
 * A banner ad is added unless Utils.hasPro says otherwise.
 */
package com.belromex.ctimer.Timer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belromex.ctimer.About;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class TimerProgress extends Activity implements View.OnClickListener {

	/**
	 * These statics point to the newest instance and are set in onCreate.
	 */
	public static Activity this_activity = null;

	public static TextView timer_v;

	private LinearLayout LinearLayout_bg_ctimer_pr;

	public static Button btn_stop;
	private Button btn_pause;
	private AdView adview;
	final int MENU_ABOUT = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_form);
		this_activity = this;
		LinearLayout_bg_ctimer_pr = (LinearLayout) findViewById(R.id.layout_base);
		LinearLayout_bg_ctimer_pr.setBackgroundResource(Utils.getTimerTheme(this));
		btn_pause = (Button) findViewById(R.id.button_pause);
		btn_pause.setOnClickListener(this);
		btn_stop = (Button) findViewById(R.id.stop_button);
		btn_stop.setOnClickListener(this);
		timer_v = (TextView) findViewById(R.id.TimerView);
		String str_h, str_m, str_s;
		// Values below 10 get a leading zero, so 5 becomes "05". Larger values are shown in full,
		// so 123 stays "123".
		if (TimerService.LocalHour < 10)
			str_h = "0" + Long.toString(TimerService.LocalHour);
		else
			str_h = Long.toString(TimerService.LocalHour);
		if (TimerService.LocalMin < 10)
			str_m = "0" + Long.toString(TimerService.LocalMin);
		else
			str_m = Long.toString(TimerService.LocalMin);
		if (TimerService.LocalSec < 10)
			str_s = "0" + Long.toString(TimerService.LocalSec);
		else
			str_s = Long.toString(TimerService.LocalSec);
		timer_v.setText(str_h + ":" + str_m + ":" + str_s);
		timer_v.setTextColor(Color.WHITE);
		btn_stop.setTypeface(null, Typeface.BOLD);
		btn_pause.setTypeface(null, Typeface.BOLD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The screen stays on and is shown over the lock screen while the countdown runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Utils.setActivityOrientation(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!Utils.hasPro(this)) {
			// The null check means each instance adds only one banner, however many times it
			// resumes.
			if (adview == null) {
				adview = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
				LinearLayout layout = (LinearLayout) findViewById(R.id.lyot);
				layout.addView(adview);
				adview.loadAd(new AdRequest());
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Pause sets isPaused before stopping the service. Resume works only while isPaused is
		// set, so pressing pause after a full stop does nothing.
		if (v == btn_pause) {
			if (TimerService.isServiceStarted) {
				if (!TimerService.isPaused) {
					TimerService.isPaused = true;
					Intent intent = new Intent(TimerProgress.this, TimerService.class);
					stopService(intent);
					btn_pause.setText(R.string.app_str8);
				}
			} else {
				if (TimerService.isPaused) {
					startService(new Intent(this, TimerService.class));
					btn_pause.setText(R.string.app_str9);
				}

			}

		}
		if (v == btn_stop) {
			if (TimerService.isServiceStarted) {
				Intent intent = new Intent(TimerProgress.this, TimerService.class);
				stopService(intent);
				btn_stop.setText(R.string.app_str10);
			} else {
				// Restart after a stop clears isPaused and also resets the pause button's label.
				TimerService.isPaused = false;
				startService(new Intent(TimerProgress.this, TimerService.class));
				btn_stop.setText(R.string.app_str11);
				btn_pause.setText(R.string.app_str9);
			}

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
			Intent act = new Intent(TimerProgress.this, About.class);
			startActivity(act);
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// The statics let go of this screen once it is gone; TimerService checks them for null.
		if (this_activity == this) {
			// The identity check stops an older instance that is destroyed after a newer one's
			// onCreate from clearing the newer one's references.
			this_activity = null;
			timer_v = null;
			btn_stop = null;
		}
		// Each instance destroys its own banner, whatever the check above found.
		if (adview != null)
			adview.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With the service stopped, Back returns to the setup screen with a zoom transition. While
		// it runs, Back only closes this screen, and nothing here stops the service.
		if (!TimerService.isServiceStarted) {
			Intent intent = new Intent(this, TimerActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			finish();
		} else {
			finish();
		}
	}
}
