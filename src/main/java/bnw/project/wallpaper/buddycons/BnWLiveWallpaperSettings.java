/*
 * Runs the home screen. On create it loads the member's seq, slot count and carrot balance from
 * the package's private preferences into the shared MyApp, loads the characters, registers for GCM
 * pushes and wires each button to the screen it opens. A launch intent can carry extras that send
 * the user straight on to a gift, acticon, game or reply screen, and so can a later intent handed
 * to this instance. After a successful login, a worker thread downloads the member's purchases,
 * saved characters and carrot balance. A UI-thread block then applies them, reloads the characters
 * and raises MyApp's refresh flags.
 */
package bnw.project.wallpaper.buddycons;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

import bnw.project.wallpaper.layout.ActiconActivity;
import bnw.project.wallpaper.layout.ActiconMainActivity;
import bnw.project.wallpaper.layout.BackActivity;
import bnw.project.wallpaper.layout.BnWLiveWallpaper;
import bnw.project.wallpaper.layout.CharActivity;
import bnw.project.wallpaper.layout.CommunityNewActivity;
import bnw.project.wallpaper.layout.DisplayActivity;
import bnw.project.wallpaper.layout.GameActivity;
import bnw.project.wallpaper.layout.GiftActivity;
import bnw.project.wallpaper.layout.InAppActivity;
import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.layout.PhotoZoneActivity;
import bnw.project.wallpaper.layout.ShopActivity;
import bnw.project.wallpaper.layout.SignUpActivity;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;

/**
 * The home screen, opened by the launcher and as the live wallpaper's settings. It readies the
 * app's state that nothing else loads; the first run writes the two default characters.
 */
public class BnWLiveWallpaperSettings extends BaseActivity implements View.OnClickListener {
	/**
	 * Passed to GCMRegistrar.register on every create.
	 */
	private static final String PROJECT_ID = "148381514450";
	/**
	 * Request code of the SignUpActivity launch; onActivityResult acts only on this code together
	 * with RESULT_OK.
	 */
	private static final int REQUEST_LOGIN = 1;

	/**
	 * The application object, shared with the wallpaper engines; this class writes its seq,
	 * isConnect, MAX_SLOT, carrot and refresh fields.
	 */
	private MyApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		app = (MyApp) getApplication();
		// A missing chardata2.dat under THEME_PREF is taken as a first run; removeAllData has to
		// run before loadCharData below reads the characters.
		if (!new File(app.THEME_PREF + "/chardata2.dat").isFile()) {
			app.removeAllData(this);
		}

		SharedPreferences pref = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		// An empty seq means no member is signed in: "" has length 0, so isConnect is false.
		app.seq = pref.getString("seq", "");
		app.isConnect = app.seq.length() > 0;
		// Two slots unless a login has stored a larger char_slot; the balance starts at 0 until a
		// login stores one.
		app.MAX_SLOT = pref.getInt("char_slot", 2);
		app.carrot = pref.getInt("carrot", 0);
		app.loadCharData();

		GCMRegistrar.register(this, PROJECT_ID);
		findViewById(R.id.button_wallpaper).setOnClickListener(this);
		findViewById(R.id.button_characters).setOnClickListener(this);
		findViewById(R.id.button_game).setOnClickListener(this);
		findViewById(R.id.button_backgrounds).setOnClickListener(this);
		findViewById(R.id.button_photo_zone).setOnClickListener(this);
		findViewById(R.id.button_display).setOnClickListener(this);
		findViewById(R.id.button_acticons).setOnClickListener(this);
		findViewById(R.id.button_community).setOnClickListener(this);
		findViewById(R.id.button_shop).setOnClickListener(this);
		findViewById(R.id.button_carrots).setOnClickListener(this);
		findViewById(R.id.button_login).setOnClickListener(this);
		// Handles the launch intent; a later intent delivered to this instance goes through
		// onNewIntent instead.
		openPushed(getIntent());
	}

	@Override
	protected void onDestroy() {
		// the screens load the characters again when the list is empty, and the wallpaper's menu waits for that
		app.saveAddr.clear();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() would still return the launch intent, so the new one is passed on directly.
		openPushed(intent);
	}

	/** The screen that a push, the wallpaper or another screen asked for. */
	private void openPushed(Intent intent) {
		// Checked in order, so the first match wins: isPush 1 opens the gift screen, 2 the acticon
		// screen, and only without either are face and then id looked at. With none of these
		// extras nothing opens and the home screen stays.
		if (intent.getIntExtra("isPush", 0) == 1) {
			startActivity(new Intent(this, GiftActivity.class));
		} else if (intent.getIntExtra("isPush", 0) == 2) {
			startActivity(new Intent(this, ActiconMainActivity.class));
		} else if (intent.hasExtra("face")) {
			// a game with the face of the character the wallpaper's menu was opened on
			startActivity(new Intent(this, GameActivity.class).putExtra("face", intent.getIntExtra("face", 0)));
		} else if (intent.getStringExtra("id") != null) {
			// a reply to a friend, with an acticon
			startActivity(new Intent(this, ActiconActivity.class).putExtra("id", intent.getStringExtra("id")).putExtra("name", intent.getStringExtra("name")));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login or another request code leaves every state unchanged.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
			app.isConnect = true;
			// the member's purchases first, so that the saved characters find their clothes
			LoadingDialog.show(this, 1);
			// The blocking network calls run off the UI thread; preferences and app fields are
			// written only inside the runOnUiThread block.
			new Thread() {
				public void run() {
					// The two downloads finish in turn before the saved data is requested.
					app.downloadAllData(BnWLiveWallpaperSettings.this, 0);
					app.downloadAllData(BnWLiveWallpaperSettings.this, 1);
					RequestParams params = new RequestParams("seq", app.seq);
					// Both answers are final so that the UI runnable can read them.
					final String saved = HTTPConnector.send(app.infoUrl + "load_data_final.php", params);
					// adding no carrots answers the member's balance
					params.put("carrot", "0");
					// params still carries seq, so this request sends seq together with carrot 0.
					final String carrot = HTTPConnector.send(app.infoUrl + "send_carrot_data.php", params);
					runOnUiThread(new Runnable() {
						public void run() {
							LoadingDialog.dismiss();
							SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE).edit();
							// An empty answer keeps the balance loaded in onCreate; otherwise the
							// answer has to be a plain integer string.
							if (carrot.length() > 0) {
								app.carrot = Integer.parseInt(carrot);
								editor.putInt("carrot", app.carrot);
							}
							try {
								JSONArray array = new JSONArray(saved);
								// Each saved entry whose body is below 10 counts as a slot, and
								// the slot count only grows. With 2 stored, 3 such entries give 3,
								// while 1 entry keeps 2.
								int slots = 0;
								for (int i = 0; i < array.length(); i++) {
									if (array.getJSONObject(i).getInt("body") < 10) slots++;
								}
								app.MAX_SLOT = Math.max(app.MAX_SLOT, slots);
								editor.putInt("char_slot", app.MAX_SLOT);
								if (array.length() > 0) {
									app.receiveSaveData(BnWLiveWallpaperSettings.this, array);
								} else {
									// a new member keeps the default characters, now sent under the member's seq
									app.saveCharData(BnWLiveWallpaperSettings.this);
								}
							} catch (JSONException e) {
								// A reply that is not a JSON array skips the slot and character
								// update, but the carrot value, the commit and the reload below
								// still happen.
								e.printStackTrace();
							}
							// Preferences are written before the characters are reloaded.
							editor.commit();
							app.loadCharData();
							// Set last, once the reload has finished.
							app.refreshData = app.refreshChar = app.refreshMode = true;
						}
					});
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		// Opens the system live-wallpaper chooser with BnWLiveWallpaper preselected.
		if (v.getId() == R.id.button_wallpaper) {
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, BnWLiveWallpaper.class));
			startActivity(intent);
		} else if (v.getId() == R.id.button_characters) {
			startActivity(new Intent(this, CharActivity.class).putExtra("mode", 0));
		} else if (v.getId() == R.id.button_game) {
			startActivity(new Intent(this, GameActivity.class));
		} else if (v.getId() == R.id.button_backgrounds) {
			startActivity(new Intent(this, BackActivity.class));
		} else if (v.getId() == R.id.button_photo_zone) {
			startActivity(new Intent(this, PhotoZoneActivity.class));
		} else if (v.getId() == R.id.button_display) {
			startActivity(new Intent(this, DisplayActivity.class));
		} else if (v.getId() == R.id.button_acticons) {
			startActivity(new Intent(this, ActiconMainActivity.class));
		} else if (v.getId() == R.id.button_community) {
			startActivity(new Intent(this, CommunityNewActivity.class));
		} else if (v.getId() == R.id.button_shop) {
			startActivity(new Intent(this, ShopActivity.class));
		} else if (v.getId() == R.id.button_carrots) {
			startActivity(new Intent(this, InAppActivity.class));
		} else if (v.getId() == R.id.button_login) {
			// Only this launch reports back, through onActivityResult under REQUEST_LOGIN.
			startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_LOGIN);
		}
	}
}
