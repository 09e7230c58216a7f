package bnw.project.wallpaper.buddycons;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import bnw.project.wallpaper.layout.BnWLiveWallpaper;
import bnw.project.wallpaper.layout.CharActivity;
import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.util.BaseActivity;

/**
 * The home screen, opened by the launcher and as the live wallpaper's settings. It readies the
 * app's state that nothing else loads; the first run writes the two default characters.
 */
public class BnWLiveWallpaperSettings extends BaseActivity implements View.OnClickListener {
	private static final String PROJECT_ID = "148381514450";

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

		GCMRegistrar.register(this, PROJECT_ID);
		findViewById(R.id.button_wallpaper).setOnClickListener(this);
		findViewById(R.id.button_characters).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_wallpaper) {
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, BnWLiveWallpaper.class));
			startActivity(intent);
		} else if (v.getId() == R.id.button_characters) {
			startActivity(new Intent(this, CharActivity.class).putExtra("mode", 0));
		}
	}
}
