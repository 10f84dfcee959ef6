/*
 * Stand-in for the ad SDK (not the real library, which is not served here): only the members
 * that CTimer calls. It reaches no ad service and never delivers an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** Requests nothing: the ad never loads and the listener is never called. */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Fixed false; the real ad reports true once loaded.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
