/*
 * Runs the app's main menu: buttons start the stopwatch, timer setup, settings and about screens,
 * and the background follows the chosen theme each time the screen returns. Pressing back does not
 * leave at once. It raises two counters kept in a private preferences file and, depending on them
 * and on saved click flags, shows a rate prompt, a prompt to get the pro version, or a close
 * dialog. Each prompt leads on to the close dialog or to exit, which stops the timer service when
 * timers run, clears notifications, finishes the activity and kills the process.
 */
package com.belromex.ctimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belromex.ctimer.ui.PrefsActivity;
import com.belromex.ctimer.ui.stopwatch.StopWatchActivity;
import com.belromex.ctimer.ui.timer.TimerActivity;
import com.belromex.ctimer.ui.timer.TimerService;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout LinearLayout_bg_menu;
	private Button btn_Secundomer;
	private Button btn_Timer;
	private Button btn_bg_color;
	private Button btn_us;
	private Button btn_Settings;
	
	final int MENU_ABOUT = 1;
	
	public static final String AD_ID = "YOUR_AD_ID";
	public static final String AD_UNIT_ID_GOES_HERE = "YOUR_AD_UNIT_ID";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_form);
 		        
        btn_Secundomer = (Button) findViewById(R.id.button_secundomer); 
        btn_Timer = (Button) findViewById(R.id.button_timer);   
        btn_Settings = (Button) findViewById(R.id.button_settings);
        
        btn_Secundomer.setOnClickListener(this);
        btn_Timer.setOnClickListener(this);
        btn_Settings.setOnClickListener(this);
        btn_Secundomer.setTypeface(null, Typeface.BOLD);
		btn_Timer.setTypeface(null, Typeface.BOLD);
		btn_Settings.setTypeface(null, Typeface.BOLD);         

        btn_bg_color = (Button) findViewById(R.id.button_form_bg); 
        btn_bg_color.setOnClickListener(this);
        
		// Settings (ui.PrefsActivity) store the own sound under these names.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String str_name = mPrefs.getString("sound_path", "");
		boolean own_sound = mPrefs.getBoolean("pref_own_s", false);
		
		File fl = new File(str_name);
		// An empty stored path gives a File that does not exist, so with own sound on and nothing
		// picked the warning shows too; the single & evaluates both sides.
		if (!fl.exists() & own_sound) Toast.makeText(this, getString(R.string.timer_no_song_select), Toast.LENGTH_LONG).show();
		
		Utils.setActivityOrientation(this);     
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// The layout is looked up and themed on every resume rather than once in onCreate, so a
		// theme changed in settings shows when the user comes back.
		LinearLayout_bg_menu = (LinearLayout)findViewById(R.id.relativelayout);
		LinearLayout_bg_menu.setBackgroundResource(Utils.getTimerTheme(this));
	}
    
    public void onClick(View v) {
        // These are separate ifs rather than else-if; a view matches at most one button, so only
        // one screen starts.
        if (v == btn_bg_color)
        {
        	Intent act = new Intent(this, About.class);
        	startActivity(act);
        }
        if (v == btn_Secundomer)
        {
        	Intent RunSec = new Intent(this, StopWatchActivity.class);
        	startActivity(RunSec);
        }
        if (v == btn_Timer) 
        {
        	// Several timers can run at once, each reached through its own notification, so the
        	// setup screen always opens.
        	Intent RunTimer = new Intent(this, TimerActivity.class);
        	startActivity(RunTimer);
        	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit); 
		}
        if (v == btn_Settings) {
			Intent IntEnt = new Intent(this, PrefsActivity.class);
			startActivity(IntEnt);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit); 
		}
    }
    
    /**
     * Back never finishes directly; leaving always goes through the dialogs chosen in
     * showQueryExitDialogs.
     */
    public void onBackPressed() {
    	showQueryExitDialogs();
    }
    
    private void showQueryExitDialogs() {
    	int LaunchRate;
    	int LaunchBuy;
    	
    	SharedPreferences prefs = getSharedPreferences("app_query_dialogs", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	LaunchRate = prefs.getInt("num_launch_rate", 0);
    	LaunchBuy = prefs.getInt("num_launch_buy", 0);
    	// Both counters go up by one per back press and are saved before any dialog shows.
    	LaunchBuy += 1;
    	LaunchRate += 1;
    	editor.putInt("num_launch_rate", LaunchRate); editor.putInt("num_launch_buy", LaunchBuy);
    	editor.commit(); 
    	
    	boolean KeyClicked = Utils.PrefReadBool(this, "key", "clicked", false);
    	boolean RateClicked = Utils.PrefReadBool(this, "rate_bar", "clicked", false);
    	
    	// The rate prompt has priority. From 0, the 8th press shows it and resets only the rate
    	// counter, which reaches 8 again eight presses later unless its Rate button set
    	// rate_bar/clicked. The buy counter keeps counting, so with both at 0 the 12th press finds
    	// rate at 4 and buy at 12, and the buy prompt shows if key/clicked is false and the pro
    	// package is absent.
    	if (LaunchRate >= 8 & !RateClicked) {
    		LaunchRate = 0;
    		showQueryRate();
    	} else if (LaunchBuy >= 12 & !KeyClicked) { 
    		// With pro installed the buy counter is not reset, so every later press at 12 or more
    		// goes straight to the close dialog.
    		if (!Utils.hasPro(this)) {
    			LaunchBuy = 0;
    			showQueryBuy();
    		} else showCloseDialog();
    		
       	} else showCloseDialog();
    	
    	// This second write stores any reset made above; it runs right after show() returns, not
    	// after the user answers a dialog.
    	editor.putInt("num_launch_rate", LaunchRate); editor.putInt("num_launch_buy", LaunchBuy);
    	editor.commit();
    	
    }
    
    /**
     * There are three choices: the negative button has no listener and only dismisses; the neutral
     * one finishes this activity and leaves the process and any timer service alive; the positive
     * one runs exit.
     */
    private void showCloseDialog() {
    	
    	AlertDialog.Builder alertDialog;
    	if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
    		alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} else {
			alertDialog = new AlertDialog.Builder(this);
		}
		alertDialog.setIcon(R.drawable.clock_mini);
		alertDialog.setTitle(R.string.app_str12);
		alertDialog.setCancelable(false);
		
		alertDialog.setNegativeButton(R.string.app_str14, null );
		
		alertDialog.setNeutralButton(getString(R.string.app_hide_report), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    
				finish();
				
			}});
		
		alertDialog.setPositiveButton(R.string.app_str13, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	           		
	        	MainActivity.exit(MainActivity.this);
	        	
	        }});
		
		AlertDialog dialog = alertDialog.create();
		dialog.show();
    }
    
    private void showQueryRate() {
    	
    	AlertDialog.Builder alertDialog;
		if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} else {
			alertDialog = new AlertDialog.Builder(this);
		}
		alertDialog.setIcon(R.drawable.clock_mini);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(getString(R.string.app_rate));
		
		// Declining sets no flag, so the rate prompt returns after eight more back presses.
		alertDialog.setNegativeButton(R.string.app_str14,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	showCloseDialog();
              
            }});
		
		alertDialog.setPositiveButton(R.string.app_rate, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// The flag is written before the store link is tried, so the prompt stops even if
	        	// the link cannot open.
	        	Utils.PrefWriteBool(MainActivity.this, "rate_bar", "clicked", true);
	        	// With no app store to open the link, the exit still runs.
	        	try {
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MyApp)));
	        	} catch (ActivityNotFoundException e) {
	        	}
	        	MainActivity.exit(MainActivity.this);
	       }});
		
		AlertDialog dialog = alertDialog.create();
		dialog.show();
		Utils.PrefWriteBool(this, "rate_bar", "rate", true);
    }
    
    private void showQueryBuy() {
    	
    	AlertDialog.Builder alertDialog;
		if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} else {
			alertDialog = new AlertDialog.Builder(this);
		}
		alertDialog.setTitle(getString(R.string.app_buy_key));
		alertDialog.setMessage(getString(R.string.app_query_buy));
		alertDialog.setIcon(getResources().getDrawable(R.drawable.ctimer_mini));
		alertDialog.setCancelable(false);
		
		alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	// Writing false here lets the buy prompt come back after twelve more presses; the
            	// neutral and positive buttons write true, and the prompt stops for good.
            	Utils.PrefWriteBool(MainActivity.this, "key", "clicked", false);
            	showCloseDialog();
            	
            }});
		
		alertDialog.setNeutralButton(getString(R.string.app_hide_report), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    
				Utils.PrefWriteBool(MainActivity.this, "key", "clicked", true);
				showCloseDialog();
				
			}});
		
		alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Utils.PrefWriteBool(MainActivity.this, "key", "clicked", true);
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MyAppPro)));
	        	MainActivity.exit(MainActivity.this);
	       }});
		
		AlertDialog dialog = alertDialog.create();
		dialog.show();
		Utils.PrefWriteBool(this, "key", "key", true);
    }
    
    /**
     * This exit path takes any activity. The service is stopped only when it reports running
     * timers, all of the app's notifications are cancelled, and the process is killed last because
     * nothing after killProcess runs.
     */
    public static void exit(Activity activity) {
    	if (TimerService.getTimersCount() > 0)
    		activity.stopService(new Intent(activity, TimerService.class));
		Utils.clearNotify(activity);
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(0, MENU_ABOUT, 0, R.string.menu_about); // группа, id, порядок, заголовок
	
	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
	// Returns false for items not added here so the framework can handle them.
	boolean result = true;
	
	switch(item.getItemId())
	{
	case MENU_ABOUT:
		{
			Intent act = new Intent(this, About.class);
			startActivity(act);
			break;
		}
	default:
		result = false;
		break;
	}
	
	return result;
	}
   
}
