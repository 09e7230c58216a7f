/*
 * Tests the live wallpaper under Robolectric with a fake GL. Each test writes character records to
 * chardata2.dat and sets prefs, then startWallpaper builds the service, creates an engine and
 * feeds the renderer surface-created and surface-changed events. From there the tests draw frames,
 * send touches, double touches and visibility changes, and check the loaded characters, the
 * intents started (ToastActivity sw codes, the record card, the settings home), prefs and saved
 * files. Records and prefs must be in place before startWallpaper, since the data is loaded as the
 * engine and surface come up.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import bnw.project.wallpaper.buddycons.BnWLiveWallpaperSettings;
import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class WallpaperTest extends CharScreens {
	/**
	 * Records are thirteen lines each; in Amy's, 240 and 300 sit at the ninth and tenth lines, the
	 * same place where fixing Bob later writes his position.
	 */
	private static final String AMY_FIXED = "Amy\n\n\n\n0\n0\n0\n0\n240\n300\n1\n1\n0\n";
	private static final String BOB = "Bob\n\n\n\n1\n1\n3\n0\n0\n0\n0\n1\n1\n";

	/**
	 * Collects the textures bound while a frame is drawn, in gl.bound.
	 */
	private final FakeGL gl = new FakeGL();

	/** The characters saved, as the wallpaper finds them when it starts. */
	private void characters(String records) throws Exception {
		// Overwrites chardata2.dat in THEME_PREF with the raw record text given.
		try (FileWriter w = new FileWriter(app.THEME_PREF + "/chardata2.dat")) {
			w.write(records);
		}
	}

	private BnWLiveWallpaper service;
	private BnWLiveWallpaper.BnWEngine engine;

	/**
	 * Every call builds a new service and engine, so tests call it again after changing prefs to
	 * see the new settings loaded at a 480x800 surface.
	 */
	private MyRenderer startWallpaper() {
		service = Robolectric.setupService(BnWLiveWallpaper.class);
		engine = (BnWLiveWallpaper.BnWEngine) service.onCreateEngine();
		// The engine is kept in a field for the touch and visibility tests.
		MyRenderer renderer = engine.renderer;
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		return renderer;
	}

	@SuppressWarnings("unchecked")
	private static List<Human> humans(MyRenderer renderer, int screen) throws Exception {
		// The renderer's private human field is an array of lists, one per screen, and is read by
		// reflection.
		Field f = MyRenderer.class.getDeclaredField("human");
		f.setAccessible(true);
		return ((List<Human>[]) f.get(renderer))[screen];
	}

	private static Human named(MyRenderer renderer, MyApp app, String name) throws Exception {
		// Searches screen 0 only, using each human's idx to look up its name in app.detailAddr;
		// throws an AssertionError naming the character when none matches.
		for (Human h : humans(renderer, 0)) {
			if (app.detailAddr.get(h.getIdx()).name.equals(name)) return h;
		}
		throw new AssertionError(name);
	}

	private void frames(MyRenderer renderer, int n) {
		for (int i = 0; i < n; i++) renderer.onDrawFrame(gl.gl);
	}

	private Intent nextStarted() {
		// Removes the next started intent from the app's shadow and returns it, or null when there
		// is none, so repeated calls step through the starts in order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theWallpaperLoadsTheCharactersInASlotAndAnimatesThem() throws Exception {
		// Three records are written but only two are loaded, as both detailAddr and the screen-0
		// list show.
		characters(AMY_FIXED + BOB + "Off\n\n\n\n2\n0\n1\n0\n0\n0\n0\n0\n2\n");
		MyRenderer renderer = startWallpaper();

		assertTrue(renderer.isLoaded);
		assertEquals(2, app.detailAddr.size());
		assertEquals(2, humans(renderer, 0).size());
		assertEquals(2, app.bodyVector.size());
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int frame = 0; frame < 40; frame++) {
			renderer.onDrawFrame(gl.gl);
			seen.addAll(gl.bound);
			gl.bound.clear();
		}
		// More than six distinct textures across 40 frames shows that the images change as the
		// characters animate.
		assertTrue(seen.size() > 6);
	}

	@Test
	public void aTappedCharacterActsAndAHighDropOpensTheRecord() throws Exception {
		characters(AMY_FIXED + BOB);
		MyRenderer renderer = startWallpaper();
		frames(renderer, 2);

		// (240, 300) is Amy's stored position, so this touch selects her and starts an act from 1
		// to 4; setSelected then lets go.
		assertTrue(renderer.setTouched(240, 300));
		Human amy = named(renderer, app, "Amy");
		assertEquals(amy, humans(renderer, 0).get(renderer.selected));
		assertTrue(amy.getAct() >= 1 && amy.getAct() <= 4);
		renderer.setSelected();

		Human bob = named(renderer, app, "Bob");
		float x = bob.getX(), y = bob.getY();
		assertTrue(renderer.setTouched(x, y));
		// A 60-pixel upward move is enough to start a drag.
		renderer.moveXY(x, y - 60);
		assertTrue(renderer.isDrag);
		renderer.moveXY(x, y - 70);
		Thread.sleep(30);
		// lifted far above the screen: whatever the speed, the fall is high
		renderer.moveXY(x, -1000);
		renderer.setNotTouched();
		// Draws at most 1000 frames while Bob is still dropping.
		for (int i = 0; i < 1000 && bob.isDrop(); i++) frames(renderer, 1);
		assertFalse(bob.isDrop());
		// Idling lets the record screen that the landing posted actually start.
		shadowOf(Looper.getMainLooper()).idle();

		Intent record = nextStarted();
		assertEquals(NewRecordDialog.class.getName(), record.getComponent().getClassName());
		assertEquals(1, record.getIntExtra("key", -1));
		assertEquals("Bob", record.getStringExtra("name"));
		assertTrue(record.getIntExtra("height", 0) >= 15);
		// Sets the character image before the card is built, then checks that the card text
		// contains the name and the height with a space on each side.
		app.setCharImage(app, false, false, 1, 1, 1, 3);
		NewRecordDialog card = Robolectric.buildActivity(NewRecordDialog.class, record).setup().get();
		String text = ((android.widget.TextView) card.findViewById(R.id.record_txt)).getText().toString();
		assertTrue(text, text.contains("Bob") && text.contains(" " + record.getIntExtra("height", 0) + " "));
		card.findViewById(R.id.send_btn).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(card).getNextStartedActivity().getAction());
	}

	@Test
	public void theMenuRunsTheSlotOfEachCell() throws Exception {
		// This Bob has "7" on his fourth line, which slot 5 later returns as his id.
		characters(AMY_FIXED + "Bob\n\n\n7\n3\n1\n3\n0\n0\n0\n0\n1\n1\n");
		pref.edit().putInt("menucnt", 1).commit();
		MyRenderer renderer = startWallpaper();
		Human bob = named(renderer, app, "Bob");
		Human amy = named(renderer, app, "Amy");
		app.saveAddr.clear();

		app.slots[0] = 0;
		renderer.setDoubleTouched(bob.getX(), bob.getY());
		assertTrue(bob.getFixed());
		String saved = new String(Files.readAllBytes(new File(app.THEME_PREF + "/chardata2.dat").toPath()));
		assertTrue(saved.endsWith("Bob\n\n\n7\n3\n1\n3\n0\n" + (int) bob.getX() + "\n" + (int) bob.getY() + "\n1\n1\n1\n"));

		// Slots 1 and 2 start ToastActivity with sw 9 and sw 10, which the contact test shows to
		// be call and message.
		app.slots[0] = 1;
		renderer.setDoubleTouched(amy.getX(), amy.getY());
		Intent call = nextStarted();
		assertEquals(ToastActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(9, call.getIntExtra("sw", 0));

		app.slots[0] = 2;
		renderer.setDoubleTouched(amy.getX(), amy.getY());
		assertEquals(10, nextStarted().getIntExtra("sw", 0));

		app.slots[0] = 3;
		renderer.setDoubleTouched(amy.getX(), amy.getY());
		Intent home = nextStarted();
		assertEquals(BnWLiveWallpaperSettings.class.getName(), home.getComponent().getClassName());
		assertNotNull(home);

		app.slots[0] = 4;
		renderer.setDoubleTouched(bob.getX(), bob.getY());
		// Slot 4 started for Bob carries a face extra of 3.
		assertEquals(3, nextStarted().getIntExtra("face", -1));

		app.slots[0] = 5;
		renderer.setDoubleTouched(bob.getX(), bob.getY());
		Intent reply = nextStarted();
		// For Bob, who has an id, slot 5 passes his id and name; for Amy, who has none, it starts
		// ToastActivity with sw 7, the nickname link that linkByNickname drives.
		assertEquals("7", reply.getStringExtra("id"));
		assertEquals("Bob", reply.getStringExtra("name"));
		renderer.setDoubleTouched(amy.getX(), amy.getY());
		assertEquals(7, nextStarted().getIntExtra("sw", 0));

		// An installed package with a launcher activity is registered, and Amy's phone is set to a
		// non-number; slot 7 then starts ToastActivity with sw 2.
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp");
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.whatsapp";
		info.activityInfo.name = "com.whatsapp.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
		app.slots[0] = 7;
		app.detailAddr.get(named(renderer, app, "Amy").getIdx()).phone = "not a number";
		renderer.setDoubleTouched(amy.getX(), amy.getY());
		Intent bad = nextStarted();
		assertEquals(ToastActivity.class.getName(), bad.getComponent().getClassName());
		assertEquals(2, bad.getIntExtra("sw", 0));
	}

	@Test
	public void thePlusFriendsStarIsGrantedOnceIn12Hours() throws Exception {
		// Fetches the plus1 files before the Plus record that uses them is loaded.
		assertTrue(app.downloadFromURL(app, app.dataUrl + "plus/", "plus1", 5, 0));
		characters(AMY_FIXED + "Plus\n\n\n\n1\n10\n0\n0\n100\n600\n1\n1\n5\n");
		pref.edit().putString("seq", "3").commit();
		// Passes the negated current star balance to saveGameData before the grant is checked
		// against exactly 50.
		app.saveGameData(-(app.star[1] ^ 0x998D1));
		MyRenderer renderer = startWallpaper();
		frames(renderer, 2);

		Human plus = named(renderer, app, "Plus");
		// With no plus1Time stored yet, Plus shows event 8, and touching him opens PlusPopup for
		// idx 1.
		assertEquals(8, plus.getIsEvent());
		assertTrue(renderer.setTouched(plus.getX(), plus.getY()));
		Intent popup = nextStarted();
		assertEquals(PlusPopup.class.getName(), popup.getComponent().getClassName());
		assertEquals(1, popup.getIntExtra("idx", 0));

		Robolectric.buildActivity(PlusPopup.class, popup).create();
		waitFor(() -> (app.star[1] ^ 0x998D1) == 50);
		// The next grant time is checked to be more than 11 hours ahead, so the time the test
		// takes does not matter.
		assertTrue(pref.getLong("plus1Time", 0) > System.currentTimeMillis() + 11 * 3600 * 1000L);

		Robolectric.buildActivity(PlusPopup.class, popup).create();
		waitFor(() -> app.getString(R.string.star_not_yet).equals(ShadowToast.getTextOfLatestToast()));
		// The second popup within the window only raises the star_not_yet toast, and the balance
		// stays at 50.
		assertEquals(50, app.star[1] ^ 0x998D1);
	}

	/**
	 * Starts ToastActivity with sw 7 for character 0, types the nickname into the latest dialog's
	 * EditText and presses OK.
	 */
	private void linkByNickname(String nick) {
		Robolectric.buildActivity(ToastActivity.class, new Intent(app, ToastActivity.class).putExtra("sw", 7).putExtra("idx", 0)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(nick);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aFriendIsLinkedByNickname() throws Exception {
		RequestParams member = new RequestParams("id", "friend@example.com");
		member.put("pw", "secret");
		// Logs the friend in first; the login reply of "1" is the id that the link should then
		// store.
		assertEquals("1", HTTPConnector.send(app.infoUrl + "login_member_final.php", member));
		characters(AMY_FIXED);
		app.MAX_SLOT = 2;
		// Loads Amy's record without starting the wallpaper; saveAddr is cleared before the link.
		app.loadDetailCharData();
		app.saveAddr.clear();

		linkByNickname("friend");
		// nextStarted consumes intents, so nextStartedIs keeps the matching one in started for the
		// checks that follow.
		waitFor(() -> nextStartedIs(BnWLiveWallpaperSettings.class));
		assertEquals("1", started.getStringExtra("id"));
		assertEquals("Amy", started.getStringExtra("name"));
		assertEquals("1", app.detailAddr.get(0).id);
		assertEquals("friend", pref.getString("friend_1", ""));
		assertTrue(new File(app.THEME_PREF + "/member6.fpg").isFile());
		String saved = new String(Files.readAllBytes(new File(app.THEME_PREF + "/chardata2.dat").toPath()));
		assertEquals("Amy\n\n\n1\n6\n0\n0\n0\n240\n300\n1\n1\n0\n", saved);
		waitFor(() -> server.savedData.containsKey(""));
		assertTrue(server.savedData.get("").contains("\"id\":\"1\""));

		linkByNickname("nobody");
		// An unknown nickname ends in the txt_email_error9 toast.
		waitFor(() -> app.getString(R.string.txt_email_error9).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theLimitsFollowTheScreenMode() throws Exception {
		characters(AMY_FIXED);
		pref.edit().putInt("screenMode", 1).commit();
		startWallpaper();
		assertEquals(45, app.limitX1);
		assertEquals(435, app.limitX2);
		assertEquals(150, app.limitY1);
		assertEquals(600, app.limitY2);

		// a custom rect without a width falls back to the bottom strip
		pref.edit().putInt("screenMode", 2).commit();
		startWallpaper();
		assertEquals(0, app.screenMode);
		assertEquals(500, app.limitY1);
		assertEquals(600, app.limitY2);

		// The rect spans limitX ± limitW and limitY ± limitH in display pixels, scaled to the
		// 480x800 surface; on a display 480 pixels wide, X runs from 140 to 180.
		pref.edit().putInt("limitX", 160).putInt("limitW", 20).putInt("limitY", 235).putInt("limitH", 10).commit();
		startWallpaper();
		float w = 480f / app.getResources().getDisplayMetrics().widthPixels;
		float h = 800f / app.getResources().getDisplayMetrics().heightPixels;
		assertEquals(2, app.screenMode);
		assertEquals((int) (140 * w), app.limitX1);
		assertEquals((int) (180 * w), app.limitX2);
		assertEquals((int) (225 * h), app.limitY1);
		assertEquals((int) (245 * h), app.limitY2);
	}

	@Test
	public void theMenuCellsComeFromTheSlotSettings() throws Exception {
		characters(AMY_FIXED);
		pref.edit().putInt("slot1", 3).putInt("slot2", 0).putInt("slot3", 9).putInt("slot4", 1).putInt("slot5", 2).putInt("slot6", 4).commit();
		MyRenderer renderer = startWallpaper();
		// Slots 1 to 6 come from prefs slot1 to slot6, except that slot3's stored 9 comes out as
		// 6.
		assertEquals("[3, 0, 6, 1, 2, 4]", java.util.Arrays.toString(app.slots));

		Human amy = named(renderer, app, "Amy");
		renderer.setDoubleTouched(240, 300);
		assertTrue(renderer.checkDTouched(0, 0));
		// Draws at most 30 frames, waiting for the menu window's animation to reach 10 before
		// touching a cell.
		for (int i = 0; i < 30 && amy.getWindowAnimation() != 10; i++) frames(renderer, 1);
		// six cells of 63 from x 50 at window size 1.2; the first is slot 1 (home)
		assertTrue(renderer.setTouched(80, 230));
		// Touching the first cell, whose slot is 3, starts the settings screen and closes the
		// menu.
		assertEquals(BnWLiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(renderer.checkDTouched(0, 0));
	}

	@Test
	public void aCharacterShowsOnItsScreenOrOnAll() throws Exception {
		characters("All\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n" + "One\n\n\n\n1\n0\n1\n1\n0\n0\n0\n1\n1\n"
				+ "Three\n\n\n\n2\n0\n2\n3\n0\n0\n0\n1\n2\n");
		// char_slot is 3, and three records are written: All, One and Three.
		pref.edit().putInt("char_slot", 3).commit();
		MyRenderer renderer = startWallpaper();

		assertEquals(2, humans(renderer, 0).size());
		assertEquals(1, humans(renderer, 1).size());
		assertEquals(2, humans(renderer, 2).size());
		// Screen 6's first character equals screen 0's first, and setCurScreen(9) ends on screen
		// 6.
		assertEquals(humans(renderer, 0).get(0), humans(renderer, 6).get(0));
		renderer.setCurScreen(9);
		assertEquals(6, renderer.curScreen);
	}

	@Test
	public void aContactPickedForAMessageIsSavedAndMessaged() throws Exception {
		characters(AMY_FIXED);
		app.MAX_SLOT = 2;
		app.loadDetailCharData();
		app.saveAddr.clear();
		// Contacts are served by FakeContacts, with read permission granted.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);

		ToastActivity toast = Robolectric.buildActivity(ToastActivity.class, new Intent(app, ToastActivity.class).putExtra("sw", 10).putExtra("idx", 0)).setup().get();
		Intent pick = shadowOf(toast).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Picking Kim for a message (sw 10) sends an SMS to Kim's number and rewrites character
		// 0's record with Kim's name and phone.
		shadowOf(toast).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FakeContacts.KIM));

		Intent sms = shadowOf(toast).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:010-1234-5678", sms.getDataString());
		String saved = new String(Files.readAllBytes(new File(app.THEME_PREF + "/chardata2.dat").toPath()));
		assertEquals("Kim\n010-1234-5678\n\n\n0\n0\n0\n0\n240\n300\n1\n1\n0\n", saved);
		assertTrue(toast.isFinishing());
		// a call waits for its permission
		ToastActivity call = Robolectric.buildActivity(ToastActivity.class, new Intent(app, ToastActivity.class).putExtra("sw", 9).putExtra("idx", 0)).setup().get();
		pick = shadowOf(call).getNextStartedActivityForResult().intent;
		shadowOf(call).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FakeContacts.KIM));
		// For a call (sw 9) without CALL_PHONE, the activity stays open; request code 2 with a
		// granted result then dials the number and finishes it.
		assertFalse(call.isFinishing());
		shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
		call.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.CALL_PHONE }, new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:010-1234-5678", dial.getDataString());
		assertTrue(call.isFinishing());
	}

	@Test
	public void aSecondEngineLeavesTheRunningOnesCharacters() throws Exception {
		characters(AMY_FIXED + BOB);
		MyRenderer running = startWallpaper();
		frames(running, 2);
		// the chooser's preview
		service.onCreateEngine();
		frames(running, 3);
		assertEquals(2, app.bodyVector.size());
		assertEquals(2, app.detailAddr.size());
	}

	private void touch(int action, long time, float x, float y) {
		// The down time and event time are both set to time, so calls spaced 50 ms or one second
		// apart read as separate taps.
		engine.onTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, y, 0));
	}

	@Test
	public void inOneTouchModeATapOnTheIconOpensTheMenu() throws Exception {
		characters(AMY_FIXED);
		pref.edit().putBoolean("isOneTouch", true).commit();
		MyRenderer renderer = startWallpaper();
		frames(renderer, 2);
		touch(android.view.MotionEvent.ACTION_DOWN, 0, 240, 300);
		touch(android.view.MotionEvent.ACTION_UP, 50, 240, 300);
		// In one-touch mode, a plain tap on Amy does not open the menu; a tap 70 pixels above her
		// a second later does.
		assertFalse(renderer.checkDTouched(0, 0));
		// the icon above the character, a second later
		touch(android.view.MotionEvent.ACTION_DOWN, 1000, 240, 230);
		assertTrue(renderer.checkDTouched(0, 0));
	}

	@Test
	public void aStarThatFallsDueWhileHiddenShowsWhenTheWallpaperIsSeenAgain() throws Exception {
		assertTrue(app.downloadFromURL(app, app.dataUrl + "plus/", "plus1", 5, 0));
		characters(AMY_FIXED + "Plus\n\n\n\n1\n10\n0\n0\n100\n600\n1\n1\n5\n");
		// A plus1Time one second ahead keeps the star event off at start.
		pref.edit().putLong("plus1Time", System.currentTimeMillis() + 1000).commit();
		MyRenderer renderer = startWallpaper();
		frames(renderer, 2);
		Human plus = named(renderer, app, "Plus");
		assertEquals(0, plus.getIsEvent());

		engine.onVisibilityChanged(false);
		pref.edit().putLong("plus1Time", 0).commit();
		frames(renderer, 2);
		// The due time passes while the engine is hidden, yet the event stays 0 until the
		// wallpaper becomes visible again and frames are drawn.
		assertEquals(0, plus.getIsEvent());
		engine.onVisibilityChanged(true);
		frames(renderer, 2);
		assertEquals(8, plus.getIsEvent());
	}

	@Test
	public void withTheEngineSwitchOnTheFirstLoadAfterABootShowsItsSpinner() throws Exception {
		characters(AMY_FIXED);
		pref.edit().putBoolean("isEngine", true).commit();
		service = Robolectric.setupService(BnWLiveWallpaper.class);
		MyRenderer renderer = ((BnWLiveWallpaper.BnWEngine) service.onCreateEngine()).renderer;
		Intent spinner = nextStarted();
		assertEquals(ToastActivity.class.getName(), spinner.getComponent().getClassName());
		// With isEngine on, creating the engine starts the sw 5 spinner and sets engineCnt to 1;
		// no further start comes until the surface exists.
		assertEquals(5, spinner.getIntExtra("sw", 0));
		assertEquals(1, pref.getInt("engineCnt", 0));
		idle();
		assertEquals(null, nextStarted());

		renderer.onSurfaceCreated(gl.gl, null);
		idle();
		Intent close = nextStarted();
		// Surface creation starts sw 6 with FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(6, close.getIntExtra("sw", 0));
		assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		service.onCreateEngine();
		idle();
		assertEquals(null, nextStarted());
		// A second engine shows no spinner and raises engineCnt to 2.
		assertEquals(2, pref.getInt("engineCnt", 0));
	}

	@Test
	public void onceTheHomeScreenIsClosedTheMenuOpensItWithoutAWarning() throws Exception {
		characters(AMY_FIXED);
		pref.edit().putInt("menucnt", 1).putInt("slot1", 3).commit();
		org.robolectric.android.controller.ActivityController<BnWLiveWallpaperSettings> home = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup();
		// Runs the settings screen through its full lifecycle, so that opening it from the menu
		// afterwards raises no toast.
		home.pause().stop().destroy();
		MyRenderer renderer = startWallpaper();
		renderer.setDoubleTouched(240, 300);
		assertEquals(BnWLiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	private Intent started;

	private boolean nextStartedIs(Class<?> c) {
		Intent i = nextStarted();
		// Intents that do not match are consumed and dropped; once started is set, it stays set,
		// and each test instance gets its own.
		if (i != null && i.getComponent().getClassName().equals(c.getName())) started = i;
		return started != null;
	}
}
