/*
 * Tests the shop screen under Robolectric by opening ShopActivity as a logged-in member with seq
 * "1", then switching categories, tapping grid items and pressing dialog buttons. The checks cover
 * the carrot and star balances, prefs, downloaded theme files and what the server recorded. Every
 * helper works on the shop field, so open must run first. After that, category waits for the page
 * counter, page finds the grid shown in the pager, tap raises a dialog, and pay presses one of its
 * buttons and waits for the result message.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class ShopTest extends CharScreens {

	ShopActivity shop;

	/**
	 * Sets the server's carrot balance for seq 1 and adopts the number in the reply as app.carrot,
	 * so the app and the server start from the same count; a reply that is not a number makes
	 * parseInt throw.
	 */
	void carrots(int n) {
		RequestParams credit = new RequestParams("seq", "1");
		credit.put("carrot", "" + n);
		app.carrot = Integer.parseInt(HTTPConnector.send(app.infoUrl + "send_carrot_data.php", credit));
	}

	/**
	 * setClass retargets the caller's intent, so extras such as shop and detail reach the
	 * activity; idle then runs whatever the activity posted while it was being set up.
	 */
	void open(Intent extras) throws Exception {
		member("amy@example.com");
		app.seq = "1";
		app.isConnect = true;
		shop = Robolectric.buildActivity(ShopActivity.class, extras.setClass(app, ShopActivity.class)).setup().get();
		idle();
	}

	/** Opens a category and waits for its first page. */
	void category(int button, String pages) throws Exception {
		shop.findViewById(button).performClick();
		// Both conditions are needed, because the counter text can change before a grid for the
		// new page exists.
		waitFor(() -> text(shop, R.id.text_page).equals(pages) && shown());
	}

	/**
	 * Turns page()'s AssertionError into false so that waitFor can keep polling until a grid
	 * appears.
	 */
	boolean shown() {
		try {
			return page() != null;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The grid of the page now shown. */
	GridView page() {
		ViewPager pager = shop.findViewById(R.id.shop_pager);
		// Measuring and laying out the pager at 480x600 makes it create its page views; without
		// this, getChildCount can be zero.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 600);
		// The pager index is reduced by the page total taken from the "n/m" counter; for example,
		// item 3 with "2/2" gives grid tag 1.
		int current = pager.getCurrentItem() % Integer.parseInt(text(shop, R.id.text_page).split("/")[1]);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each pager child is taken as a ViewGroup whose first child is the page's grid.
			GridView g = (GridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (Integer.valueOf(current).equals(g.getTag())) {
				// The tall 2000-pixel layout gives every item a child view, so
				// getChildAt(position) lines up with the adapter position from the top.
				g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
				g.layout(0, 0, 480, 2000);
				return g;
			}
		}
		// Also reached when the pager has no children at all.
		throw new AssertionError("no page " + current);
	}

	String costText(int position) {
		return ((TextView) page().getChildAt(position).findViewById(R.id.cost_text_layout)).getText().toString();
	}

	void tap(int position) {
		// Clicks the item with a null view and an id of 0, then lets the resulting dialog come up.
		page().performItemClick(null, position, 0);
		idle();
	}

	void pay(int button) throws Exception {
		dialog().getButton(button).performClick();
		// The wait ends once a dialog message no longer contains "?", which means the question has
		// been replaced by the outcome.
		waitFor(() -> dialog() != null && shadowOf(dialog()).getMessage() != null && !shadowOf(dialog()).getMessage().toString().contains("?"));
	}

	@Test
	public void theShopShowsEachCategoryAndPage() throws Exception {
		open(new Intent());
		int[] categories = { R.id.button_body, R.id.button_back, R.id.button_pack, R.id.button_photo, R.id.button_acticon };
		// The body category spans two pages; every other category fits on one.
		String[] pages = { "1/2", "1/1", "1/1", "1/1", "1/1" };
		for (int i = 0; i < categories.length; i++) {
			back();
			category(categories[i], pages[i]);
		}
		back();
		category(R.id.button_body, "1/2");
		ViewPager pager = shop.findViewById(R.id.shop_pager);
		// Moving forward one item should turn the counter from "1/2" to "2/2"; the woman button
		// then drops it back to a one-page list.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();
		assertEquals("2/2", text(shop, R.id.text_page));
		shop.findViewById(R.id.button_woman).performClick();
		waitFor(() -> text(shop, R.id.text_page).equals("1/1"));
	}

	@Test
	public void clothesAreBoughtWithCarrotsAndShowAsOwned() throws Exception {
		// The shop and detail extras open a category directly, with no button click.
		open(new Intent().putExtra("shop", 0).putExtra("detail", 0));
		waitFor(() -> text(shop, R.id.text_page).equals("1/2"));
		// Four carrots leave one after the first purchase: 4 − 3 = 1, so item 0 costs 3.
		carrots(4);

		tap(0);
		pay(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.down_body_man), shadowOf(dialog()).getMessage().toString());
		assertEquals(1, app.carrot);
		assertEquals(1, (int) server.carrots.get("1"));
		assertEquals("1suit", pref.getString("sbody0_5", ""));
		assertTrue(new File(app.THEME_PREF + "/sbody0_5.tda").isFile());
		assertEquals(app.getString(R.string.purchased_item), costText(0));

		// too few carrots for the second: the carrot screen is offered
		tap(3);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.carrot_need), shadowOf(dialog()).getMessage().toString());
		assertEquals(1, app.carrot);

		// the bought body shows in the character's body strip
		characters(2, AMY);
		// A CharDetailActivity for character 0 should list six entries in its body strip once the
		// purchase is saved.
		CharDetailActivity d = Robolectric.buildActivity(CharDetailActivity.class, new Intent(app, CharDetailActivity.class).putExtra("idx", 0)).setup().get();
		android.widget.AdapterView<?> bodies = d.findViewById(R.id.gallery_body);
		assertEquals(6, bodies.getAdapter().getCount());
	}

	@Test
	public void aBackgroundIsBoughtWithStarsAndAPackageWithCarrots() throws Exception {
		open(new Intent());
		app.saveGameData(250);
		// Five carrots are set here and none remain after the package, since the background is
		// paid in stars.
		carrots(5);

		category(R.id.button_back, "1/1");
		tap(0);
		// the preview, then the price: carrots or stars
		shadowOf(dialog()).getView();
		// Clicking the first child of the preview's view moves on to the price dialog, where the
		// neutral button pays in stars.
		findImage(dialog()).performClick();
		idle();
		pay(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.down_back_theme), shadowOf(dialog()).getMessage().toString());
		assertEquals(50, app.star[1] ^ 0x998D1);
		assertEquals("1sky", pref.getString("back2_1", ""));
		assertTrue(new File(app.THEME_PREF + "/back2_1.tda").isFile());

		// an illustration costs more stars than are left
		GridView theme = page();
		shop.findViewById(R.id.button_illust).performClick();
		waitFor(() -> shown() && page() != theme);
		tap(0);
		findImage(dialog()).performClick();
		idle();
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(app.getString(R.string.star_need), shadowOf(dialog()).getMessage().toString());
		assertEquals(50, app.star[1] ^ 0x998D1);

		back();
		category(R.id.button_pack, "1/1");
		tap(0);
		pay(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.down_pack), shadowOf(dialog()).getMessage().toString());
		assertEquals(0, app.carrot);
		assertEquals("2dress", pref.getString("sbody1_5", ""));
		assertEquals("1backsea", pref.getString("back2_2", ""));
		// The package writes two items to prefs, and the server's purchase list for seq 1 includes
		// one of them.
		assertTrue(server.purchases.get("1").contains("2dress"));
	}

	void back() {
		// The key-down event goes straight to onKeyDown rather than through the view hierarchy.
		shop.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		idle();
	}

	static View findImage(AlertDialog d) {
		View v = shadowOf(d).getView();
		// Assumes the dialog's custom view is a ViewGroup and returns its first child.
		return ((ViewGroup) v).getChildAt(0);
	}
}
