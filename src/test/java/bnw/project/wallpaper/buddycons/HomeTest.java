/*
 * Robolectric tests of the home activity BnWLiveWallpaperSettings. setUp starts a BuddyServer and
 * points MyApp's infoUrl and dataUrl at it before any activity is built. Each test then builds the
 * home activity and checks the app state it loads, the save files it writes, and the intents it
 * starts. tearDown calls Workers.finish before stopping the server.
 */
package bnw.project.wallpaper.buddycons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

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
import bnw.project.wallpaper.layout.ShopActivity;
import bnw.project.wallpaper.layout.SignUpActivity;
import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.layout.PhotoZoneActivity;
import stubserver.BuddyServer;
import stubserver.Workers;

/**
 * NATIVE graphics mode makes Robolectric draw with its real native graphics rather than shadow
 * stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
	private BuddyServer server;
	private MyApp app;

	/**
	 * The URLs must be set before an activity is built, or its requests would not reach this
	 * server.
	 */
	@Before
	public void setUp() throws Exception {
		server = BuddyServer.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.infoUrl = server.infoUrl();
		app.dataUrl = server.dataUrl();
	}

	@After
	public void tearDown() throws Exception {
		Workers.finish();
		server.stop();
	}

	@Test
	public void startReadiesTheAppState() throws Exception {
		// Writes a single thirteen-line character record before start-up, so loading reads an
		// existing save instead of writing defaults.
		try (FileWriter w = new FileWriter(app.THEME_PREF + "/chardata2.dat")) {
			w.write("Ann\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n");
		}
		// After start-up, the stored seq must mark the app as connected and char_slot must become
		// MAX_SLOT. saveAddr must then hold four entries, matching char_slot rather than the one
		// record in the file.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("seq", "7").putInt("char_slot", 4).putInt("carrot", 12).commit();

		// setup() drives the activity through create, start and resume, which is when the state is
		// loaded.
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup();

		assertEquals("7", app.seq);
		assertTrue(app.isConnect);
		assertEquals(4, app.MAX_SLOT);
		assertEquals(12, app.carrot);
		assertEquals(4, app.saveAddr.size());
		assertEquals("Ann", app.saveAddr.get(0).name);
		assertEquals(1, app.CUR_CHAR);
	}

	@Test
	public void firstRunWritesTheTwoDefaultCharacters() throws Exception {
		// With no save file and no seq preference, this is a first run.
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup();

		File data = new File(app.THEME_PREF + "/chardata2.dat");
		String written = new String(Files.readAllBytes(data.toPath()));
		// The file holds two thirteen-line records, one per default character, each with its own
		// list file.
		assertEquals("BuddyCon\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n" + "Weplli\n\n\n\n1\n1\n3\n0\n0\n0\n0\n1\n1\n", written);
		assertTrue(new File(app.SD_PATH + "/list0.pdt").isFile());
		assertTrue(new File(app.SD_PATH + "/list1.pdt").isFile());
		assertEquals(2, app.MAX_SLOT);
		assertEquals(2, app.saveAddr.size());
		// Without a stored seq the app must stay unconnected.
		assertTrue(!app.isConnect);

		// The file is backdated by a minute before a second start. The unchanged timestamp and
		// contents then show that an existing save file is not rewritten.
		long stamp = data.lastModified();
		data.setLastModified(stamp - 60000);
		Activity second = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup().get();
		assertEquals(stamp - 60000, data.lastModified());
		assertEquals(written, new String(Files.readAllBytes(data.toPath())));
		second.finish();
	}

	@Test
	public void theHomeScreenOpensItsAreasAndRegistersForPushes() {
		Activity home = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup().get();

		// Creating the home screen must start the REGISTER service intent carrying this sender
		// extra.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("148381514450", register.getStringExtra("sender"));

		// The characters button opens CharActivity with mode 0.
		home.findViewById(R.id.button_characters).performClick();
		Intent manager = shadowOf(home).getNextStartedActivity();
		assertEquals(CharActivity.class.getName(), manager.getComponent().getClassName());
		assertEquals(0, manager.getIntExtra("mode", -1));

		// buttons and screens pair by index, and each click must start exactly the matching
		// activity.
		int[] buttons = { R.id.button_game, R.id.button_backgrounds, R.id.button_photo_zone, R.id.button_display, R.id.button_acticons, R.id.button_community, R.id.button_shop, R.id.button_carrots, R.id.button_login };
		Class<?>[] screens = { GameActivity.class, BackActivity.class, PhotoZoneActivity.class, DisplayActivity.class, ActiconMainActivity.class, CommunityNewActivity.class, ShopActivity.class, InAppActivity.class, SignUpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// Nothing beyond those nine starts may be queued.
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// a gift push opens the gifts
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class, new Intent(app, BnWLiveWallpaperSettings.class).putExtra("isPush", 1)).setup();
		assertEquals(GiftActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// the wallpaper's game cell opens the games with its character's face
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class, new Intent(app, BnWLiveWallpaperSettings.class).putExtra("face", 4)).setup();
		// The face extra must pass through to the games screen unchanged.
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(4, game.getIntExtra("face", -1));
		// an acticon push opens the box, a friend's id and name a reply
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class, new Intent(app, BnWLiveWallpaperSettings.class).putExtra("isPush", 2)).setup();
		assertEquals(ActiconMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(BnWLiveWallpaperSettings.class, new Intent(app, BnWLiveWallpaperSettings.class).putExtra("id", "7").putExtra("name", "Bob")).setup();
		// The friend's id and name are copied onto the reply screen's intent.
		Intent reply = shadowOf(app).getNextStartedActivity();
		assertEquals(ActiconActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("7", reply.getStringExtra("id"));
		assertEquals("Bob", reply.getStringExtra("name"));

		// The wallpaper button opens the system live wallpaper chooser with BnWLiveWallpaper
		// preselected.
		home.findViewById(R.id.button_wallpaper).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
		ComponentName wallpaper = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(BnWLiveWallpaper.class.getName(), wallpaper.getClassName());
	}
}
