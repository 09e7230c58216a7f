/*
 * Stand-in for the Adlib ad SDK's activity: no ad network is reached here, so no banner is shown
 * in the container; the calls are logged.
 */
package com.mocoplex.adlib;

import android.app.Activity;
import android.util.Log;

public class AdlibActivity extends Activity {
	protected void setAdlibKey(String key) {
		Log.i("Adlib", "key " + key);
	}

	protected void setAdsContainer(int viewId) {
		Log.i("Adlib", "no ad for container " + viewId);
	}
}
