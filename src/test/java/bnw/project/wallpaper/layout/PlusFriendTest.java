/*
 * Covers adding, changing and deleting a plus friend. The add screen lists friends and stores the
 * chosen one as a character with body 10, writing its files too. The edit screen rewrites the
 * popup and screen lines in the saved text. Deletion is handed back to CharActivity, which removes
 * the record.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.SaveAddr;

public class PlusFriendTest extends CharScreens {

	@Test
	public void aPlusFriendIsAddedFromTheList() throws Exception {
		pref.edit().putBoolean("Tutorial6", true).commit();
		characters(2, AMY);
		PlusFriendActivity add = Robolectric.buildActivity(PlusFriendActivity.class).setup().get();
		waitFor(() -> ((AdapterView<?>) add.findViewById(R.id.plus_face)).getAdapter() != null);
		// One friend is offered, and the button reads make_friend while it is not yet added.
		assertEquals(1, ((AdapterView<?>) add.findViewById(R.id.plus_face)).getAdapter().getCount());
		assertEquals(app.getString(R.string.make_friend), text(add, R.id.button_plus_ok));
		// the first friend's picture comes before the spinner goes
		waitFor(() -> ((android.widget.ImageView) add.findViewById(R.id.plus_imgview)).getDrawable() != null);

		add.findViewById(R.id.button_plus_ok).performClick();
		// Adding returns RESULT_OK with changeList, and the new record is found by its body 10.
		waitFor(() -> shadowOf(add).getResultCode() == Activity.RESULT_OK);
		assertTrue(shadowOf(add).getResultIntent().getBooleanExtra("changeList", false));
		SaveAddr bear = app.saveAddr.stream().filter(r -> r.body == 10).findFirst().get();
		assertEquals("Buddy Bear", bear.name);
		assertEquals("com.example.bear", bear.email);
		assertEquals(10, bear.body);
		assertEquals(1, bear.face);
		assertTrue(new File(app.THEME_PREF + "/plusfriend1.tda").isFile());
		assertTrue(new File(app.THEME_PREF + "/plusfriend1.fpg").isFile());
		assertTrue(new File(app.SD_PATH + "/list" + bear.key + ".pdt").isFile());
		// The saved text holds the record with face 1 on line five and body 10 on line six.
		assertTrue(saved().contains("Buddy Bear\n1588-0000\ncom.example.bear\n\n1\n10\n0\n0\n"));

		// the list now knows the friend
		PlusFriendActivity again = Robolectric.buildActivity(PlusFriendActivity.class).setup().get();
		// A second visit shows already_friend and disables the button.
		waitFor(() -> app.getString(R.string.already_friend).equals(text(again, R.id.button_plus_ok)));
		assertFalse(again.findViewById(R.id.button_plus_ok).isEnabled());
	}

	@Test
	public void aPlusFriendsPopupAndScreenAreChangedAndItIsDeleted() throws Exception {
		characters(2, AMY + PLUS);
		// This index in saveAddr is what both the edit screen and the manager grid use.
		int idx = app.saveAddr.indexOf(app.saveAddr.stream().filter(r -> r.body == 10).findFirst().get());
		PlusFriendActivity edit = Robolectric.buildActivity(PlusFriendActivity.class, new Intent(app, PlusFriendActivity.class).putExtra("idx", idx)).setup().get();

		edit.findViewById(R.id.button_plus_popup_on).performClick();
		// Popup on turns line six, the body, from 10 into 11. Screen item 3 writes 3 on line
		// eight, and popup off restores 10.
		assertTrue(saved().contains("Plus\n\n\n\n1\n11\n"));
		edit.findViewById(R.id.button_plus_screen).performClick();
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertTrue(saved().contains("Plus\n\n\n\n1\n11\n0\n3\n"));
		assertEquals(app.getString(R.string.screen3), text(edit, R.id.button_plus_screen));
		edit.findViewById(R.id.button_plus_popup_off).performClick();
		assertTrue(saved().contains("Plus\n\n\n\n1\n10\n0\n3\n"));

		// Deleting ends the screen with RESULT_OK and isDelete.
		edit.findViewById(R.id.delete_btn).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("isDelete", false));

		// the manager deletes it when the screen says so
		CharActivity manager = Robolectric.buildActivity(CharActivity.class).setup().get();
		idle();
		AdapterView<?> grid = grid(manager);
		// The cell's select button opens PlusFriendActivity. Giving the manager the edit screen's
		// result drops the record from the saved text.
		cell(grid, idx, R.id.select_btn).performClick();
		Intent opened = shadowOf(manager).getNextStartedActivityForResult().intent;
		assertEquals(PlusFriendActivity.class.getName(), opened.getComponent().getClassName());
		shadowOf(manager).receiveResult(opened, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		assertFalse(saved().contains("Plus"));
	}
}
