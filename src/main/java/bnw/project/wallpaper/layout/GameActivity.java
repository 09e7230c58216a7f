/*
 * Shows twelve game buttons and starts the game activity with the chosen game type and a face
 * index. When the launching intent has no face, a click first opens the character screen for a
 * result and the game starts from onActivityResult; otherwise the click starts the game at once
 * and closes this menu. Creation also logs an analytics event, applies the app font and sets up
 * ads.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;

import com.example.buddycongame.BuddyConGame_Android;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibConfig;

public class GameActivity extends AdlibActivity {

	/**
	 * Index of the last clicked button, kept so onActivityResult can pass it on after the
	 * character screen returns.
	 */
	private int selected;
	private int face;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_main);

		// Analasitics
		MyApp application = (MyApp) getApplicationContext();
		application.sendAnalasticJni("main_menu", "game", null);

		ViewGroup g = (ViewGroup) findViewById(android.R.id.content);
		BaseActivity.setGlobalFont(this, g);

		Intent i = getIntent();
		// -1 means no face came with the intent.
		face = i.getIntExtra("face", -1);

		for (int j = 0; j < 12; j++) {
			// Buttons are found by name, so the layout must define button_game0 through
			// button_game11.
			int resID = getResources().getIdentifier("button_game" + j, "id", getPackageName());
			Button button = (Button) findViewById(resID);
			button.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Swaps the background while pressed; returning false lets the click listener
					// still run.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonshape_normal);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
					}
					return false;
				}
			});

			// The index travels in the tag and is read back on click.
			button.setTag(new Integer(j));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selected = (Integer) v.getTag();

					if (face == -1) {
						Intent intent = new Intent(GameActivity.this, CharActivity.class);
						intent.putExtra("sort", 3);
						intent.putExtra("mode", 2);
						startActivityForResult(intent, 1);
					} else {
						Intent intent = new Intent(GameActivity.this, BuddyConGame_Android.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("type", selected);
						intent.putExtra("face", face);
						startActivity(intent);
						finish();
					}
				}
			});
		}
		
		initAds();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 1:
				// Defaults to face 0 when the result lacks the extra; any other result or request
				// code starts nothing.
				int faceIdx = data.getIntExtra("face", 0);
				Intent i = new Intent(GameActivity.this, BuddyConGame_Android.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("type", selected);
				i.putExtra("face", faceIdx);
				startActivity(i);
				break;
			}
		}
	}

	protected void initAds() {
		String pkg = getPackageName();

		// Platforms and key depend on the package name: this package binds one platform, any other
		// binds two.
		if (pkg.equals("bnw.project.wallpaper.buddycons")) {
			AdlibConfig.getInstance().bindPlatform("ADMOB", "test.adlib.project.ads.SubAdlibAdViewAdmob");
			setAdlibKey("YOUR_ADLIB_KEY");
		} else {
			AdlibConfig.getInstance().bindPlatform("ADAM", "test.adlib.project.ads.SubAdlibAdViewAdam");
			AdlibConfig.getInstance().bindPlatform("ADMOB", "test.adlib.project.ads.SubAdlibAdViewAdmob");
			setAdlibKey("YOUR_OTHER_ADLIB_KEY");
		}

		// Ads are shown in the view with id ads.
		setAdsContainer(R.id.ads);
	}
}
