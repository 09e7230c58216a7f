/*
 * Robolectric tests of the acticon screens. They cover the paged list and the shop tile, making an
 * acticon and sending or sharing it, the received and sent box, and the viewer with reply, delete
 * and adding the sender as a character. A community post with a picture is tested too. A @Before
 * hook gives every media source a duration before each test. received() has member 2 send member 1
 * an acticon over HTTP, and viewer() and maker() open the screens that follow from it. page()
 * finds the grid now on screen from the pager, and BackgroundTest uses it as well. Media answers
 * the one media-store query that the post test needs.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.GridLayout;

import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;

public class ActiconTest extends CharScreens {

	@Before
	public void music() {
		// the device plays any music it is given for half a second
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The grid of the acticon page now shown. */
	static GridView page(Activity a, int pagerId) {
		// The pager is measured and laid out at 480 by 600 so that its page views exist as
		// children.
		ViewPager pager = a.findViewById(pagerId);
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 600);
		String[] pages = ((android.widget.TextView) a.findViewById(R.id.text_page)).getText().toString().split("/");
		// text_page reads "current/total" and is 1-based, while the grid tags are 0-based. For
		// example, "2/2" gives current 1, so the loop returns the child whose grid carries tag 1.
		int current = Integer.parseInt(pages[0]) - 1;
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = (GridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			if (Integer.valueOf(current).equals(g.getTag())) return g;
		}
		// Reached when no laid-out child carries that tag, for instance when the pager has not
		// built the page.
		throw new AssertionError("no page " + current);
	}

	@Test
	public void acticonsAreBrowsedAndOneOpensTheMaker() throws Exception {
		// The loop below assumes this download leaves acti0_11 with .tda, .dat and .jpg files
		// under THEME_PREF.
		assertTrue(app.downloadFromURL(app, app.dataUrl + "acticon/", "1acon11", 0, 3));
		// five more of the couple acticons make a second page
		for (int i = 1; i <= 5; i++) {
			for (String ext : new String[] { ".tda", ".dat", ".jpg" }) {
				// The copies are numbered 12 to 16, giving six couple acticons, which with the
				// tiles run onto a second page.
				Files.copy(new File(app.THEME_PREF + "/acti0_11" + ext).toPath(), new File(app.THEME_PREF + "/acti0_" + (11 + i) + ext).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		app.isConnect = true;
		ActiconActivity list = Robolectric.buildActivity(ActiconActivity.class).setup().get();
		idle();
		assertEquals("1/2", text(list, R.id.text_page));
		ViewPager pager = list.findViewById(R.id.backpager);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();
		assertEquals("2/2", text(list, R.id.text_page));

		// The anniversary category holds only the add tile and the built-in acticon, so it fits on
		// one page.
		list.findViewById(R.id.anniv_btn).performClick();
		idle();
		assertEquals("1/1", text(list, R.id.text_page));
		// Position 0 is the add tile. After the mobile-data prompt is confirmed, it opens the shop
		// for result with shop 4 and detail 1.
		page(list, R.id.backpager).performItemClick(null, 0, 0);
		// on mobile data the shop asks first
		assertEquals(app.getString(R.string.shop_popup_content), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent shop = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(4, shop.getIntExtra("shop", 0));
		assertEquals(1, shop.getIntExtra("detail", 0));

		// after the add tile comes the built-in acticon
		page(list, R.id.backpager).performItemClick(null, 1, 0);
		Intent make = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ActiconMakeActivity.class.getName(), make.getComponent().getClassName());
		assertEquals(1, make.getIntExtra("subject", -1));
		assertEquals(0, make.getIntExtra("position", -1));
	}

	ActiconMakeActivity maker(Intent extras) {
		// The caller's intent supplies only extras. The target class is set here so that the
		// controller can launch it.
		ActiconMakeActivity m = Robolectric.buildActivity(ActiconMakeActivity.class, extras.setClass(app, ActiconMakeActivity.class)).setup().get();
		idle();
		// Focus is given by hand, and the next idle() runs whatever the activity posts on gaining
		// it.
		m.onWindowFocusChanged(true);
		idle();
		return m;
	}

	@Test
	public void anActiconIsMadeAndSentOrShared() throws Exception {
		ActiconMakeActivity m = maker(new Intent().putExtra("subject", 0).putExtra("position", 0));

		// a face from the picker, a message, a colour and an alignment
		m.findViewById(R.id.change_face_btn).performClick();
		Intent faces = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(FaceListDialog.class.getName(), faces.getComponent().getClassName());
		// The picker's idx 2 becomes the acticon's face, which is why the send intent below
		// carries face 2.
		shadowOf(m).receiveResult(faces, Activity.RESULT_OK, new Intent().putExtra("isSelected", true).putExtra("idx", 2).putExtra("gap", 0));
		EditText text = m.findViewById(R.id.editlayout);
		text.setText("hello");

		m.findViewById(R.id.change_color_btn).performClick();
		GridLayout swatches = (GridLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The fifth swatch sets 0xFFE53935 both on the text and, later, in the send intent's color
		// extra.
		swatches.getChildAt(4).performClick();
		assertEquals(0xFFE53935, text.getCurrentTextColor());
		m.findViewById(R.id.change_align_btn).performClick();
		// Align item 2 gives right gravity, and it goes out as align 2.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(android.view.Gravity.RIGHT, text.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);

		// to friends: the character screen sends it
		m.findViewById(R.id.face_btn4).performClick();
		// Item 0 of the face_btn4 choice sends to friends through CharActivity in mode 3, carrying
		// face, msg, color and align. Item 1 shares instead.
		shadowOf(dialog()).clickOnItem(0);
		Intent send = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(CharActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(3, send.getIntExtra("mode", 0));
		assertEquals(2, send.getIntExtra("face", -1));
		assertEquals("hello", send.getStringExtra("msg"));
		assertEquals(0xFFE53935, send.getIntExtra("color", 0));
		assertEquals(2, send.getIntExtra("align", -1));

		// shared: the GIF and the picture go up, and the link goes out
		m.findViewById(R.id.face_btn4).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// Activities started before the chooser are popped so that the peek can reach the chooser.
		// The condition is true only when the chooser is next in line.
		waitFor(() -> {
			Intent next = shadowOf(m).peekNextStartedActivity();
			if (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) shadowOf(m).getNextStartedActivity();
			return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
		});
		Intent chooser = shadowOf(m).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://127.0.0.1:18080/show_acticon.html?id="));
		// This takes the text between "id=" and the next "&". The server stores the uploaded files
		// under that name plus ".gif" and ".jpg".
		String name = link.replaceAll(".*id=([^&]*)&.*", "$1");
		byte[] gif = server.sharedActicons.get(name + ".gif");
		// A whole GIF starts with the six-byte GIF89a header and ends with the 0x3b trailer byte,
		// so both checks show the upload was complete.
		assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
		assertEquals(0x3b, gif[gif.length - 1]);
		assertTrue(server.sharedActicons.containsKey(name + ".jpg"));
		assertTrue(link.endsWith("&sw=3"));

		// an acticon whose music cannot be read closes the maker
		assertTrue(app.downloadFromURL(app, app.dataUrl + "acticon/", "1acon11", 0, 3));
		// Once the MediaPlayer fails on the downloaded music file, building the maker for position
		// 11 must end with it finishing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app.SD_PATH + "/music21.mdt"), new java.io.IOException("unreadable"));
		assertTrue(maker(new Intent().putExtra("subject", 0).putExtra("position", 11)).isFinishing());
	}

	/** Bob (member 2) sends Amy (member 1, signed in here) an acticon with his face. */
	void received() throws Exception {
		// Registering these two members in this order makes them seq 1 and seq 2, matching the seq
		// values posted below.
		member("amy@example.com");
		member("bob@example.com");
		app.seq = "1";
		RequestParams face = new RequestParams();
		face.put("uploadedfile", new File("src/main/assets/data/face4.png"));
		// The upload's reply is used as the face value of the acticon that follows.
		String faceSeq = HTTPConnector.send(app.infoUrl + "acticon/send_acticon_face.php", face);
		RequestParams send = new RequestParams();
		// This sends from seq 2 to tseq 1 with subject 0 and pos 11. The test requires the server
		// to answer "1".
		for (String[] kv : new String[][] { { "seq", "2" }, { "tseq", "1" }, { "subject", "0" }, { "pos", "11" }, { "face", faceSeq }, { "msg", "hi Amy" }, { "color", "-16777216" }, { "align", "1" } }) {
			send.put(kv[0], kv[1]);
		}
		assertEquals("1", HTTPConnector.send(app.infoUrl + "send_acticon.php", send));
	}

	@Test
	public void theBoxShowsReceivedAndSentActiconsAndDeletesThem() throws Exception {
		received();
		// The test opens the app's list database itself and inserts one row, which is what the
		// sent box then shows.
		android.database.sqlite.SQLiteDatabase db = new bnw.project.wallpaper.util.MyDBHelper(app, "mylist.db", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO list(seq, name, msg, subject, position, color, align, time) values(?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, "Cat", "hi Cat", 0, 0, 0, 0, "2026-12-17 10:00:00" });
		pref.edit().putBoolean("isActiconArrived", true).commit();
		ActiconMainActivity box = Robolectric.buildActivity(ActiconMainActivity.class).setup().get();
		android.widget.ListView inbox = box.findViewById(R.id.re_acticon_list);
		waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1);
		// Opening the box clears the arrival flag.
		assertTrue(!pref.getBoolean("isActiconArrived", true));
		View row = inbox.getAdapter().getView(0, null, inbox);
		assertEquals(app.getString(R.string.read_notyet), ((android.widget.TextView) row.findViewById(R.id.read_txt)).getText().toString());

		row.findViewById(R.id.select_btn).performClick();
		waitFor(() -> shadowOf(box).peekNextStartedActivityForResult() != null);
		Intent view = shadowOf(box).getNextStartedActivityForResult().intent;
		assertEquals(ActiconViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("hi Amy", view.getStringExtra("msg"));
		assertEquals("2", view.getStringExtra("fseq"));
		// Opening the received acticon records an sw value of "0" on its server entry.
		assertEquals("0", server.acticons.get(0).get("sw"));

		box.findViewById(R.id.send_box_btn).performClick();
		android.widget.ListView outbox = box.findViewById(R.id.se_acticon_list);
		assertEquals(1, outbox.getAdapter().getCount());
		View sent = outbox.getAdapter().getView(0, null, outbox);
		sent.findViewById(R.id.select_btn).performLongClick();
		// Confirming the delete of the sent row removes it from the local list table, which the
		// query below checks.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		android.database.Cursor c = db.rawQuery("SELECT * FROM list", null);
		assertEquals(0, c.getCount());
		c.close();

		box.findViewById(R.id.receive_box_btn).performClick();
		inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.select_btn).performLongClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the received acticon is asynchronous, and the server entry gains a removed
		// field.
		waitFor(() -> inbox.getAdapter().getCount() == 0);
		assertEquals("0", server.acticons.get(0).get("removed"));
	}

	ActiconViewActivity viewer() throws Exception {
		return viewer("2");
	}

	ActiconViewActivity viewer(String fseq) throws Exception {
		// Opens the acticon from received() as member 1 (seq 1), with fseq naming its sender;
		// viewer() uses "2". Focus is then given by hand, as in maker().
		Intent open = new Intent(app, ActiconViewActivity.class).putExtra("isReceive", true).putExtra("name", "bob").putExtra("subject", 0).putExtra("position", 11)
				.putExtra("msg", "hi Amy").putExtra("seq", "1").putExtra("fseq", fseq).putExtra("face", "1").putExtra("color", -16777216).putExtra("align", 1);
		ActiconViewActivity v = Robolectric.buildActivity(ActiconViewActivity.class, open).setup().get();
		idle();
		v.onWindowFocusChanged(true);
		return v;
	}

	@Test
	public void aReceivedActiconPlaysAndIsRepliedDeletedOrAdded() throws Exception {
		received();
		// Passes the negation of the unmasked star value. With that, the reply below meets the
		// star_need prompt.
		app.saveGameData(-(app.star[1] ^ 0x998D1));
		characters(2, "Amy\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n");
		// music the player cannot read leaves the acticon playing without it
		ShadowMediaPlayer.addException(DataSource.toDataSource(app.SD_PATH + "/music21.mdt"), new java.io.IOException("unreadable"));
		ActiconViewActivity v = viewer();
		// the face, the acticon and its music come down
		waitFor(() -> new File(app.SD_PATH + "/music21.mdt").isFile());
		ViewGroup stage = v.findViewById(R.id.facelayout);
		// The animation is ready once the last child of facelayout has an AnimationDrawable as its
		// background.
		waitFor(() -> stage.getChildAt(stage.getChildCount() - 1).getBackground() instanceof android.graphics.drawable.AnimationDrawable);
		assertTrue(new File(app.THEME_PREF + "/tmpacti_face.fpg").isFile());
		assertTrue(new File(app.THEME_PREF + "/tmpacti_data.dat").isFile());
		assertEquals("hi Amy", text(v, R.id.textlayout));

		// a reply goes back to the box, which opens the acticons for Bob; stars are asked for there
		v.findViewById(R.id.face_btn4).performClick();
		// The viewer only returns isReply, so the test opens the reply maker itself with the
		// sender's id and name.
		assertTrue(shadowOf(v).getResultIntent().getBooleanExtra("isReply", false));
		ActiconMakeActivity reply = maker(new Intent().putExtra("subject", 0).putExtra("position", 0).putExtra("id", "2").putExtra("name", "bob"));
		((EditText) reply.findViewById(R.id.editlayout)).setText("hi Bob");
		reply.findViewById(R.id.face_btn4).performClick();
		assertEquals(app.getString(R.string.star_need), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the prompt opens the carrot screen.
		assertEquals(InAppActivity.class.getName(), shadowOf(reply).getNextStartedActivity().getComponent().getClassName());

		// Bob becomes a character in the empty slot, kept after a restart; a second sender finds no slot
		ActiconViewActivity full = viewer();
		full.findViewById(R.id.add_btn).performClick();
		// Item 1 adds the sender as a new character. The add button hides when that is done.
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> full.findViewById(R.id.add_btn).getVisibility() == View.GONE);
		// The sender appears in the saved data as id 2 with face 6, and loadCharData below shows
		// the entry survives a reload.
		assertTrue(saved().contains("\n2\n6\n0\n0\n"));
		app.loadCharData();
		assertTrue(app.saveAddr.stream().anyMatch(r -> "2".equals(r.id)));
		assertEquals(2, app.CUR_CHAR);
		ActiconViewActivity second = viewer();
		second.findViewById(R.id.add_btn).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// A second add of the same sender finds every slot taken and shows need_slot.
		assertEquals(app.getString(R.string.need_slot), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		full.findViewById(R.id.delete_btn).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> full.isFinishing());
		assertEquals("0", server.acticons.get(0).get("removed"));
		// Deleting finishes the viewer with isReply false.
		assertTrue(!shadowOf(full).getResultIntent().getBooleanExtra("isReply", true));
	}

	@Test
	public void aSenderAddedAfterAFailedPickTakesANewSlot() throws Exception {
		received();
		characters(2, "Amy\n\n\n\n0\n0\n0\n0\n0\n0\n0\n1\n0\n");
		// member 3 has no face yet, so the pick of Amy's entry fails
		ActiconViewActivity v = viewer("3");
		v.findViewById(R.id.add_btn).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
		// Item 0 replaces an existing character, chosen by key. Here the test picks entry 0.
		shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key", app.saveAddr.get(0).key));
		waitFor(() -> app.getString(R.string.failed_face).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

		// Registering a third member makes seq 3 exist. The same viewer can then add the sender as
		// a new entry, and entry 0 keeps its name and id.
		member("cat@example.com");
		v.findViewById(R.id.add_btn).performClick();
		shadowOf(dialog()).clickOnItem(1);
		waitFor(() -> v.findViewById(R.id.add_btn).getVisibility() == View.GONE);
		assertEquals("Amy", app.saveAddr.get(0).name);
		assertTrue(!"3".equals(app.saveAddr.get(0).id));
		assertEquals("3", app.saveAddr.get(1).id);
	}

	@Test
	public void aCommunityPostNeedsAPictureAndGoesUp() throws Exception {
		// The Nick preference becomes the post's author, which the server records as the first
		// field.
		pref.edit().putString("Nick", "amy").commit();
		CommunityNewActivity post = Robolectric.buildActivity(CommunityNewActivity.class).setup().get();
		((EditText) post.findViewById(R.id.contentsMsg)).setText("my buddy");
		post.findViewById(R.id.sendBtn).performClick();
		// Sending without a picture only shows warning_pic.
		assertEquals(app.getString(R.string.warning_pic), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		post.findViewById(R.id.upBtn).performClick();
		Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
		File picture = new File(app.getCacheDir(), "mine.png");
		Files.copy(new File("src/main/assets/data/face1.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// handed back by the system's document picker
		Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
		Media.path = picture.getPath();
		// The document id "image:42" is sent URL-encoded. The image shows only if it is turned
		// into the external-images URI with id 42, the only one Media answers.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
		waitFor(() -> ((android.widget.ImageView) post.findViewById(R.id.Upimg)).getDrawable() != null);
		post.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> shadowOf(post).getResultCode() == Activity.RESULT_OK);
		assertEquals("amy", server.posts.get(0)[0]);
		assertEquals("my buddy", server.posts.get(0)[1]);
		assertTrue(picture.isFile());
		// The temporary tmpImage.jpg is removed after the upload, while the picked file stays.
		assertTrue(!new File(app.THEME_PREF + "/tmpImage.jpg").exists());

		// a file that is no picture goes up as it is, and stays
		CommunityNewActivity plain = Robolectric.buildActivity(CommunityNewActivity.class).setup().get();
		((EditText) plain.findViewById(R.id.contentsMsg)).setText("no picture");
		File notes = new File(app.getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		// The same document URI now resolves to a text file. The post still goes up, and the file
		// is kept.
		Media.path = notes.getPath();
		plain.findViewById(R.id.upBtn).performClick();
		shadowOf(plain).receiveResult(shadowOf(plain).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
		plain.findViewById(R.id.sendBtn).performClick();
		waitFor(() -> shadowOf(plain).getResultCode() == Activity.RESULT_OK);
		assertEquals("no picture", server.posts.get(1)[1]);
		assertTrue(notes.isFile());
	}

	/** The media store: picture 42 at PATH. */
	public static class Media extends FakeContacts {
		/**
		 * Static, so the provider instance Robolectric creates reads what the test sets before
		 * each result is delivered.
		 */
		static String path;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor has the caller's projection columns, but the row holds one value.
			// MatrixCursor.addRow throws if the projection does not have exactly one column.
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			// Any other URI gets an empty cursor.
			if (uri.equals(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42))) c.addRow(new Object[] { path });
			return c;
		}
	}
}
