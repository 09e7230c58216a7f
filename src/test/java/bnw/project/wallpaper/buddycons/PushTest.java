/*
 * Feeds intents to GCMBroadcastReceiver as GCM would deliver them, then runs
 * GCMIntentService.onHandleIntent directly on the intent the receiver started. The outcome depends
 * on the screen state and the isPush preference. With the screen off, a PushPopup activity starts.
 * With it on, notifications appear whose content intents reopen the home screen with an isPush
 * code. With isPush false, nothing appears. A registration answer stores its id and turns pushes
 * on.
 */
package bnw.project.wallpaper.buddycons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.google.android.gcm.GCMBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.layout.PushPopup;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private MyApp app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** A push as GCM delivers it: the receiver hands it to the app's service. */
	private void push(String msg) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
		// The receiver only starts the service; it does not handle the message itself.
		new GCMBroadcastReceiver().onReceive(app, push);
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		// Calling onHandleIntent on the test thread makes the push's effects visible as soon as
		// push returns.
		Robolectric.buildService(GCMIntentService.class, handed).create().get().onHandleIntent(handed);
	}

	private void screenOn(boolean on) {
		// Sets what PowerManager reports as the screen state, which chooses between the popup and
		// a notification.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(on);
	}

	private Notification[] notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void aGiftWithTheScreenOffOpensThePopup() {
		screenOn(false);
		push("A gift ^__^");

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PushPopup.class.getName(), popup.getComponent().getClassName());
		// The popup text is the push text followed by the now_confirm string.
		assertEquals("A gift ^__^" + app.getString(R.string.now_confirm), popup.getStringExtra("msg"));
		assertEquals(0, notifications().length);
	}

	@Test
	public void pushesOtherwiseBecomeNotificationsThatOpenTheHomeScreen() {
		screenOn(true);
		push("A gift ^__^");
		push("An acticon :)");

		Notification[] shown = notifications();
		assertEquals(2, shown.length);
		// Notifications come back in posting order, so the gift is first. The home screen routes
		// code 1 to the gifts and 2 to the acticon box.
		Intent gift = shadowOf(shown[0].contentIntent).getSavedIntent();
		Intent acticon = shadowOf(shown[1].contentIntent).getSavedIntent();
		assertEquals(BnWLiveWallpaperSettings.class.getName(), gift.getComponent().getClassName());
		assertEquals(1, gift.getIntExtra("isPush", 0));
		assertEquals(2, acticon.getIntExtra("isPush", 0));
		// Only the acticon push is expected to set isActiconArrived, while pushCnt counts both
		// pushes.
		assertTrue(pref.getBoolean("isActiconArrived", false));
		assertTrue(app.isPushRefresh);
		assertEquals(2, pref.getInt("pushCnt", 0));
	}

	@Test
	public void withPushesOffNothingShows() {
		// Turning the preference off must suppress both the popup and the notification path.
		pref.edit().putBoolean("isPush", false).commit();
		screenOn(false);
		push("A gift ^__^");
		screenOn(true);
		push("An acticon :)");

		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, notifications().length);
	}

	@Test
	public void aRegistrationIdIsStoredAndPushesTurnOn() {
		// A REGISTRATION intent with registration_id is the answer to the REGISTER request made by
		// the home screen.
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42");
		new GCMBroadcastReceiver().onReceive(app, answer);
		Intent handed = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, handed).create().get().onHandleIntent(handed);

		assertEquals("reg-42", pref.getString("pushValue", ""));
		// Storing an id also switches pushes on.
		assertTrue(pref.getBoolean("isPush", false));
	}
}
