package com.misatra.transparentscreen;

import android.app.Activity;

/**
 * Helper made by MainActivity with the activity it serves; it holds that activity.
 */
public class SFun {
	private Activity activity;

	public SFun(Activity activity) {
		this.activity = activity;
	}
}
