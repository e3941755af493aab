/*
 * Stand-in for the Mobile Ads SDK's interstitial: no ad network is reached. A load makes it loaded
 * and tells the listener; show() on a loaded one logs it and, with no ad to look at, closes it at
 * once and tells the listener. Each load and show writes one log line.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "interstitial load " + adUnitId + ", test devices " + request.testDevices);
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		Log.i("Ads", "interstitial show " + adUnitId);
		loaded = false;
		listener.onAdClosed();
	}
}
