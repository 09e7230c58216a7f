package bnw.project.wallpaper.buddycons;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.File;

import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.util.BaseActivity;

/**
 * The home screen, opened by the launcher and as the live wallpaper's settings. It readies the
 * app's state that nothing else loads; the first run writes the two default characters.
 */
public class BnWLiveWallpaperSettings extends BaseActivity {
	private MyApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		app = (MyApp) getApplication();
		if (!new File(app.THEME_PREF + "/chardata2.dat").isFile()) {
			app.removeAllData(this);
		}

		SharedPreferences pref = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		app.seq = pref.getString("seq", "");
		app.isConnect = app.seq.length() > 0;
		app.MAX_SLOT = pref.getInt("char_slot", 2);
		app.carrot = pref.getInt("carrot", 0);
		app.loadCharData();
	}
}
