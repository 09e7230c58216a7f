/*
 * Builds a photo zone end to end. Stars are set through the app's store, and a couple frame is
 * opened from the frame list. Faces go into its slots through FaceListDialog results, and saving
 * spends 300 stars, records them on the server and writes a jpg to external storage. Once the
 * stars run short, the star_need path leads to InAppActivity. field and tapSlot read the view's
 * private layout data by reflection, so the taps land on the real slot centres.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;

import bnw.project.wallpaper.buddycons.R;

public class PhotoZoneTest extends CharScreens {

	/**
	 * Looks only at fields declared by the object's own class; a field of a superclass throws
	 * NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the middle of face slot i of the template, as a finger would. */
	static void tapSlot(PhotoZoneMakeView v, int i) throws Exception {
		// A slot centre is its template point scaled by ratio and shifted by gapX and gapY. For
		// example, a centre at (100,50) with ratio 2 and gaps (10,20) is tapped at (210,120). Both
		// events share one timestamp.
		float[][] data = (float[][]) field(v, "data");
		float ratio = (Float) field(v, "ratio");
		float x = ((Number) field(v, "gapX")).floatValue() + data[i][0] * ratio;
		float y = ((Number) field(v, "gapY")).floatValue() + data[i][1] * ratio;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void aPhotoIsFilledWithFacesAndSavedForStars() throws Exception {
		member("amy@example.com");
		app.seq = "1";
		// Sets the count to 350, enough for the 300-star save with 50 left.
		app.saveGameData(-(app.star[1] ^ 0x998D1) + 350);
		PhotoZoneActivity frames = Robolectric.buildActivity(PhotoZoneActivity.class).setup().get();
		idle();
		frames.findViewById(R.id.button_couple).performClick();
		idle();
		GridView g = ActiconTest.page(frames, R.id.backpager);
		// the shop tile first, then the three bundled couple frames
		g.performItemClick(null, 1, 0);
		Intent open = shadowOf(frames).getNextStartedActivity();
		assertEquals(PhotoZoneMakeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("subject", -1));

		PhotoZoneMakeActivity make = Robolectric.buildActivity(PhotoZoneMakeActivity.class, open).setup().get();
		idle();
		PhotoZoneMakeView view = FaceTest.find(make.findViewById(R.id.facelayout), PhotoZoneMakeView.class);
		// Saving with the slots still empty only shows txt_error_photo.
		make.findViewById(R.id.face_btn4).performClick();
		assertEquals(app.getString(R.string.txt_error_photo), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// the first slot takes a face of the user's own, whose file ends in its offset
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(app.THEME_PREF + "/member6.fpg")) {
			out.write(java.nio.file.Files.readAllBytes(new File("src/main/assets/data/face1.png").toPath()));
			// The offset byte, 60, follows the PNG bytes.
			out.write(60);
		}
		// Each tap opens FaceListDialog in profile mode; slot 0 gets face 6, the file written
		// above, and slot 1 gets face 2.
		for (int slot = 0; slot < 2; slot++) {
			tapSlot(view, slot);
			Intent faces = shadowOf(make).getNextStartedActivityForResult().intent;
			assertEquals(FaceListDialog.class.getName(), faces.getComponent().getClassName());
			assertTrue(faces.getBooleanExtra("isProfile", false));
			shadowOf(make).receiveResult(faces, Activity.RESULT_OK, new Intent().putExtra("isSelected", true).putExtra("idx", slot == 0 ? 6 : 2));
		}

		make.findViewById(R.id.face_btn4).performClick();
		// The confirm dialog quotes the 300-star price.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("300"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 350 minus 300 leaves 50, and the server logs -300 for seq 1.
		waitFor(() -> (app.star[1] ^ 0x998D1) == 50);
		assertEquals(-300, (int) server.stars.get("1"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "weplli_photozone/photozone0.jpg").isFile());
		assertEquals(app.getString(R.string.photo_complete), shadowOf(dialog()).getMessage().toString());

		// too few stars now: the carrot screen is offered
		make.findViewById(R.id.face_btn4).performClick();
		assertEquals(app.getString(R.string.star_need), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(InAppActivity.class.getName(), shadowOf(make).getNextStartedActivity().getComponent().getClassName());

		// a downloaded frame whose layout is missing closes
		java.nio.file.Files.copy(new File("src/main/assets/data/photo1_0.jpg").toPath(), new File(app.THEME_PREF + "/photo1_3.tda").toPath());
		PhotoZoneMakeActivity broken = Robolectric.buildActivity(PhotoZoneMakeActivity.class, new Intent(app, PhotoZoneMakeActivity.class).putExtra("subject", 1).putExtra("position", 3)).setup().get();
		idle();
		assertTrue(broken.isFinishing());
	}
}
