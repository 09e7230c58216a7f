/*
 * Sends a boot broadcast and reads engineCnt from the prefs file named after the package. With no
 * isEngine stored, a count of 3 is reset to 0; with isEngine false, the count stays at 3.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperReceiverTest {

	@Test
	public void aRestartResetsTheEngineCountWhileTheEngineIsOn() {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences pref = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		pref.edit().putInt("engineCnt", 3).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast before the pref is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pref.getInt("engineCnt", -1));

		// The same count is stored again, so the only difference from the first case is isEngine
		// being false.
		pref.edit().putInt("engineCnt", 3).putBoolean("isEngine", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pref.getInt("engineCnt", -1));
	}
}
