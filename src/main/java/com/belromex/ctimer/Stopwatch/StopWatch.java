/*
 * Runs a stopwatch screen: a SuperChrono view is started, paused, resumed and reset, lap readings
 * go into a scrolling list, and the laps can be saved to a text file, appended to it, or shared as
 * plain text. The start button switches between startStopWatch and a pause through resetStopWatch,
 * and the second button either records a lap or does a full reset, depending on the static
 * SecStarted flag. A pause is remembered in last_pause, and each stop writes the chronometer value
 * to preferences under "app"/"app_timer"; a fresh start reads that value back only when
 * pref_keep_always is set. Each lap is kept twice, as an inflated row in linLayout and as a string
 * in results_list, and the list feeds every export.
 */
package com.belromex.ctimer.Stopwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belromex.ctimer.About;
import com.belromex.ctimer.MainActivity;
import com.belromex.ctimer.R;
import com.belromex.ctimer.Utils;
import com.belromex.ctimer.ui.stopwatch.SuperChrono;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class StopWatch extends Activity implements View.OnClickListener {

    /**
     * One string per lap, in the form " n reading", in the order recorded; every saved or shared
     * text is built from it, and it is cleared together with laps.
     */
    private List results_list;
    private Button btn_Start;
    private Button btn_Krug;
    private Button btn_Menu;
    private LinearLayout linLayout;
    private ScrollView myScroll;
    private LayoutInflater ltInflater;
    /**
     * Number of laps since the results were last cleared; it numbers each row and is checked
     * against the 500 limit.
     */
    private int laps = 0;

    /**
     * Because the field is static, the running state belongs to the class rather than to one
     * screen, so a new instance created while it is true treats the watch as already running.
     */
    private static boolean SecStarted = false;
    public LinearLayout LinearLayout_bg_sec;

    private SuperChrono mChronometer;
    private KeyguardManager keyguardManager;
    /**
     * Set on every resume; onBackPressed uses it to choose between a confirmation dialog and a
     * plain finish.
     */
    private boolean lock_screen_enabled = false;
    /**
     * elapsedRealtime at the last pause, or 0 when there is nothing to resume; startStopWatch
     * resumes only when it is above 0.
     */
    private long last_pause = 0;
    private AdView adView;

    final int MENU_ABOUT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stopwatch_form);

        results_list = new LinkedList();

        LinearLayout_bg_sec = (LinearLayout) findViewById(R.id.secundomerform_layot);
        LinearLayout_bg_sec
                .setBackgroundResource(Utils.getTimerTheme(StopWatch.this));

        btn_Start = (Button) findViewById(R.id.button_start);
        btn_Start.setOnClickListener(this);

        btn_Krug = (Button) findViewById(R.id.button_krug);
        btn_Krug.setOnClickListener(this);

        btn_Menu = (Button) findViewById(R.id.button_menu);
        btn_Menu.setOnClickListener(this);

        btn_Start.setTypeface(null, Typeface.BOLD);
        btn_Menu.setTypeface(null, Typeface.BOLD);
        btn_Krug.setTypeface(null, Typeface.BOLD);

        mChronometer = (SuperChrono) findViewById(R.id.chronometer);
        mChronometer.setTextColor(Color.parseColor("#ffffff"));

        myScroll = (ScrollView) findViewById(R.id.myscral);

        linLayout = (LinearLayout) findViewById(R.id.linLayout);

        ltInflater = getLayoutInflater();

        keyguardManager = (KeyguardManager) getApplicationContext()
                .getSystemService(KEYGUARD_SERVICE);

        // Keeping the screen on, showing over the lock screen and dismissing the keyguard lets the
        // running watch stay visible while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Utils.setActivityOrientation(StopWatch.this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check means the banner is created and added once, not again on each resume.
        if (!Utils.hasPro(StopWatch.this) && adView == null) {
            adView = new AdView(StopWatch.this, AdSize.BANNER,
                    "YOUR_AD_UNIT_ID");
            LinearLayout layout = (LinearLayout) findViewById(R.id.stopwatch_ad);
            layout.addView(adView);
            adView.loadAd(new AdRequest());
        }

        // The lock state is read again on every resume because it can change between visits to
        // this screen.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            lock_screen_enabled = true; // флаг блокировки экрана
        } else {
            lock_screen_enabled = false;
        }

    }

    /**
     * The three button checks are separate ifs that compare view identity, so a click runs only
     * the branch for the view that was pressed.
     */
    public void onClick(View v) {
        if (v == btn_Menu) {
            AlertDialog.Builder alertDialog;
            // Above GINGERBREAD_MR1 (API 10) the dialog uses the dark Holo theme, and older
            // releases get the default builder; every dialog in this class repeats this choice.
            if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog = new AlertDialog.Builder(StopWatch.this,
                        AlertDialog.THEME_HOLO_DARK);
            } else {
                alertDialog = new AlertDialog.Builder(StopWatch.this);
            }

            alertDialog.setTitle(R.string.sec_menu);

            alertDialog.setItems(R.array.sec_menu_arr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    // Indexes follow the order of sec_menu_arr: 0 opens CTimer.txt in a text
                    // viewer, 1 saves, 2 shares, and 3 saves and then shares.
                    if (i == 0) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        File file = new File(Utils.SD_CARD + "/CTimer.txt");
                        intent.setDataAndType(Uri.fromFile(file), "text/*");

                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (i == 1) {
                        saveResultsToFile(false);
                    }
                    if (i == 2) {
                        shareResults();
                    }
                    if (i == 3) {
                        saveResultsToFile(true);
                    }

                }
            });

            AlertDialog dialog = alertDialog.create();
            dialog.show();

        }
        if (v == btn_Start) {
            if (SecStarted == false) {
                startStopWatch();
                SecStarted = true;
                btn_Start.setText(R.string.sec_pause);
                btn_Krug.setText(R.string.sec_lap);
            } else {
                // A pause passes only stop, so the base and the laps stay in place and the next
                // start resumes from last_pause.
                resetStopWatch(false, true, false);
                SecStarted = false;
                btn_Start.setText(R.string.sec_start);
                btn_Krug.setText(R.string.sec_reset);
            }
        }
        if (v == btn_Krug) {
            // While running, this button records a lap; while paused, it performs the full reset
            // in the else branch.
            if (SecStarted == true) {
                int MAX_LAPS = 500;
                // Laps are added directly, but at exactly 500 a dialog asks first. Past 500 (after
                // "no") they are added directly again.
                if (laps != MAX_LAPS) {
                    addResult();
                } else if (laps == MAX_LAPS) {
                    AlertDialog.Builder alertDialog;
                    if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        alertDialog = new AlertDialog.Builder(StopWatch.this,
                                AlertDialog.THEME_HOLO_DARK);
                    } else {
                        alertDialog = new AlertDialog.Builder(StopWatch.this);
                    }
                    alertDialog.setIcon(R.drawable.clock_mini);
                    alertDialog.setTitle(R.string.app_skip_laps);
                    alertDialog.setCancelable(false);
                    alertDialog.setNegativeButton(R.string.app_str14,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // Keeps all 500 existing rows and adds this one as lap 501.
                                    addResult();
                                }
                            });
                    alertDialog.setPositiveButton(R.string.app_str13,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the rows and resets the counter without stopping the
                                    // watch, so the current reading becomes lap 1.
                                    resetStopWatch(false, false, true);
                                    addResult();
                                }
                            });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                }
            } else {
                btn_Start.setText(R.string.sec_pause);
                // Order matters here: the base is set to now and last_pause to 0, and then the
                // stop sets last_pause to now again. The next start therefore resumes from a base
                // about equal to the pause moment, which shows close to zero. Because the stop
                // also stores the chronometer value, the preference is set back to 0 right after.
                resetStopWatch(true, true, true);
                Utils.PrefWriteLong(StopWatch.this, "app", "app_timer",
                        0);
                mChronometer.setText("00:00:00.00");
                btn_Start.setText(R.string.sec_start);
            }

        }

    }

    /**
     * Passes the same joined lap text to whichever app handles a plain-text ACTION_SEND.
     */
    private void shareResults() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getStringFromResults());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * With no storage available it shows a toast and returns. A missing file is written fresh, and
     * an existing one leads to a rewrite-or-append dialog. The share flag is passed along so that
     * sharing runs only after a write succeeds.
     */
    private void saveResultsToFile(final boolean share) {
        if (!Utils.isSDAval()) {
            Toast.makeText(StopWatch.this, getString(R.string.app_sd_error),
                    Toast.LENGTH_LONG).show();
            return;
        }
        final File file = new File(Utils.SD_CARD, "CTimer.txt");

        if (!file.exists()) {
            try {
                FileOutputStream ofstream = new FileOutputStream(file);
                try {
                    // A new file holds the lap text followed by " \n"; getBytes encodes it in the
                    // platform default charset.
                    ofstream.write(getStringFromResults().getBytes());
                    ofstream.write(" \n".getBytes());
                    ofstream.flush();
                } finally {
                    // Closing in finally releases the stream even if a write fails; the outer
                    // catch then shows the error toast and skips sharing.
                    ofstream.close();
                }
                Toast.makeText(StopWatch.this,
                        getString(R.string.sec_results_saved), Toast.LENGTH_LONG).show();
                if (share) {
                    shareResults();
                }
            } catch (Exception e) {
                Toast.makeText(StopWatch.this, getString(R.string.app_error),
                        Toast.LENGTH_LONG).show();

            }
        } else {
            AlertDialog.Builder alertDialog;
            if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog = new AlertDialog.Builder(StopWatch.this,
                        AlertDialog.THEME_HOLO_DARK);
            } else {
                alertDialog = new AlertDialog.Builder(StopWatch.this);
            }
            alertDialog.setIcon(R.drawable.clock_mini);
            alertDialog.setTitle(R.string.app_file_exists);
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(R.string.app_file_rewrite,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After a successful delete, the recursive call takes the file-absent
                            // branch and writes a new file; if the delete fails, the file still
                            // exists and this dialog is shown again.
                            file.delete();
                            saveResultsToFile(share);
                        }
                    });
            alertDialog.setPositiveButton(R.string.app_file_append,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FileWriter f;
                            try {
                                // The true argument opens the writer in append mode, and each
                                // appended block begins with "[CTimer]" and the current date.
                                f = new FileWriter(Utils.SD_CARD
                                        + "/CTimer.txt", true);

                                try {
                                    f.append("[CTimer] " + Utils.getDate() + " ");
                                    f.append(getStringFromResults() + " \n");
                                    f.flush();
                                } finally {
                                    f.close();
                                }
                                Toast.makeText(
                                        StopWatch.this,
                                        getString(R.string.sec_results_saved),
                                        Toast.LENGTH_LONG).show();
                                if (share) {
                                    shareResults();
                                }

                            } catch (IOException e) {
                                Toast.makeText(StopWatch.this,
                                        getString(R.string.app_error), Toast.LENGTH_LONG)
                                        .show();
                                e.printStackTrace();
                            }

                        }
                    });

            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
    }

    private String getStringFromResults() {
        // Each entry gets a leading newline, so the text starts with one, and an empty list
        // returns "". For example, two laps give "\n 1 00:00:05.12\n 2 00:00:09.40".
        String text = "";
        for (Object aResults_list : results_list) {
            text += "\n" + aResults_list;
        }
        return text;
    }

    private void addResult() {
        // The counter goes up first, so the first lap is numbered 1. The reading is whatever the
        // chronometer shows at that moment, which is the total elapsed time and not the time since
        // the previous lap.
        laps++;
        View item = ltInflater.inflate(R.layout.item, linLayout, false);
        TextView tvName = (TextView) item.findViewById(R.id.tvName);
        TextView tvPosition = (TextView) item.findViewById(R.id.tvPosition);
        String result = mChronometer.getText().toString();

        tvName.setText(" " + laps);
        tvPosition.setText(result);
        results_list.add(" " + laps + " " + result);
        linLayout.addView(item);

        // fullScroll acts before the new row has been laid out, so a posted scrollBy runs after
        // layout to bring the just-added row into view.
        myScroll.fullScroll(ScrollView.FOCUS_DOWN);
        myScroll.post(new Runnable() {
            public void run() {
                myScroll.scrollBy(0, 1500);
            }
        });

    }

    // Сброс секундомера
    public void resetStopWatch(boolean sk_last, boolean stop,
                               boolean sk_results) {

        // The three flags act on their own: sk_last restarts from zero and forgets any pause, stop
        // pauses, and sk_results clears the laps.
        if (sk_last) {
            // Setting the base to the current elapsedRealtime makes the elapsed reading zero.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            last_pause = 0;
        }

        if (stop) {
            stopStopWatch();
        }

        if (sk_results) {

            LinearLayout linLayout = (LinearLayout) findViewById(R.id.linLayout);
            View item;
            item = getLayoutInflater().inflate(R.layout.item, linLayout, false);
            // Removes every lap row from the list on screen.
            linLayout.removeAllViewsInLayout();
            linLayout.addView(item);
            ((ViewManager) item.getParent()).removeView(item);
            // The list and the counter are cleared together, so numbering starts again at 1 and
            // the exports match the screen.
            results_list.clear();
            laps = 0;
        }
    }

    // Останов превиного значения в Базу
    public void stopStopWatch() {
        Log.v("TIMER_VALUE", Long.toString(mChronometer.getValue()));
        // This stored value is what startStopWatch later subtracts from elapsedRealtime when
        // pref_keep_always is on.
        Utils.PrefWriteLong(StopWatch.this, "app", "app_timer",
                mChronometer.getValue());

        // Records when the pause began, so that a resume can shift the base by the length of the
        // pause.
        last_pause = SystemClock.elapsedRealtime();
        mChronometer.stop();
    }

    // Считывание превиного значения из БД
    public void startStopWatch() {

        // Example: base 1000, paused at 6000 (showing 5 s), resumed at 9000; the new base is 1000
        // + 9000 - 6000 = 4000, so at 9000 the reading is still 5 s and it counts on from there.
        if (last_pause > 0) {
            mChronometer.setBase(mChronometer.getBase()
                    + SystemClock.elapsedRealtime() - last_pause);
            mChronometer.start();
        } else {
            // On a fresh start with pref_keep_always on, the base becomes now minus the stored
            // value, so that time already shows as elapsed; otherwise the watch starts from zero.
            if (Utils.PrefReadDefaultB(StopWatch.this, "pref_keep_always",
                    false)) {
                long time = Utils.PrefReadLong(StopWatch.this, "app",
                        "app_timer", 0);
                mChronometer.setBase(SystemClock.elapsedRealtime() - time);
            } else {
                mChronometer.setBase(SystemClock.elapsedRealtime());
            }
            mChronometer.start();
        }
    }

    // Создаем меню
    public boolean onCreateOptionsMenu(Menu menu) {
        // MENU_ABOUT is the only item, and onOptionsItemSelected opens the About screen for it.
        menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
        return true;
    }

    // обработка нажатий на пункты меню
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ABOUT:
                Intent act = new Intent(StopWatch.this, About.class);
                startActivity(act);
                return true;

        }
        // Any other item id returns false, so the system handles it.
        return false;
    }

    // обработка нажатия кн НАЗАД
    @Override
    public void onBackPressed() {
        // SecStarted is cleared only when the screen really goes; "no" keeps it running.
        if (lock_screen_enabled) {
            AlertDialog.Builder alertDialog;
            if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
                alertDialog = new AlertDialog.Builder(StopWatch.this,
                        AlertDialog.THEME_HOLO_DARK);
            } else {
                alertDialog = new AlertDialog.Builder(StopWatch.this);
            }
            alertDialog.setIcon(R.drawable.clock_mini);
            alertDialog.setTitle(R.string.app_str12);
            alertDialog.setCancelable(false);
            // A null listener on the negative button just closes the dialog and leaves the screen
            // open.
            alertDialog.setNegativeButton(R.string.app_str14, null);
            alertDialog.setPositiveButton(R.string.app_str13,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SecStarted = false;
                            MainActivity.exit(StopWatch.this);
                        }
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        } else {
            // Without the lock screen, back leaves the screen at once, with no confirmation.
            SecStarted = false;
            finish();
        }
    }
}
