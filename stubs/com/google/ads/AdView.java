/*
 * Stand-in for the ad SDK (not the real library, which is not served here): only the members
 * that CTimer calls. It reaches no ad service and never delivers an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** An empty view in the place of a banner. */
public class AdView extends View {

	/**
	 * Ignores size and unit id, unlike the real AdView.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Requests nothing: no ad arrives. */
	public void loadAd(AdRequest request) {
	}

	/** Holds nothing to let go of. */
	public void destroy() {
	}
}
