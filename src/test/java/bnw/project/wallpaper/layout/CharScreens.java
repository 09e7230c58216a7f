/*
 * Base class shared by the screen tests. Before each test it fetches the application object,
 * starts BuddyServer at the app's info URL, and presets three flags in the app's private
 * preferences. Helpers write and reload the character file, read back what was saved, run the main
 * looper, poll for work done on other threads, and find cells and alert dialogs in built views.
 * Tests call characters() before building a screen, then drive it with clicks followed by idle()
 * or waitFor(). After each test, tearDown stops the background workers and every server started.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;
import stubserver.BuddyServer;
import stubserver.Workers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** The app's screens, as the home screen leaves the app for them, with the server stand-in. */
public abstract class CharScreens {
	/**
	 * Each record is thirteen lines. The tests read the fourth line as the server id, the fifth as
	 * the face and the twelfth as whether the character holds a slot.
	 */
	static final String AMY = "Amy\n010\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n";
	static final String BOB = "Bob\n\n\n5\n1\n1\n3\n2\n0\n0\n0\n1\n1\n";
	static final String CAT = "Cat\n\n\n\n2\n0\n1\n0\n0\n0\n0\n0\n2\n";
	static final String PLUS = "Plus\n\n\n\n1\n10\n0\n0\n0\n0\n0\n1\n3\n";

	BuddyServer server;
	MyApp app;
	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		// where the settings point the app, its fixed hosts included
		server = BuddyServer.startAt(app.infoUrl);
		pref = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// commit() writes synchronously, so the flags are stored before any activity is built.
		pref.edit().putBoolean("Tutorial2", true).putBoolean("Tutorial7", true).putBoolean("charWarning1", true).commit();
	}

	@After
	public void tearDown() throws Exception {
		Workers.finish();
		server.stop();
		// Only errorPage() sets this field, so in most tests it is still null here.
		if (errorPage != null) errorPage.stop(0);
	}

	com.sun.net.httpserver.HttpServer errorPage;

	/** Points the app's calls at a server that answers each with an error page. */
	void errorPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		errorPage = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		errorPage.createContext("/", ex -> {
			byte[] page = "<html>error</html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		errorPage.start();
		// This replaces infoUrl for the rest of the test; a caller that needs BuddyServer again
		// must restore it.
		app.infoUrl = "http://127.0.0.1:" + errorPage.getAddress().getPort() + BuddyServer.API;
	}

	/** The characters as the home screen leaves them: saved, loaded, slots from char_slot. */
	void characters(int slots, String records) throws Exception {
		// Overwrites the whole file, sets the slot count, then loads the records into
		// app.saveAddr.
		try (FileWriter w = new FileWriter(app.THEME_PREF + "/chardata2.dat")) {
			w.write(records);
		}
		app.MAX_SLOT = slots;
		app.loadCharData();
	}

	String saved() throws Exception {
		return new String(Files.readAllBytes(new File(app.THEME_PREF + "/chardata2.dat").toPath()));
	}

	static void idle() {
		// Advances the paused main looper's clock by 500 ms, running every task posted or delayed
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of a real 50 ms sleep, which lets HTTP threads progress, each followed
		// by idle() so their posted results run. After about five seconds the final assert fails
		// the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The view with the given id in the row or cell of position. */
	static View cell(AdapterView<?> list, int position, int id) {
		// Only laid-out children are searched, so callers pass a grid prepared by grid(). The
		// Integer equals check also skips views whose tag is null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v != null && Integer.valueOf(position).equals(v.getTag())) return v;
		}
		throw new AssertionError("no cell " + position);
	}

	/** The last alert shown, passing over the loading dialogs that saves show. */
	static AlertDialog dialog() {
		// Searched newest first. ProgressDialog extends AlertDialog, hence the second check.
		// Returns null when no alert is shown, which the waitFor callers check.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	CharActivity manager(Intent extras) {
		// setClass changes the Intent passed in, so extras such as those from acticon() reach
		// CharActivity.
		ActivityController<CharActivity> c = Robolectric.buildActivity(CharActivity.class, extras.setClass(app, CharActivity.class)).setup();
		idle();
		return c.get();
	}

	AdapterView<?> grid(Activity a) {
		AdapterView<?> g = a.findViewById(R.id.friendgrid);
		// Measuring and laying out at 480 by 2000 creates the child views that cell() searches; a
		// fresh AdapterView has none.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 480, 2000);
		return g;
	}

	/** A member signs up on the server, as a first login does. */
	void member(String email) {
		RequestParams member = new RequestParams("id", email);
		// The password is sent through encrypt_data, the same as a first login sends it.
		member.put("pw", HTTPConnector.encrypt_data("secret1"));
		HTTPConnector.send(app.infoUrl + "login_member_final.php", member);
	}
}
