/*
 * Static helpers shared by the activities: platform checks (API level, mounted storage, tablet
 * screen size, installed pro package), notification clearing, date formatting, file helpers, and
 * turning the chosen theme into a background drawable. Most of it wraps SharedPreferences in two
 * groups. Helpers taking a file name read and write that named private file, while the Default and
 * lower-case helpers use the default preferences that the settings screen writes. A value written
 * with one group is not seen by the other, so a reader must use the same file as its writer.
 */
package com.belromex.ctimer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Utils {
	/**
	 * Resolved once when the class loads, so it holds the storage path as it was at that moment.
	 */
	public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String FILE_NAME ="CTimer.txt";
	
	public static final String MyApp = "market://details?id=com.belromex.ctimer";
	public static final String MyAppPro = "market://details?id=com.belromex.ctimer.pro";
	public static final String MyPackage = "com.belromex.ctimer.pro";
	
	public static final Random random = new Random();
	
	public static void setActivityOrientation(Activity activity){
		// устанавливаем ориентацию активити
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
	}
	
	public static String getDate() { 
		// получаем текущее время (дату)
		// Date parts are joined by colons and the 24-hour time sits in parentheses. Colons make
		// the result unsuitable as a file name on FAT storage.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd(HH:mm:ss)");
		return sdf.format(new Date());
	}
	
	/**
	 * Callers compare this against GINGERBREAD_MR1 (API 10) to choose Holo styles.
	 */
	public static int getAndroidVer() {
		/*
		Значение Уровень API Версия Android 
		9 2.3
		8 2.2
		7 2.1
		6 2.0.1
		5 2.0
		4 1.6
		3 1.5
		*/
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isEmpty(String str) {
	    // True for null, an empty string or exactly one space; two spaces or a tab count as
	    // non-empty.
	    if (str == null || str.equalsIgnoreCase("") || str.equalsIgnoreCase(" ")
				|| str.length() == 0) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isSDAval(){
		// проверяем доступность SD
		String sdState = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(sdState);
	}
	
	public static boolean isTablet(Context context) {
		// Both large and xlarge screens count as tablets.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	public static void clearNotify(Context context) { 
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted.
		notificationManager.cancelAll();
	}
	
	/**
	 * Writes one value chosen by type, matched ignoring case against String, Boolean or int. The
	 * other two value arguments are ignored, and an unknown type writes nothing but still commits.
	 */
	public static void PrefWriteDefault(Context c, String param, String type, boolean val_b, String val_s, int val_i) {
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed_s = prfs.edit(); 
		if(type.equalsIgnoreCase("String")) ed_s.putString(param, val_s);
		if(type.equalsIgnoreCase("Boolean")) ed_s.putBoolean(param, val_b);
		if(type.equalsIgnoreCase("int")) ed_s.putInt(param, val_i);
		ed_s.commit();
	}
	
	public static void PrefWriteBool(Context c, String name, String param, boolean val) {
		// Writes to a named private file, not the default preferences; "rate_bar" and "key" are
		// such files.
		SharedPreferences prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(param,val);
		ed.commit();
	}
	
	public static long PrefReadLong(Context c, String name, String param, long deflt) {
		SharedPreferences shared = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		// The default is returned when the key is absent; this pairs with PrefWriteLong and the
		// same file name.
		return shared.getLong(param,deflt);
	}
	
	public static void PrefWriteLong(Context c, String name, String param, long val) {
		SharedPreferences prefs = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(param,val);
		ed.commit();
	}
	
	public static boolean PrefReadBool(Context c, String name, String param, boolean deflt) {
		SharedPreferences shared = c.getSharedPreferences(name, Context.MODE_PRIVATE);
		return shared.getBoolean(param, deflt);
	}
	
	public static boolean PrefReadDefaultB(Context c, String param, boolean dflt) {
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(c);
		return prfs.getBoolean(param, dflt);
	}
	
	/**
	 * True only when a package with the pro name is installed; otherwise the lookup throws
	 * NameNotFoundException.
	 */
	public static boolean hasPro(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean hash;
        try
        {
            packageManager.getPackageInfo(MyPackage, 0);
            hash = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            hash = false;
        }
        
        return hash;
    } 
	
	/**
	 * Splits on literal dots and returns the last piece: "a.b.mp3" gives "mp3", a name with no dot
	 * comes back whole, and "song." gives "song" because split drops trailing empty parts.
	 */
	public static String getFileExt(String filename) {
		String[] filenameArray = filename.split("\\.");
		return filenameArray[filenameArray.length-1];
	}
	
	public static int getTimerTheme(Context context) { 
		// устанавливаем выбранную тему из настроек
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int theme = R.drawable.blue;
		// Settings store the position in R.array.theme_user, whose first name is "Ocean", so a
		// missing key means "Ocean"; an unrecognised name falls back to blue. Names match ignoring
		// case.
		String themeName = context.getResources().getStringArray(R.array.theme_user)[(int) mPrefs.getLong("pref_theme", 0)];
		if (themeName.equalsIgnoreCase("Black")) theme = R.drawable.black; 
		else if (themeName.equalsIgnoreCase("Red")) theme = R.drawable.red;
		else if (themeName.equalsIgnoreCase("Orange")) theme = R.drawable.orange;
		else if (themeName.equalsIgnoreCase("Yellow")) theme = R.drawable.yellow;
		else if (themeName.equalsIgnoreCase("Green")) theme = R.drawable.green;
		else if (themeName.equalsIgnoreCase("Blue")) theme = R.drawable.blue;
		else if (themeName.equalsIgnoreCase("Violet")) theme = R.drawable.violet;
		else if (themeName.equalsIgnoreCase("Ocean")) theme = R.drawable.ocean;
		else if (themeName.equalsIgnoreCase("Dark ocean")) theme = R.drawable.dark_ocean;
		else if (themeName.equalsIgnoreCase("Space")) theme = R.drawable.cosmos;
		else if (themeName.equalsIgnoreCase("Zele")) theme = R.drawable.zele;
		else if (themeName.equalsIgnoreCase("IOS 7")) theme = R.drawable.ios7t;
		else if (themeName.equalsIgnoreCase("Violet 2")) theme = R.drawable.violet2;
		else if (themeName.equalsIgnoreCase("Ufo")) theme = R.drawable.ufo;
		else if (themeName.equalsIgnoreCase("Blood")) theme = R.drawable.blood;
		
		return theme;
	}
	
	/**
	 * Gives the activity's window the background of the chosen theme.
	 */
	public static void setAppTheme(Activity activity) {
		// Sets the window background, whereas MainActivity sets it on its root layout.
		activity.getWindow().setBackgroundDrawableResource(getTimerTheme(activity));
	}
	
	public static void showInfo(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The file path of a picked file: a file: Uri's own path, or the MediaStore data column of a
	 * content: Uri; null when neither gives one.
	 */
	public static String getPath(Context context, Uri uri) {
		// A file: Uri needs no query, because its path is the file path itself.
		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
		String path = null;
		// A null cursor or no rows leave path null; when a cursor exists, it is closed after at
		// most the first row is read.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			cursor.close();
		}
		return path;
	}
	
	// The read/write helpers below use the default preferences, as PrefReadDefaultB and
	// PrefWriteDefault do.
	public static boolean readBool(Context c, String param, boolean deflt) {
		return PrefReadDefaultB(c, param, deflt);
	}
	
	public static void writeBool(Context c, String param, boolean val) {
		// Goes through PrefWriteDefault with type Boolean, so only val is written.
		PrefWriteDefault(c, param, "Boolean", val, null, 0);
	}
	
	public static long readLong(Context c, String param, long deflt) {
		// Reads the default preferences directly; a key holding another type makes getLong throw
		// ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(c).getLong(param, deflt);
	}
	
	public static void writeLong(Context c, String param, long val) {
		// commit writes synchronously, so the value is stored when this returns.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putLong(param, val).commit();
	}
	
	public static String readString(Context c, String param, String deflt) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(param, deflt);
	}
	
	public static void writeString(Context c, String param, String val) {
		// The boolean and int arguments are fillers that PrefWriteDefault ignores for type String.
		PrefWriteDefault(c, param, "String", false, val, 0);
	}
}
