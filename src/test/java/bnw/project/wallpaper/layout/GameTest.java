/*
 * Covers the game chooser and the game host activity. The chooser sends a game button through the
 * character picker, or straight to the host when a face is given. The host writes test1 to test4
 * from the member file, takes portrait or landscape by type, and reports type and gap. Its
 * end-of-game calls add stars locally and on the server object within a daily limit. The tests
 * share THEME_PREF files and the app's isGame flag, which the host raises while created and clears
 * on destroy.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.example.buddycongame.BuddyConGame_Android;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import bnw.project.wallpaper.buddycons.R;

// the game's native library is not here: in this package Robolectric lets loading it pass
@Config(instrumentedPackages = "com.example.buddycongame")
public class GameTest extends CharScreens {

	@Test
	public void aGameIsChosenAndStartsWithAFace() throws Exception {
		characters(2, AMY + "Bob\n\n\n\n4\n0\n0\n0\n0\n0\n0\n1\n1\n");
		GameActivity choose = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Without a face, game 5 first opens CharActivity for result in mode 2; the face that
		// comes back is passed to the game with type 5.
		choose.findViewById(R.id.button_game5).performClick();
		Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
		assertEquals(CharActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(2, pick.getIntExtra("mode", 0));
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("face", 4));
		Intent game = shadowOf(choose).getNextStartedActivity();
		assertEquals(BuddyConGame_Android.class.getName(), game.getComponent().getClassName());
		assertEquals(5, game.getIntExtra("type", -1));
		assertEquals(4, game.getIntExtra("face", -1));

		// with a face given, the game starts at once
		GameActivity withFace = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("face", 1)).setup().get();
		// The chooser also finishes after starting the game.
		withFace.findViewById(R.id.button_game2).performClick();
		assertEquals(1, shadowOf(withFace).getNextStartedActivity().getIntExtra("face", -1));
		assertTrue(withFace.isFinishing());
	}

	@Test
	public void theGameHostPreparesTheFaceForItsType() throws Exception {
		// a face with stripes, so that a lens shows
		Bitmap stripes = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// Stripes 4 px wide in two colours, so any warp that moves pixels changes some of them.
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) stripes.setPixel(x, y, x % 8 < 4 ? 0xFFFFCC00 : 0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/member6.fpg")) {
			stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
			// A trailing byte of -16 after the PNG; gameFaceGapJni reads it back signed.
			out.write(-16);
		}
		ActivityController<BuddyConGame_Android> c = Robolectric.buildActivity(BuddyConGame_Android.class,
				new Intent(app, BuddyConGame_Android.class).putExtra("type", 2).putExtra("face", 6)).setup();
		BuddyConGame_Android game = c.get();
		// The host raises isGame while created, and type 2 asks for portrait, where type 3 below
		// asks for landscape.
		assertTrue(app.isGame);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
		// All four prepared images keep the 64 px width.
		for (int i = 1; i <= 4; i++) {
			Bitmap face = BitmapFactory.decodeFile(app.THEME_PREF + "/test" + i + ".png");
			assertEquals(64, face.getWidth());
		}
		// the sphere bends the face, the warp of equal grids leaves it as it was
		assertTrue(sameImage(app.THEME_PREF + "/test2.png", app.THEME_PREF + "/test3.png"));
		assertFalse(sameImage(app.THEME_PREF + "/test1.png", app.THEME_PREF + "/test2.png"));
		// The jni getters report the intent's type and the gap byte, and cppCall_logsth gives back
		// this host.
		assertEquals(2, game.gameTypeJni());
		assertEquals(-16, game.gameFaceGapJni());
		assertEquals(game, BuddyConGame_Android.cppCall_logsth());
		// Tearing the host down clears isGame.
		c.pause().stop().destroy();
		assertFalse(app.isGame);

		BuddyConGame_Android other = Robolectric.buildActivity(BuddyConGame_Android.class,
				new Intent(app, BuddyConGame_Android.class).putExtra("type", 3).putExtra("face", 1)).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, other.getRequestedOrientation());
		// Face 1, which has no member file written here, gives gap 0.
		assertEquals(0, other.gameFaceGapJni());
	}

	/**
	 * Compares every pixel over the first image's size. Both files must decode and the second must
	 * be at least as large, or getPixel throws.
	 */
	static boolean sameImage(String a, String b) {
		Bitmap x = BitmapFactory.decodeFile(a), y = BitmapFactory.decodeFile(b);
		for (int i = 0; i < x.getWidth(); i++) {
			for (int j = 0; j < x.getHeight(); j++) {
				if (x.getPixel(i, j) != y.getPixel(i, j)) return false;
			}
		}
		return true;
	}

	@Test
	public void theGameSendsItsStarsWithinTheDailyCapAndSharesItsScreenshot() throws Exception {
		member("amy@example.com");
		// seq 1 is the account whose stars the server records.
		pref.edit().putString("seq", "1").commit();
		BuddyConGame_Android game = Robolectric.buildActivity(BuddyConGame_Android.class,
				new Intent(app, BuddyConGame_Android.class).putExtra("type", 0).putExtra("face", 0)).setup().get();

		// the game's message
		game.showDialog("Game", "well done");
		idle();
		assertEquals("well done", shadowOf(dialog()).getMessage().toString());
		// Starting a game hides the ads view; it shows again after a game ends.
		game.setGameStartJni();
		idle();
		assertEquals(View.GONE, game.findViewById(R.id.ads).getVisibility());
		// the first game of a day counts too
		assertTrue(game.setGameEndJni(300));
		assertEquals(300, (int) server.stars.get("1"));
		// 300 and then 4800 make 5100 for the day, both in myGameData and on the server.
		assertTrue(game.setGameEndJni(4800));
		idle();
		assertEquals(View.VISIBLE, game.findViewById(R.id.ads).getVisibility());
		assertEquals(5100, pref.getInt("myGameData", 0));
		// A further 100 is refused: the max_star dialog shows and the server total stays at 5100.
		assertFalse(game.setGameEndJni(100));
		idle();
		assertEquals(app.getString(R.string.max_star), shadowOf(dialog()).getMessage().toString());
		assertEquals(5100, (int) server.stars.get("1"));
		// a clock turned back gets nothing either
		pref.edit().putInt("MyYear", Calendar.getInstance().get(Calendar.YEAR) + 1).putInt("myGameData", 0).commit();
		assertFalse(game.setGameEndJni(100));

		// A 40x30 JPEG at screenshot.jpg is the input. After saving, screenshot0.jpg exists under
		// weplli_game on external storage and the save_screenshot toast shows.
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/screenshot.jpg")) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		game.saveScreenShotJni();
		idle();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "weplli_game/screenshot0.jpg").isFile());
		assertEquals(app.getString(R.string.save_screenshot), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The upload call starts a chooser wrapping an ACTION_SEND intent and leaves img_game.jpg
		// in SD_PATH.
		game.facebookUploadJni();
		idle();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(app.SD_PATH + "/img_game.jpg").isFile());
	}
}
