/* Stand-in for the Mobile Ads SDK's AdListener: the callbacks GAdv overrides. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
