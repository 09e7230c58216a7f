/*
 * Stand-in for the Tnk ad SDK: no ad network is reached here, so no ad loads; a listener hears
 * "no fill".
 */
package com.tnkfactory.ad;

import android.app.Activity;
import android.util.Log;

public class TnkSession {
	public static final int NO_FILL = -1;

	public static void prepareInterstitialAd(Activity activity, String logicName, TnkAdListener listener) {
		if (listener != null) listener.onFailure(NO_FILL);
	}

	public static void showInterstitialAd(Activity activity) {
		Log.i("Tnk", "no interstitial ad");
	}

	public static void showVideoAd(Activity activity, String logicName) {
		Log.i("Tnk", "no video ad " + logicName);
	}
}
