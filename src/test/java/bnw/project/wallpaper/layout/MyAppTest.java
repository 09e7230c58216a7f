/*
 * Tests the app object's character list, star store and server calls. Characters are built as
 * SaveAddr records, saved, and read back under changing MAX_SLOT values. One character's position
 * is rewritten inside chardata2.dat, and composed images are checked by sampling pixel colours.
 * Purchases, saves and downloads go through HTTPConnector to the server object, which also shows a
 * stopped server does no harm. Before each test seq is 7 and a bare Activity serves as context.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;

public class MyAppTest extends CharScreens {
	private Activity activity;

	@Before
	public void signedIn() throws Exception {
		app.seq = "7";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Sets only the fields the sorting and slot logic read; the rest keep SaveAddr's defaults.
	 */
	private static SaveAddr character(String name, int body, int isSlot, int key) {
		SaveAddr r = new SaveAddr();
		r.name = name;
		r.body = body;
		r.isSlot = isSlot;
		r.key = key;
		return r;
	}

	private void waitForSave() throws InterruptedException {
		// Polls at most 100 times, 50 ms apart (about 5 s), for data under seq 7, then returns
		// either way; the assertions after it catch a timeout.
		for (int i = 0; i < 100 && !server.savedData.containsKey("7"); i++) Thread.sleep(50);
	}

	private static boolean near(int pixel, int r, int g, int b) {
		// Each channel must be within 7 of the target, so small shifts from decoding or scaling
		// still match; alpha is not looked at.
		return Math.abs(Color.red(pixel) - r) < 8 && Math.abs(Color.green(pixel) - g) < 8 && Math.abs(Color.blue(pixel) - b) < 8;
	}

	@Test
	public void charactersAreSortedSavedAndReadBackPaddedToTheSlots() throws Exception {
		app.saveAddr.clear();
		app.saveAddr.add(character("", 0, 0, 5));
		app.saveAddr.add(character("Zed", 0, 0, 4));
		app.saveAddr.add(character("Plus", 11, 1, 3));
		app.saveAddr.add(character("Bob", 0, 1, 2));
		app.saveAddr.add(character("Amy", 0, 1, 1));
		app.saveAddr.add(character("Abe", 0, 0, 0));

		// Saving sorts the slot characters by name, then the others by name with the empty name
		// last, and renumbers idx from 0 to 5 in that order.
		app.saveCharData(activity);
		String[] order = { "Amy", "Bob", "Plus", "Abe", "Zed", "" };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], app.saveAddr.get(i).name);
			assertEquals(i, app.saveAddr.get(i).idx);
		}

		// four regular characters fit in MAX_SLOT 4; the plus friend is kept beside them
		app.MAX_SLOT = 4;
		// With MAX_SLOT 4, the empty sixth record is dropped, leaving four regular characters plus
		// the plus friend, and CUR_CHAR becomes 2.
		app.loadCharData();
		assertEquals(5, app.saveAddr.size());
		assertEquals("Zed", app.saveAddr.get(4).name);
		assertEquals(2, app.CUR_CHAR);

		// a larger MAX_SLOT pads with empty characters
		app.MAX_SLOT = 7;
		// Seven regular slots plus the plus friend make eight records, padded at the end with
		// empty names.
		app.loadCharData();
		assertEquals(8, app.saveAddr.size());
		assertEquals("", app.saveAddr.get(7).name);

		app.MAX_SLOT = 1;
		// With MAX_SLOT 1, the detail list keeps one regular character and the plus friend.
		app.loadDetailCharData();
		assertEquals(2, app.detailAddr.size());
		assertEquals("Amy", app.detailAddr.get(0).name);
		assertEquals("Plus", app.detailAddr.get(1).name);
	}

	@Test
	public void fixDataRewritesOnlyThePlaceOfThatCharacter() throws Exception {
		// Two characters of 13 lines each. As the expected text after the save shows, lines nine
		// to eleven hold x, y and the fixed flag.
		try (FileWriter w = new FileWriter(app.THEME_PREF + "/chardata2.dat")) {
			w.write("Amy\n\n\n\n0\n0\n0\n0\n5\n6\n0\n1\n1\nBob\n\n\n\n0\n0\n0\n0\n7\n8\n0\n1\n2\n");
		}
		app.saveAddr.clear();
		SaveAddr fixed = character("Bob", 0, 1, 2);
		fixed.x = 70;
		fixed.y = 80;
		fixed.isFixed = 1;

		// Only that character's x, y and fixed lines change, and saveAddr stays empty, so nothing
		// is rebuilt from memory.
		app.saveFixData(fixed);

		assertEquals(0, app.saveAddr.size());
		assertEquals("Amy\n\n\n\n0\n0\n0\n0\n5\n6\n0\n1\n1\nBob\n\n\n\n0\n0\n0\n0\n70\n80\n1\n1\n2\n",
				new String(Files.readAllBytes(new File(app.THEME_PREF + "/chardata2.dat").toPath())));
	}

	@Test
	public void charImageIsComposedFromFaceAndBody() {
		// Character 3 composes to 120x180 with a yellow face near (60,70) and a red body near
		// (60,130), and list3.pdt is written.
		Bitmap bm = app.setCharImage(app, true, false, 3, 0, 0, 0);

		assertEquals(120, bm.getWidth());
		assertEquals(180, bm.getHeight());
		assertTrue(near(bm.getPixel(60, 70), 255, 204, 0));
		assertTrue(near(bm.getPixel(60, 130), 230, 60, 60));
		assertTrue(new File(app.SD_PATH + "/list3.pdt").isFile());
		// With these arguments no image is made and null comes back.
		assertNull(app.setCharImage(app, false, false, -1, 1, 1, 3));
	}

	@Test
	public void starsAreStoredAndATamperedCopyIsRestored() {
		// The star count is star[1] XOR 0x998D1. The first call cancels the current count to 0,
		// then +1000 and -200 leave 800.
		app.saveGameData(-(app.star[1] ^ 0x998D1));
		app.saveGameData(1000);
		app.saveGameData(-200);
		app.loadGameData();
		assertEquals(800, app.star[1] ^ 0x998D1);

		// After star[0] is set by hand, the next save and a reload both leave it at 800.
		app.star[0] = 99999;
		app.saveGameData(50);
		assertEquals(800, app.star[0]);
		app.loadGameData();
		assertEquals(800, app.star[0]);
	}

	@Test
	public void charactersAreSentToTheServer() throws Exception {
		app.saveAddr.clear();
		app.saveAddr.add(character("Amy", 0, 1, 1));
		app.saveCharData(activity);
		waitForSave();

		// The body kept for seq 7 is a JSON array holding one object per character, with fields by
		// name.
		JSONArray sent = new JSONArray(server.savedData.get("7"));
		assertEquals(1, sent.length());
		assertEquals("Amy", sent.getJSONObject(0).getString("name"));
		assertEquals(1, sent.getJSONObject(0).getInt("isSlot"));
	}

	/**
	 * Records a purchase of the item for seq 7 at 300 stars; the server answers "1".
	 */
	private void buy(String item) {
		RequestParams params = new RequestParams();
		params.put("seq", "7");
		params.put("item", item);
		params.put("star", "300");
		assertEquals("1", HTTPConnector.send(app.infoUrl + "send_purchase_final.php", params));
	}

	@Test
	public void boughtItemsComeDownBoundToThisDevice() {
		buy("1suit");
		buy("1sky");
		// Downloads run for kinds 0 and 1 while a loading dialog shows.
		LoadingDialog.show(activity, 1);
		app.downloadAllData(activity, 0);
		app.downloadAllData(activity, 1);
		LoadingDialog.dismiss();

		SharedPreferences pref = app.getSharedPreferences(app.getPackageName(), Activity.MODE_PRIVATE);
		// The suit is stored for body slot 5 under keys 1suit and 1suith, with action5.dat. The
		// sky is stored as back2_1 with its .tda file.
		assertEquals("1suit", pref.getString("sbody0_5", ""));
		assertEquals(5, pref.getInt("1suit", -1));
		assertEquals(6, pref.getInt("1suith", -1));
		assertTrue(new File(app.THEME_PREF + "/action5.dat").isFile());
		assertEquals("1sky", pref.getString("back2_1", ""));
		assertTrue(new File(app.THEME_PREF + "/back2_1.tda").isFile());

		// A character with body 5 shows the bought colours: a skin-toned face and a near-black
		// body.
		Bitmap bm = app.setCharImage(app, true, false, -1, 6, 0, 5);
		assertTrue(near(bm.getPixel(60, 70), 250, 220, 180));
		assertTrue(near(bm.getPixel(60, 130), 20, 20, 20));

		// a body file written for another device shows the default body
		app.deviceId = "another device";
		bm = app.setCharImage(app, true, false, -1, 6, 0, 5);
		// Only the body falls back to the default red.
		assertTrue(near(bm.getPixel(60, 130), 230, 60, 60));
	}

	@Test
	public void aServerThatIsDownGivesNothingAndNoCrash() {
		// With the server stopped, send gives an empty string, and download returns false and
		// leaves no file. The later calls must return without throwing and keep saveAddr.
		server.stop();
		assertEquals("", HTTPConnector.send(app.infoUrl + "save_data_final.php", new RequestParams("seq", "7")));
		assertFalse(HTTPConnector.download(app.dataUrl + "back/1sky.tda", app.THEME_PREF + "/x.tda"));
		assertFalse(new File(app.THEME_PREF + "/x.tda").exists());

		LoadingDialog.show(activity, 1);
		app.downloadAllData(activity, 0);
		app.sendSaveData(activity, app.saveAddr);
		assertNotNull(app.saveAddr);
	}
}
