/*
 * Stand-in for the ad SDK (not the real library, which is not served here): only the members
 * that CTimer calls. It reaches no ad service and never delivers an ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	/** Never called: no ad is ever loaded. */
	public void onAdLoaded() {
	}
}
