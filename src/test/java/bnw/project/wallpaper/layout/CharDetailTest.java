/*
 * Robolectric tests for the character detail screen, opened on one record index, checking what
 * each control writes to the character file and to the app's in-memory list. Each test first sets
 * up state through the CharScreens helpers: face or body files, purchases or members on
 * BuddyServer, then characters() to load the records. Only after that does detail() build the
 * screen. Each click, long-click or dialog button is followed by idle() or waitFor(), so posted
 * work and server replies finish before saved() reads the file again.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import com.loopj.android.http.RequestParams;
import bnw.project.wallpaper.util.HTTPConnector;

import bnw.project.wallpaper.buddycons.R;

public class CharDetailTest extends CharScreens {

	/**
	 * Builds and fully starts the screen with the record index in the "idx" extra, then runs
	 * queued main-thread work so the strips are filled before a test taps them.
	 */
	CharDetailActivity detail(int idx) {
		CharDetailActivity d = Robolectric.buildActivity(CharDetailActivity.class, new Intent(app, CharDetailActivity.class).putExtra("idx", idx)).setup().get();
		idle();
		return d;
	}

	/**
	 * Writes a custom face file for member n: the image bytes with one extra byte appended. The
	 * first test uses n = 6, the face value on Bob's fifth line.
	 */
	void customFace(int n) throws Exception {
		try (FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/member" + n + ".fpg")) {
			out.write(Files.readAllBytes(new File("src/main/assets/data/face3.png").toPath()));
			out.write(4);
		}
	}

	/**
	 * Clicks an item by position alone, with no child view, then lets the resulting save and
	 * redraw run on the main looper.
	 */
	static void tap(AdapterView<?> strip, int position) {
		strip.performItemClick(null, position, 0);
		idle();
	}

	@Test
	public void theStripsChangeFaceAndBodyAndDeletingAFaceResetsItsUsers() throws Exception {
		customFace(6);
		characters(2, AMY + "Bob\n\n\n\n6\n0\n0\n0\n0\n0\n0\n1\n1\n");
		CharDetailActivity d = detail(0);
		// The preview of index 0 is deleted first, so the later isFile check proves that the strip
		// changes wrote it again.
		File preview = new File(app.SD_PATH + "/list0.pdt");
		preview.delete();

		// With one custom face ahead of the built-ins, position 3 is built-in face 2, the 2 on the
		// fifth saved line. The woman button sets the sixth line to 1, and body position 4 sets
		// the seventh line to 4.
		tap(d.findViewById(R.id.gallery_face), 3);
		d.findViewById(R.id.button_char_woman).performClick();
		tap(d.findViewById(R.id.gallery_body), 4);
		assertTrue(preview.isFile());
		assertTrue(saved().startsWith("Amy\n010\n\n\n2\n1\n4\n"));

		// the newest face comes first, then the six built-in ones
		AdapterView<?> faces = d.findViewById(R.id.gallery_face);
		// Long-clicking the custom face and confirming deletes its file and resets Bob, record 1,
		// from face 6 to 0.
		faces.getOnItemLongClickListener().onItemLongClick(faces, null, 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(app.THEME_PREF + "/member6.fpg").exists());
		assertEquals(0, app.saveAddr.get(1).face);
		// Position 1 is now a built-in face, so the delete is refused with the failure toast.
		faces.getOnItemLongClickListener().onItemLongClick(faces, null, 1, 0);
		assertEquals(app.getString(R.string.failed_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingABoughtBodyResetsItsUsers() throws Exception {
		// Registers and downloads the bought item 1suit, giving the sbody0_5 files that the delete
		// below must remove. Bob's sixth and seventh lines, 0 and 5, select that body.
		RequestParams buy = new RequestParams("seq", "");
		buy.put("item", "1suit");
		HTTPConnector.send(app.infoUrl + "send_purchase_final.php", buy);
		assertTrue(app.downloadFromURL(app, app.dataUrl + "body3_0/", "1suit", 0, 0));
		characters(2, AMY + "Bob\n\n\n\n1\n0\n5\n0\n0\n0\n0\n1\n1\n");
		CharDetailActivity d = detail(0);

		// the bought body comes first in its category, before the five built-in ones
		AdapterView<?> bodies = d.findViewById(R.id.gallery_body);
		// Confirming the delete removes both files and moves Bob's body from 5 back to 0. The
		// second long-click then lands on a built-in body and fails.
		bodies.getOnItemLongClickListener().onItemLongClick(bodies, null, 0, 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(app.THEME_PREF + "/sbody0_5.tda").exists());
		assertFalse(new File(app.THEME_PREF + "/sbody0_5.png").exists());
		assertTrue(saved().contains("Bob\n\n\n\n1\n0\n0\n"));
		bodies.getOnItemLongClickListener().onItemLongClick(bodies, null, 0, 0);
		assertEquals(app.getString(R.string.failed_delete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aContactGivesTheCharacterItsNameAndNumber() throws Exception {
		characters(2, AMY);
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		CharDetailActivity d = detail(0);

		d.findViewById(R.id.button_char_contacts).performClick();
		// The contact pick is answered by hand: the test takes the intent the screen started for a
		// result and returns Kim's URI with RESULT_OK.
		Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FakeContacts.KIM));
		idle();
		// With a single number, the name and number go straight into the first two saved lines.
		assertTrue(saved().startsWith("Kim\n010-1234-5678\n"));

		// Two numbers make the screen ask which one to use, and item 1 picks the second. The
		// finally block restores the static array because every test shares FakeContacts.
		FakeContacts.numbers = new String[] { "010-1111-2222", "02-333-4444" };
		try {
			d.findViewById(R.id.button_char_contacts).performClick();
			pick = shadowOf(d).getNextStartedActivityForResult().intent;
			shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FakeContacts.KIM));
			idle();
			shadowOf(dialog()).clickOnItem(1);
			idle();
			assertTrue(saved().startsWith("Kim\n02-333-4444\n"));
		} finally {
			FakeContacts.numbers = new String[] { "010-1234-5678" };
		}
	}

	@Test
	public void aCharacterIsLinkedToAMemberByNicknameAndUnlinked() throws Exception {
		RequestParams member = new RequestParams("id", "friend@example.com");
		member.put("pw", "secret");
		HTTPConnector.send(app.infoUrl + "login_member_final.php", member);
		characters(2, AMY);
		CharDetailActivity d = detail(0);

		d.findViewById(R.id.button_char_weplli).performClick();
		// A two-letter nickname is refused with the too-short toast.
		AlertDialog ask = dialog();
		((EditText) shadowOf(ask).getView()).setText("ab");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.failed_nick_short), ShadowToast.getTextOfLatestToast());
		// Thirty-one letters give the too-long toast. The test keeps driving ask, so it relies on
		// each click showing that same prompt again.
		d.findViewById(R.id.button_char_weplli).performClick();
		((EditText) shadowOf(ask).getView()).setText("abcdefghijklmnopqrstuvwxyz01234");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.failed_nick_max), ShadowToast.getTextOfLatestToast());
		// two Hangul letters are six bytes: long enough
		d.findViewById(R.id.button_char_weplli).performClick();
		((EditText) shadowOf(ask).getView()).setText("친구");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This nickname passes the length checks and goes to the server, whose answer shows the
		// error9 toast. waitFor is needed because the reply arrives on another thread.
		waitFor(() -> app.getString(R.string.txt_email_error9).equals(ShadowToast.getTextOfLatestToast()));

		// a server that answers with an error page
		String site = app.infoUrl;
		errorPage();
		d.findViewById(R.id.button_char_weplli).performClick();
		((EditText) shadowOf(ask).getView()).setText("friend");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.failed_server).equals(ShadowToast.getTextOfLatestToast()));
		// infoUrl is put back; otherwise the remaining calls of this test would still reach the
		// error page.
		app.infoUrl = site;

		d.findViewById(R.id.button_char_weplli).performClick();
		((EditText) shadowOf(ask).getView()).setText("friend");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful link copies the member's id and face 6 into record 0, stores the nickname
		// under friend_1, downloads that member's face file, and saves id 1 and face 6 on lines
		// four and five.
		waitFor(() -> app.saveAddr.get(0).face == 6);
		assertEquals("1", app.saveAddr.get(0).id);
		assertEquals("friend", pref.getString("friend_1", ""));
		assertTrue(new File(app.THEME_PREF + "/member6.fpg").isFile());
		waitFor(() -> {
			try {
				// saved() throws a checked exception, which a BooleanSupplier cannot, so a failed
				// read counts as not yet done.
				return saved().startsWith("Amy\n010\n\n1\n6\n");
			} catch (Exception e) {
				return false;
			}
		});

		// Once a link exists, the same button offers to unlink; confirming clears the id and the
		// fourth saved line.
		d.findViewById(R.id.button_char_weplli).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", app.saveAddr.get(0).id);
		assertTrue(saved().startsWith("Amy\n010\n\n\n"));
	}
}
