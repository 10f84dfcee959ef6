/*
 * Shows an about screen: a dialog-styled activity whose title carries the installed version name
 * and whose body is an HTML text of credits and links that can be tapped.
 */
package com.belromex.ctimer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class About extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Holo dialog theme is used only above API 10, and it is set before setContentView so
		// the inflated layout takes it.
		if (Utils.getAndroidVer() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setTheme(android.R.style.Theme_Holo_Dialog);
		}
		setContentView(R.layout.about_form);
	
		TextView text = (TextView) findViewById(R.id.textV);
		setTitle("CTimer ver. " + getAppVer());
		
		text.setTextSize(18);
		text.setText(Html.fromHtml( "SampleSoft <br>Code:Coder A</br> <br>Design:Designer B</br> <br>Translations:Translator C,Translator D</br><br>   </br><br> <a href=\"" + getString(R.string.app_blog) + "\">SampleSoft Blog</a> " +
		"</br><br>   </br><br> <a href=\"http://devsite.example/index/license/0-5\">" + getString(R.string.app_license) + "</a> " + 
		"</br><br>   </br><br> <a href=\"http://devsite.example\">http://devsite.example</a> " + 
		"</br><br>   </br><br>All rights reserved 2012-2013\u00A9 </br>"));
	
		// Without this movement method the anchors in the HTML render but do not respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		Utils.setActivityOrientation(this);
	}
	
	/**
	 * Reads versionName from the package manager; if the lookup fails, the trace is printed and
	 * the title ends with an empty version.
	 */
	private String getAppVer() {
		String MyVer =""; 
		try {
			MyVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		}
	return MyVer;
	}
}
