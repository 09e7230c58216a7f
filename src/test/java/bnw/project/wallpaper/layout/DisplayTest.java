/*
 * Tests for the display settings screen and for downloading bought items again. They check that
 * each control writes its preference and that the live wallpaper's renderer reads those
 * preferences back into the app. Helpers read private view fields by reflection, work out where a
 * menu slot appears in the scaled preview so it can be tapped, and lay out grid dialogs so an item
 * can be clicked.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class DisplayTest extends CharScreens {

	static float f(Object o, String name) throws Exception {
		// Reads a private numeric field through PhotoZoneTest.field and returns it as a float.
		return ((Number) PhotoZoneTest.field(o, name)).floatValue();
	}

	/** Taps menu slot i where the user sees it: the preview is drawn at 0.6 about its centre. */
	static void tapSlot(DisplayView v, int i, int menuCnt) throws Exception {
		float bar = f(v, "barSize"), xDip = f(v, "xDip"), yDip = f(v, "yDip"), w = f(v, "canvasW"), h = f(v, "canvasH");
		// Slots are 53 units wide and a full menu of six spans 318, each missing slot taking off
		// 53. For menuCnt 3 and i 1, integer division gives 159/2 = 79, and 79 - 53 - 26 = 0, so
		// the tap lands on the centre line.
		float x = w / 2 - (((318 - (6 - menuCnt) * 53) / 2 - i * 53 - 26) * bar * xDip) * 0.6f;
		float y = h / 2 + (h / 2 - (400 + 27 * bar) * yDip) * 0.6f;
		// Fails early if the computed point lies outside the view, where the touch would not reach
		// it.
		assertTrue(x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void pick(AlertDialog grid, int position) {
		GridView g = (GridView) shadowOf(grid).getView();
		// Laying out the dialog's GridView creates its children, so getChildAt(position) has a
		// view to click.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 480, 1200);
		g.performItemClick(g.getChildAt(position), position, 0);
		idle();
	}

	@Test
	public void theDisplaySettingsAreStoredAndTheWallpaperReadsThem() throws Exception {
		DisplayActivity d = Robolectric.buildActivity(DisplayActivity.class).setup().get();
		idle();

		((CheckBox) d.findViewById(R.id.name_check)).setChecked(true);
		// The colour dialog's eighth swatch, child 7, is stored as nameColor.
		d.findViewById(R.id.color_check).performClick();
		((GridLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(7).performClick();
		assertEquals(0xFF43A047, pref.getInt("nameColor", 0));
		d.findViewById(R.id.fixicon_btn).performClick();
		pick(dialog(), 5);
		assertEquals(5, pref.getInt("fixIcon", 0));

		d.findViewById(R.id.move2).performClick();
		assertEquals(1, pref.getInt("screenMode", 0));
		// the custom range is stored at once, and the limits follow it
		d.findViewById(R.id.move3).performClick();
		// Idle lets the custom range be stored before limitW and the app limits are read.
		idle();
		assertEquals(2, pref.getInt("screenMode", 0));
		assertTrue(pref.getInt("limitW", 0) > 0);
		assertTrue(app.limitX2 > app.limitX1 && app.limitY2 > app.limitY1);
		d.findViewById(R.id.radio3).performClick();
		assertEquals(2, pref.getInt("Window", 0));

		d.findViewById(R.id.button_popup).performClick();
		d.findViewById(R.id.radio6).performClick();
		assertEquals(3, pref.getInt("menucnt", 0));
		// Slot index 1 of a three-slot menu is stored under slot2 and read back as slots[1].
		tapSlot(FaceTest.find(d.findViewById(R.id.layout), DisplayView.class), 1, 3);
		pick(dialog(), 7);
		assertEquals(7, pref.getInt("slot2", 0));

		d.findViewById(R.id.button_etc).performClick();
		d.findViewById(R.id.flyinggame_off).performClick();
		d.findViewById(R.id.push_off).performClick();
		d.findViewById(R.id.onetouch_on).performClick();
		// The etc choices are confirmed with the dialog's positive button before their preferences
		// are checked.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(pref.getBoolean("Play", true));
		assertFalse(pref.getBoolean("isPush", true));
		assertTrue(pref.getBoolean("isOneTouch", false));

		// the wallpaper reads them back
		characters(2, AMY);
		// A character file is written first. onSurfaceCreated with FakeGL loads the stored
		// settings into the app, with Window 2 read back as a window size of 1.5.
		BnWLiveWallpaper service = Robolectric.setupService(BnWLiveWallpaper.class);
		MyRenderer renderer = ((BnWLiveWallpaper.BnWEngine) service.onCreateEngine()).renderer;
		renderer.onSurfaceCreated(new FakeGL().gl, null);
		assertTrue(app.isNaming);
		assertEquals(2, app.screenMode);
		assertEquals(1.5f, app.windowSize, 0);
		assertEquals(3, app.menuCnt);
		assertEquals(7, app.slots[1]);
		assertFalse(app.playMode);
	}

	@Test
	public void boughtClothesAndBackgroundsComeDownAgain() throws Exception {
		member("amy@example.com");
		app.seq = "1";
		// Registers both purchases for seq 1. Each download button then fetches the bought files,
		// and the background is stored under back2_1 with its item name.
		for (String item : new String[] { "1suit", "1sky" }) {
			RequestParams buy = new RequestParams("seq", "1");
			buy.put("item", item);
			HTTPConnector.send(app.infoUrl + "send_purchase_final.php", buy);
		}
		DisplayActivity d = Robolectric.buildActivity(DisplayActivity.class).setup().get();
		d.findViewById(R.id.down_clothes).performClick();
		waitFor(() -> new File(app.THEME_PREF + "/sbody0_5.tda").isFile());
		d.findViewById(R.id.down_back).performClick();
		waitFor(() -> new File(app.THEME_PREF + "/back2_1.tda").isFile());
		assertEquals("1sky", pref.getString("back2_1", ""));
	}
}
