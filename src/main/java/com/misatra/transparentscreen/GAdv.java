/*
 * Loads a full-screen interstitial ad and the bottom banner ad for the activity it is given, and
 * shows the interstitial on request. Both ad requests mark each id from the devices_id string
 * array as a test device. The interstitial is loaded once in the constructor and again each time
 * it is closed, so showAD only has to check whether an ad is ready. The constructor must get an
 * Activity whose layout, already set, holds the banner view.
 */
package com.misatra.transparentscreen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv extends Application {
	private static String TAG = GAdv.class.getSimpleName();
	Activity activity;
	private Context myActivity;
	public InterstitialAd interstitial;

	public GAdv(Context con) {
		myActivity = con;
		// A context that is not an Activity fails this cast, and the banner lookup below needs the
		// activity's content view to be set already.
		activity = (Activity) myActivity;

		interstitial = new InterstitialAd(myActivity);
		interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));

		// Create ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		String[] testers = myActivity.getResources().getStringArray(
				R.array.devices_id);
		// With an empty devices_id array the request carries no test devices.
		for (int i = 0; i < testers.length; i++)
			adRequestBuilder.addTestDevice(testers[i]);

		final AdRequest adRequest = adRequestBuilder.build();
		// Begin loading your interstitial.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				
			}

			@Override
			public void onAdClosed() {
				// Reloads with the same built request so a fresh ad is ready for the next showAD
				// call.
				interstitial.loadAd(adRequest);
			}
		});
		interstitial.loadAd(adRequest);

		// Lookup your message bar AdView in the layout.
		AdView myAdView = activity.findViewById(R.id.adv_bottom);
		// Initiate a generic request to load it with an ad.
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();

		for (int i = 0; i < testers.length; i++)
			adRequestBannerBuilder.addTestDevice(testers[i]);

		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		myAdView.loadAd(adRequestBanner);
	}

	public void showAD(int msec){
		// The Handler binds to the calling thread's looper. Even with msec 0 the check runs later,
		// and an ad that is not loaded by then is skipped with no retry.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (interstitial != null) {
					if (interstitial.isLoaded())
						interstitial.show();
				}
			}
		}, msec);
	}

}
