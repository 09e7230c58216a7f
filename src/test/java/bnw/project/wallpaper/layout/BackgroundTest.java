/*
 * Robolectric tests of the background screens. They cover picking a theme for the single screen or
 * for one screen of several, the shop tile, deleting a bought theme and making a background from a
 * photo. cells() lays out the grid now shown so that its cell views exist, and tap() clicks one
 * and runs posted work. The results are read from preferences, the app's refresh flags and the
 * theme files.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class BackgroundTest extends CharScreens {

	/** The cells of the background page now shown, laid out. */
	GridView cells(Activity a) {
		GridView g = ActiconTest.page(a, R.id.backpager);
		// Measuring and laying out at 480 by 1200 makes getChildAt return the cell views that tap
		// and the long click pass on.
		g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 480, 1200);
		return g;
	}

	void tap(GridView g, int position) {
		g.performItemClick(g.getChildAt(position), position, 0);
		idle();
	}

	@Test
	public void aBackgroundIsChosenForAllScreensOrEachAndDeleted() throws Exception {
		member("amy@example.com");
		app.seq = "1";
		RequestParams buy = new RequestParams("seq", "1");
		// Member 1 buys the 1sky theme on the server. downloadAllData then fetches the owned items
		// and needs the dialog that loading() opens.
		buy.put("item", "1sky");
		HTTPConnector.send(app.infoUrl + "send_purchase_final.php", buy);
		loading();
		app.downloadAllData(app, 1);
		app.isConnect = true;
		BackActivity backs = Robolectric.buildActivity(BackActivity.class).setup().get();
		idle();

		// themes: the shop tile, the bought sky, the bundled one
		GridView g = cells(backs);
		// With the tile order shop, bought sky, bundled, position 1 picks the sky. This sets Style
		// 3 and Style_s 1 and raises both refresh flags.
		tap(g, 1);
		assertEquals(3, pref.getInt("Style", 0));
		assertEquals(1, pref.getInt("Style_s", 0));
		assertTrue(app.refreshBack && app.refreshMode);

		app.refreshBack = false;
		// Switching to several screens clears isSingle and raises refreshBack again, which is why
		// the flag is cleared first.
		backs.findViewById(R.id.button_multi).performClick();
		idle();
		assertFalse(pref.getBoolean("isSingle", true));
		assertTrue(app.refreshBack);
		backs.findViewById(R.id.multi_btn3).performClick();
		// With the third screen chosen, the bundled theme is stored under the zero-based keys
		// multi2 and multi2s.
		tap(cells(backs), 2);
		assertEquals(3, pref.getInt("multi2", 0));
		assertEquals(0, pref.getInt("multi2s", -1));

		// The shop tile asks first on mobile data, then opens the shop with shop 1 and detail 0.
		tap(cells(backs), 0);
		assertEquals(app.getString(R.string.shop_popup_content), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent shop = shadowOf(backs).getNextStartedActivityForResult().intent;
		assertEquals(1, shop.getIntExtra("shop", 0));
		assertEquals(0, shop.getIntExtra("detail", -1));

		g = cells(backs);
		// The listener is called directly with the sky's cell. Confirming the delete removes
		// back2_1.tda and sets the 1sky preference to -1.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(1), 1, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(app.THEME_PREF + "/back2_1.tda").exists());
		assertEquals(-1, pref.getInt("1sky", 0));
		// the single screen showed the sky: it is saved back on the bundled theme
		assertEquals(1, pref.getInt("Style", 0));
		assertEquals(0, pref.getInt("Style_s", -1));
		// the bundled theme moves up to where the sky was
		backs.findViewById(R.id.button_single).performClick();
		idle();
		tap(cells(backs), 1);
		assertEquals(0, pref.getInt("Style_s", -1));
	}

	/** downloadAllData shows its progress in a dialog that its caller opened. */
	void loading() {
		bnw.project.wallpaper.util.LoadingDialog.show(Robolectric.buildActivity(Activity.class).setup().get(), 1);
	}

	@Test
	public void aBackgroundIsMadeFromAPhoto() throws Exception {
		BackActivity backs = Robolectric.buildActivity(BackActivity.class).setup().get();
		backs.findViewById(R.id.button_gallery).performClick();
		Intent pick = shadowOf(backs).getNextStartedActivityForResult().intent;
		File photo = new File(app.getCacheDir(), "view.png");
		// The photo is 600 by 400, wider than it is tall, so the portrait result checked below
		// must come from the maker.
		Bitmap bm = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3366CC);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A file URI as the gallery result makes the screen start BackMakeActivity for a result.
		shadowOf(backs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent make = shadowOf(backs).getNextStartedActivityForResult().intent;
		assertEquals(BackMakeActivity.class.getName(), make.getComponent().getClassName());

		BackMakeActivity maker = Robolectric.buildActivity(BackMakeActivity.class, make).setup().get();
		idle();
		maker.findViewById(R.id.back_btn4).performClick();
		maker.findViewById(R.id.back_btn3).performClick();
		waitFor(() -> shadowOf(maker).getResultCode() == Activity.RESULT_OK);
		// The made background is written both under THEME_PREF and under SD_PATH.
		Bitmap made = BitmapFactory.decodeFile(app.THEME_PREF + "/back.bdt");
		assertTrue(made.getHeight() > made.getWidth());
		assertTrue(new File(app.SD_PATH + "/back.bdt").isFile());

		// Handing the maker's result back sets Style to 0.
		shadowOf(backs).receiveResult(make, Activity.RESULT_OK, shadowOf(maker).getResultIntent());
		assertEquals(0, pref.getInt("Style", -1));
	}
}
