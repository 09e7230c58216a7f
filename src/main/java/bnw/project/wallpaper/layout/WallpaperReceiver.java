/*
 * Broadcast receiver that sets engineCnt to zero in the package-named preferences on every
 * broadcast while isEngine is true.
 */
package bnw.project.wallpaper.layout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WallpaperReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		SharedPreferences common = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Reset the engine counter while the engine is enabled
		if(common.getBoolean("isEngine", true)){
			// getBoolean defaults to true, so the reset also runs before isEngine has ever been
			// written.
			SharedPreferences.Editor e = common.edit();
			e.putInt("engineCnt", 0);
			e.commit();
		}
	}
}
