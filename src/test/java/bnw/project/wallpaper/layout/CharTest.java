/*
 * Tests for the character manager screen and its picker modes, driven through the cells of its
 * grid. Each test loads records with characters(), sometimes first adding members, purchases or
 * downloads on BuddyServer, then builds the screen with manager() and an Intent of mode extras.
 * Cells are clicked by position and tag. Results are checked in app.saveAddr, the saved file,
 * preferences, BuddyServer's counters, started intents and the returned result intent. Grid order
 * can change, so where a record may move, a test looks it up by name or by a field value first.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.HTTPConnector;

public class CharTest extends CharScreens {

	@Test
	public void theManagerListsFiltersAndSwitchesTheCharacters() throws Exception {
		characters(3, AMY + BOB + CAT + PLUS);
		CharActivity a = manager(new Intent());

		// Four records fill five cells; buySlot below taps the last cell to buy a slot.
		assertEquals(app.getString(R.string.char_num) + " 2/3", text(a, R.id.text_selected_slot));
		AdapterView<?> grid = grid(a);
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Bob", label(grid, 1));

		Spinner sort = a.findViewById(R.id.button_sort);
		// Both filter choices tried here narrow the grid to two cells.
		sort.setSelection(2);
		idle();
		assertEquals(2, grid.getAdapter().getCount());
		sort.setSelection(1);
		idle();
		assertEquals(2, grid.getAdapter().getCount());

		assertEquals(View.GONE, a.findViewById(R.id.friendlist).getVisibility());
		// The list button swaps the grid for the list and stores isCharGrid as false.
		a.findViewById(R.id.button_list).performClick();
		idle();
		assertFalse(pref.getBoolean("isCharGrid", true));
		assertEquals(View.VISIBLE, a.findViewById(R.id.friendlist).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.friendgrid).getVisibility());
	}

	SaveAddr named(String name) {
		// Looked up by name because a change may reorder saveAddr and shift the indices.
		for (SaveAddr r : app.saveAddr) if (r.name.equals(name)) return r;
		throw new AssertionError(name);
	}

	static String label(AdapterView<?> grid, int position) {
		// The name label shares a parent with the select button, so the button found by tag leads
		// to its row's label.
		return ((TextView) ((View) cell(grid, position, R.id.select_btn).getParent()).findViewById(R.id.listlabel1)).getText().toString();
	}

	@Test
	public void whereACharacterShowsIsChosenWithinTheSlots() throws Exception {
		characters(3, AMY + BOB + CAT);
		CharActivity a = manager(new Intent());
		AdapterView<?> grid = grid(a);

		// Item 4 puts Cat on screen 3, so its eighth and twelfth saved lines become 3 and 1, and
		// CUR_CHAR rises from 2 to 3.
		cell(grid, 2, R.id.check_btn).performClick();
		shadowOf(dialog()).clickOnItem(4);
		idle();
		assertEquals(1, named("Cat").isSlot);
		assertEquals(3, named("Cat").screen);
		assertEquals(3, app.CUR_CHAR);
		assertTrue(saved().contains("Cat\n\n\n\n2\n0\n1\n3\n0\n0\n0\n1\n2\n"));

		cell(grid(a), 0, R.id.check_btn).performClick();
		// Item 0 takes Amy out of the slots, so CUR_CHAR falls back to 2.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals(0, named("Amy").isSlot);
		assertEquals(2, app.CUR_CHAR);

		// all slots taken: an unused character can only offer a new slot
		app.MAX_SLOT = 2;
		// With MAX_SLOT lowered to 2 and both slots used by Bob and Cat, the unused Amy's button
		// shows warning_char instead of the screen list.
		cell(grid(a), app.saveAddr.indexOf(named("Amy")), R.id.check_btn).performClick();
		assertEquals(app.getString(R.string.warning_char), shadowOf(dialog()).getMessage().toString());
	}

	void buySlot(CharActivity a) {
		// Taps the last cell, takes the first dialog item, then confirms. Callers wait for any
		// server reply themselves.
		AdapterView<?> grid = grid(a);
		cell(grid, grid.getAdapter().getCount() - 1, R.id.select_btn).performClick();
		shadowOf(dialog()).clickOnItem(0);
		idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aSlotIsBoughtForFiveCarrots() throws Exception {
		// Credits 7 carrots on the server for seq 1 and the same in the app. One slot at 5 carrots
		// leaves 2, which is too few for a second slot.
		RequestParams credit = new RequestParams("seq", "1");
		credit.put("carrot", "7");
		HTTPConnector.send(app.infoUrl + "send_carrot_data.php", credit);
		app.seq = "1";
		app.carrot = 7;
		characters(2, AMY + BOB);
		CharActivity a = manager(new Intent());

		buySlot(a);
		// After the purchase, MAX_SLOT, the stored char_slot and the server's count agree. The new
		// slot opens the detail screen with idx -1.
		waitFor(() -> app.MAX_SLOT == 3);
		assertEquals(2, app.carrot);
		assertEquals(3, pref.getInt("char_slot", 0));
		assertEquals(2, (int) server.carrots.get("1"));
		Intent created = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CharDetailActivity.class.getName(), created.getComponent().getClassName());
		assertEquals(-1, created.getIntExtra("idx", 0));

		buySlot(a);
		// With 2 carrots, the second buy only shows carrot_need; confirming opens the in-app
		// purchase screen and MAX_SLOT stays 3.
		assertEquals(app.getString(R.string.carrot_need), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(InAppActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, app.MAX_SLOT);
	}

	@Test
	public void deletingBlanksACharacterOrRemovesAPlusFriend() throws Exception {
		// Downloads plus friend 1 so its two files exist for the delete below. setCharImage is
		// called so a list1.pdt preview is present for Bob's delete.
		assertTrue(app.downloadFromURL(app, app.dataUrl + "plus/", "plus1", 5, 0));
		characters(2, AMY + BOB + PLUS);
		app.setCharImage(app, false, false, 1, 1, 1, 3);
		CharActivity a = manager(new Intent());

		// Deleting an ordinary character blanks it: the list keeps three entries, the preview file
		// goes, Bob's name leaves the saved file, and CUR_CHAR drops to 1.
		cell(grid(a), 1, R.id.select_btn).performLongClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, app.saveAddr.size());
		assertFalse(new File(app.SD_PATH + "/list1.pdt").exists());
		assertEquals(1, app.CUR_CHAR);

		int plus = -1;
		// The plus friend is found by its body value 10, not by a fixed position.
		for (int i = 0; i < app.saveAddr.size(); i++) if (app.saveAddr.get(i).body == 10) plus = i;
		// Deleting the plus friend removes the record itself, leaving two, and both of its files.
		cell(grid(a), plus, R.id.select_btn).performLongClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, app.saveAddr.size());
		assertFalse(new File(app.THEME_PREF + "/plusfriend1.tda").exists());
		assertFalse(new File(app.THEME_PREF + "/plusfriend1.fpg").exists());
		assertFalse(saved().contains("Plus"));
		assertFalse(saved().contains("Bob"));
	}

	@Test
	public void theDetailScreensDeleteRemovesTheCharacterItShowed() throws Exception {
		characters(2, AMY + BOB);
		app.setCharImage(app, false, false, 1, 1, 1, 3);
		Robolectric.setupContentProvider(FakeContacts.class, android.provider.ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		CharActivity a = manager(new Intent());
		// Selecting a cell starts the detail screen for a result; the test builds it from that
		// same Intent so the idx matches the cell.
		cell(grid(a), 0, R.id.select_btn).performClick();
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		CharDetailActivity d = Robolectric.buildActivity(CharDetailActivity.class, open).setup().get();
		idle();
		// Amy takes Kim's name from the phone book, and the saved list re-sorts
		d.findViewById(R.id.button_char_contacts).performClick();
		Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FakeContacts.KIM));
		idle();
		// Renamed Kim, Amy now sorts after Bob, so index 0 of the file no longer holds the shown
		// character.
		assertTrue(saved().startsWith("Bob"));

		// The delete must remove the character the screen was opened for. Its result is handed
		// back to the manager by hand, after which Bob's record is unchanged and list1.pdt
		// remains.
		d.findViewById(R.id.delete_btn).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(a).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		idle();
		assertTrue(saved().startsWith(BOB));
		assertFalse(saved().contains("Kim"));
		assertTrue(new File(app.SD_PATH + "/list1.pdt").isFile());
	}

	@Test
	public void thePickersReturnTheChosenCharacter() throws Exception {
		characters(3, AMY + BOB + CAT);
		// Mode 1 with sort 2 returns Bob's id 5 and name for position 0. Mode 2 returns face 2 for
		// position 2. Mode 4 with a name shows two cells and returns key 2 for the second.
		CharActivity gift = manager(new Intent().putExtra("mode", 1).putExtra("sort", 2));
		cell(grid(gift), 0, R.id.select_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gift).getResultCode());
		assertEquals("5", shadowOf(gift).getResultIntent().getStringExtra("id"));
		assertEquals("Bob", shadowOf(gift).getResultIntent().getStringExtra("name"));

		CharActivity game = manager(new Intent().putExtra("mode", 2).putExtra("sort", 3));
		cell(grid(game), 2, R.id.select_btn).performClick();
		assertEquals(2, shadowOf(game).getResultIntent().getIntExtra("face", -1));

		CharActivity unlinked = manager(new Intent().putExtra("mode", 4).putExtra("sort", 5).putExtra("name", "Dan"));
		assertEquals(2, grid(unlinked).getAdapter().getCount());
		cell(grid(unlinked), 1, R.id.select_btn).performClick();
		assertEquals(2, shadowOf(unlinked).getResultIntent().getIntExtra("key", -1));
	}

	Intent acticon() {
		// Extras for the acticon send mode. Tests add id and name to send to one friend at once,
		// or leave them out and pick friends in the grid.
		return new Intent().putExtra("mode", 3).putExtra("sort", 4).putExtra("subject", 1).putExtra("position", 2)
				.putExtra("face", 0).putExtra("msg", "hi").putExtra("color", 5).putExtra("align", 1);
	}

	String sentRows() {
		// Reads every row of the list table in mylist.db as number, name and message separated by
		// ';', showing what was recorded as sent.
		android.database.Cursor c = new bnw.project.wallpaper.util.MyDBHelper(app, "mylist.db", null, 1).getReadableDatabase().rawQuery("SELECT * FROM list", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) rows.append(c.getInt(0)).append(',').append(c.getString(1)).append(',').append(c.getString(2)).append(';');
		c.close();
		return rows.toString();
	}

	@Test
	public void anActiconGoesToOneFriendOrSeveral() throws Exception {
		// Bob and Dan are members with ids 1 and 2; Eve's id 9 is not, so sends to her fail.
		// saveGameData(1000) provides the stars spent below.
		member("bob@example.com");
		member("dan@example.com");
		app.seq = "2";
		characters(4, "Bob\n\n\n1\n0\n0\n0\n0\n0\n0\n0\n1\n0\nDan\n\n\n2\n1\n0\n0\n0\n0\n0\n0\n1\n1\nEve\n\n\n9\n2\n0\n0\n0\n0\n0\n0\n1\n2\n");
		app.saveGameData(1000);

		CharActivity one = manager(acticon().putExtra("id", "1").putExtra("name", "Bob"));
		waitFor(() -> shadowOf(one).getResultCode() == Activity.RESULT_OK);
		// The stored value is XORed with the constant before being compared. One friend cost 200
		// of the 1000 stars.
		assertEquals(800, app.star[1] ^ 0x998D1);
		assertEquals("1", server.acticons.get(0).get("tseq"));
		assertEquals("hi", server.acticons.get(0).get("msg"));
		assertEquals("1,Bob,hi;", sentRows());

		// Eve is no member: her send fails, she stays selected, and the face went up once
		CharActivity several = manager(acticon());
		AdapterView<?> grid = grid(several);
		cell(grid, 0, R.id.select_btn).performClick();
		cell(grid, 2, R.id.select_btn).performClick();
		// Two selected friends are priced at 400.
		assertTrue(text(several, R.id.txt_acticon_cost).contains("400"));
		several.findViewById(R.id.button_send).performClick();
		waitFor(() -> dialog() != null && app.getString(R.string.failed_acticon).equals(shadowOf(dialog()).getMessage().toString()));
		// The count falls from 800 to 400 while BuddyServer records two acticons in all, one of
		// them Bob's from this screen.
		assertEquals(400, app.star[1] ^ 0x998D1);
		assertEquals(2, server.acticons.size());
		assertEquals(2, server.acticonFaces.size());
		assertTrue(((View) cell(grid(several), 2, R.id.select_btn).getParent()).findViewById(R.id.selected_image).getVisibility() == View.VISIBLE);

		// a second try from the same screen, without Eve
		cell(grid(several), 2, R.id.select_btn).performClick();
		cell(grid(several), 1, R.id.select_btn).performClick();
		several.findViewById(R.id.button_send).performClick();
		waitFor(() -> shadowOf(several).getResultCode() == Activity.RESULT_OK);
		assertTrue(sentRows().endsWith(",Dan,hi;"));

		// Dan's send left 200 stars. The two-friend send then records one row naming the first
		// friend together with the count of the others.
		app.saveGameData(400);
		CharActivity both = manager(acticon());
		cell(grid(both), 0, R.id.select_btn).performClick();
		cell(grid(both), 1, R.id.select_btn).performClick();
		both.findViewById(R.id.button_send).performClick();
		waitFor(() -> shadowOf(both).getResultCode() == Activity.RESULT_OK);
		assertEquals(5, server.acticons.size());
		assertTrue(sentRows().endsWith(",Bob외 1명,hi;"));

		// too few stars: the carrot screen is offered
		app.saveGameData(-(app.star[1] ^ 0x998D1) + 300);
		CharActivity poor = manager(acticon());
		cell(grid(poor), 0, R.id.select_btn).performClick();
		cell(grid(poor), 1, R.id.select_btn).performClick();
		poor.findViewById(R.id.button_send).performClick();
		// Only the star_need dialog appears; confirming it starts the in-app screen for a result.
		assertEquals(app.getString(R.string.star_need), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(InAppActivity.class.getName(), shadowOf(poor).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
