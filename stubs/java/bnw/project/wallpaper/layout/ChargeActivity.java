/*
 * Stand-in for the ad offerwall that pays free carrots. No ad network is reached here, so it
 * earns nothing: pref "reward" stays as it is, and the screen closes at once.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.os.Bundle;

public class ChargeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
