/*
 * Stand-in for the Mobile Ads SDK's banner view: no ad network is reached. It takes its place in
 * the layout and logs each load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner load, test devices " + request.testDevices);
	}
}
