/*
 * Robolectric tests of signing in, refused logins and recovering an ID or password, run against
 * the test server through the real activities. Each test types into a freshly built SignUpActivity
 * through login() and then waits for the asynchronous answer before asserting anything. The two
 * full sign-ins start the login from the home screen and hand the sign-in result back to it with
 * receiveResult. That delivery is what makes the app restore or upload the member's data. The
 * results are read from app fields, shared preferences, files under THEME_PREF and SD_PATH, and
 * the server's maps.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bnw.project.wallpaper.buddycons.BnWLiveWallpaperSettings;
import bnw.project.wallpaper.buddycons.R;

public class AccountTest extends CharScreens {

	/**
	 * Builds a new activity on every call, fills both fields and presses send. Validation and the
	 * server's reply come later, so callers either check the toast at once or wait on the returned
	 * activity's result code.
	 */
	SignUpActivity login(String email, String password) {
		SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		((EditText) s.findViewById(R.id.id_text_login)).setText(email);
		((EditText) s.findViewById(R.id.pw_text_login)).setText(password);
		s.findViewById(R.id.send_btn_login).performClick();
		return s;
	}

	@Test
	public void aLoginWipesTheDataAndRestoresTheMembersCharactersClothesSlotsAndCarrots() throws Exception {
		// the member saved three characters from another phone: a bundled body, one in a bought cap and a
		// linked friend, in a bought third slot, and has 5 carrots
		member("amy@example.com");
		member("friend@example.com");
		// The server maps are keyed by member seq as a string. "1" is the first member registered
		// above, as the seq assertion after the login confirms.
		server.purchases.put("1", new java.util.ArrayList<String>(java.util.Arrays.asList("1cap")));
		server.carrots.put("1", 5);
		// Each entry has isSlot 1 and keys 4, 6 and 5. The third entry's id "2" is the second
		// member. After the restore, saved() writes each entry as 13 lines: name, phone, email,
		// id, face, body, sbody, screen, x, y, isFixed, isSlot and key. The idn field is not among
		// them.
		server.savedData.put("1", "[{\"name\":\"Ann\",\"phone\":\"\",\"email\":\"\",\"id\":\"\",\"idn\":\"\",\"face\":2,\"body\":1,\"sbody\":\"3\",\"screen\":0,\"x\":0,\"y\":0,\"isFixed\":0,\"isSlot\":1,\"key\":4},"
				+ "{\"name\":\"Cap\",\"phone\":\"\",\"email\":\"\",\"id\":\"\",\"idn\":\"\",\"face\":0,\"body\":0,\"sbody\":\"1cap\",\"screen\":0,\"x\":0,\"y\":0,\"isFixed\":0,\"isSlot\":1,\"key\":6},"
				+ "{\"name\":\"Pal\",\"phone\":\"\",\"email\":\"\",\"id\":\"2\",\"idn\":\"friend\",\"face\":9,\"body\":0,\"sbody\":\"0\",\"screen\":2,\"x\":0,\"y\":0,\"isFixed\":0,\"isSlot\":1,\"key\":5}]");
		characters(2, AMY);
		// Local game data is saved before the login, so the unmasked check below (star[1] ^
		// 0x998D1 == 0) shows that the login replaced it.
		app.saveGameData(700);
		BnWLiveWallpaperSettings home = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup().get();

		// The intent kept here must be passed back to receiveResult together with the sign-in's
		// result intent. Only that delivery starts the restore.
		home.findViewById(R.id.button_login).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivityForResult().intent;
		// The member was registered with a lower-case address, so a success here shows that a
		// mixed-case address still matches.
		SignUpActivity s = login("Amy@Example.com", "secret1");
		waitFor(() -> shadowOf(s).getResultCode() == Activity.RESULT_OK);
		assertEquals("1", pref.getString("seq", ""));
		assertEquals(0, app.star[1] ^ 0x998D1);

		shadowOf(home).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// The restore runs off the main thread, so the test waits until the first restored entry
		// is the one named Ann.
		waitFor(() -> app.saveAddr.size() > 0 && app.saveAddr.get(0).name.equals("Ann"));
		assertTrue(app.isConnect);
		// The cap entry's sbody "1cap" comes back as 5, with the bought item stored under pref
		// sbody0_5. The linked entry comes back with id 2, face 6 and screen 2 in place of face 9.
		assertEquals("Ann\n\n\n\n2\n1\n3\n0\n0\n0\n0\n1\n4\nCap\n\n\n\n0\n0\n5\n0\n0\n0\n0\n1\n6\nPal\n\n\n2\n6\n0\n0\n2\n0\n0\n0\n1\n5\n", saved());
		assertTrue(new File(app.THEME_PREF + "/member6.fpg").isFile());
		assertTrue(new File(app.SD_PATH + "/list4.pdt").isFile());
		assertEquals("friend", pref.getString("friend_2", ""));
		assertEquals("1cap", pref.getString("sbody0_5", ""));
		// Three restored entries leave three slots, kept both in MAX_SLOT and in the char_slot
		// preference.
		assertEquals(3, app.MAX_SLOT);
		assertEquals(3, pref.getInt("char_slot", 0));
		assertEquals(5, app.carrot);
		assertEquals(5, pref.getInt("carrot", 0));
	}

	@Test
	public void aNewMemberKeepsTheDefaultCharactersAndHasNoCarrots() throws Exception {
		// a server that answers with an error page: the login says so
		String site = app.infoUrl;
		// The first login goes to the error page and must end in the failed_server toast. infoUrl
		// is saved first and put back afterwards, so the rest of the test reaches the real test
		// server.
		errorPage();
		login("kim@example.com", "garden77");
		waitFor(() -> app.getString(R.string.failed_server).equals(ShadowToast.getTextOfLatestToast()));
		app.infoUrl = site;

		// A carrot count is set before signing in. The member has no carrots on the server, so the
		// sign-in must bring this back to 0.
		app.carrot = 5; // another member's, on the same phone
		BnWLiveWallpaperSettings home = Robolectric.buildActivity(BnWLiveWallpaperSettings.class).setup().get();
		home.findViewById(R.id.button_login).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivityForResult().intent;
		SignUpActivity s = login("kim@example.com", "garden77");
		waitFor(() -> shadowOf(s).getResultCode() == Activity.RESULT_OK);

		shadowOf(home).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// The member has no saved data on the server, so the app uploads its current characters.
		// The wait ends when the server holds an entry for seq 1.
		waitFor(() -> server.savedData.containsKey("1"));
		// These are the two bundled entries with keys 0 and 1, named from string resources. The
		// second one has face 1, body 1 and sbody 3.
		String defaults = app.getString(R.string.buddycon) + "\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n" + app.getString(R.string.weplli) + "\n\n\n\n1\n1\n3\n0\n0\n0\n0\n1\n1\n";
		assertEquals(defaults, saved());
		assertEquals(2, new org.json.JSONArray(server.savedData.get("1")).length());
		assertEquals(2, app.saveAddr.size());
		assertEquals(0, app.carrot);
	}

	@Test
	public void aWrongLoginIsRefusedWithItsMessage() throws Exception {
		member("amy@example.com");
		// A wrong password is refused by the server, so the test waits for the error7 toast. The
		// next three attempts are checked at once, which shows they are refused before any request
		// is made.
		login("amy@example.com", "wrong12");
		waitFor(() -> app.getString(R.string.txt_email_error7).equals(ShadowToast.getTextOfLatestToast()));
		login("not an email", "secret1");
		assertEquals(app.getString(R.string.txt_email_error1), ShadowToast.getTextOfLatestToast());
		login("amy@example.com", "abc");
		assertEquals(app.getString(R.string.txt_email_error5), ShadowToast.getTextOfLatestToast());
		login("amy@example.com", "secret!");
		assertEquals(app.getString(R.string.txt_email_error4), ShadowToast.getTextOfLatestToast());
		// None of the four attempts stores a seq.
		assertEquals("", pref.getString("seq", ""));
	}

	@Test
	public void aForgottenIdIsShownMaskedAndAPasswordMailIsSent() throws Exception {
		member("amy@example.com");
		SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class).setup().get();

		s.findViewById(R.id.forget_id).performClick();
		// The first dialog's view is the EditText that takes the nickname to look up.
		AlertDialog ask = dialog();
		((EditText) shadowOf(ask).getView()).setText("amy");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The lookup is asynchronous, and the answer comes in a new dialog that replaces the one
		// asked.
		waitFor(() -> dialog() != ask);
		// For the three-letter local part in this case, only the last letter is masked, so "amy"
		// becomes "am*".
		assertEquals(app.getString(R.string.search_id_msg1) + "am*@example.com" + app.getString(R.string.search_id_msg2), shadowOf(dialog()).getMessage().toString());

		((EditText) s.findViewById(R.id.id_text_login)).setText("amy@example.com");
		// The password mail goes to the address typed in the login field, and the server records
		// that address in mails.
		s.findViewById(R.id.forget_pw).performClick();
		AlertDialog mail = dialog();
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.mails.contains("amy@example.com"));
		waitFor(() -> dialog() != mail && app.getString(R.string.send_forget_pw).equals(shadowOf(dialog()).getMessage().toString()));

		((EditText) s.findViewById(R.id.id_text_login)).setText("nobody@example.com");
		s.findViewById(R.id.forget_pw).performClick();
		// The button of the dialog captured earlier is clicked again for the unknown address. The
		// not_exist_email toast appears, and the mail count stays at 1.
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.not_exist_email).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.mails.size());
	}
}
