/*
 * Drives the face screens end to end under Robolectric. A drawn photo is written to the cache dir
 * and passed as a Uri into the face maker or the face picker. The tests then check the result
 * intents and the .fpg files left in THEME_PREF and SD_PATH. The helpers photo, find, touch,
 * maker, customFace and picker build that input and reach into view trees. The tests share those
 * folders: a member file written by customFace or by the maker is what the picker and the editor
 * later read. Each .fpg checked here decodes as an image and ends in one extra byte, the gap the
 * result reports.
 */
package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import bnw.project.wallpaper.buddycons.R;

public class FaceTest extends CharScreens {

	/** A photo: a skin-coloured face with two dark eyes on a light background. */
	Uri photo() throws Exception {
		// A 320x400 scene: a light background, a skin-toned circle of radius 90 centred at
		// (160,200), and two black dots of radius 10 at (125,180) and (195,180), 70 px apart, as
		// eyes.
		Bitmap bm = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.rgb(200, 220, 240));
		Paint p = new Paint();
		p.setColor(Color.rgb(240, 200, 170));
		c.drawCircle(160, 200, 90, p);
		p.setColor(Color.BLACK);
		c.drawCircle(125, 180, 10, p);
		c.drawCircle(195, 180, 10, p);
		// Written as a lossless PNG under one fixed name, so each call overwrites the last photo
		// and returns a file Uri to the same path.
		File f = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/**
	 * Depth-first search that tests the root itself before its children and returns the first view
	 * of the requested type, or null if the tree holds none; callers here use the result directly,
	 * so the layout must contain one.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	/**
	 * Builds one single-pointer event with equal down and event times and meta state 0, and hands
	 * it straight to the view's dispatch; the event is recycled right after, so the view must not
	 * keep a reference to it.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Opens the maker directly with the photo in the "picuri" extra, skipping the picker and
	 * gallery steps the first test walks through.
	 */
	FaceMakeActivity maker() throws Exception {
		FaceMakeActivity a = Robolectric.buildActivity(FaceMakeActivity.class, new Intent(app, FaceMakeActivity.class).putExtra("picuri", photo())).setup().get();
		idle();
		return a;
	}

	@Test
	public void aFaceIsMadeFromAMarkedPhotoAndThePhotoZonesIsTheUsersFace() throws Exception {
		// from the photo zone's face list
		FaceListDialog p = picker(new Intent().putExtra("isProfile", true));
		// Grid position 0 starts an image pick for result; feeding the photo back makes the picker
		// start the maker, and that started intent is then built into a real activity.
		find(p.getWindow().getDecorView(), android.widget.GridView.class).performItemClick(null, 0, 0);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
		FaceMakeActivity a = Robolectric.buildActivity(FaceMakeActivity.class, shadowOf(p).getNextStartedActivityForResult().intent).setup().get();
		idle();
		FaceMakeView marker = find(a.findViewById(R.id.facelayout), FaceMakeView.class);
		a.findViewById(R.id.face_brush).performClick();
		// A diagonal drag from (110,120) through (160,170) to (210,220), made after choosing the
		// brush, marks the area that next needs; the refusal test shows next failing without any
		// stroke.
		touch(marker, MotionEvent.ACTION_DOWN, 110, 120);
		touch(marker, MotionEvent.ACTION_MOVE, 160, 170);
		touch(marker, MotionEvent.ACTION_MOVE, 210, 220);
		touch(marker, MotionEvent.ACTION_UP, 210, 220);

		// The test waits for the second layout and does not assume it appears within the click;
		// its detail text switches to face_detail2.
		a.findViewById(R.id.next_btn).performClick();
		waitFor(() -> a.findViewById(R.id.facelayout2).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.face_detail2), text(a, R.id.detail_txt));

		// Choosing skin 1 shows its check mark, and save then ends the activity with RESULT_OK and
		// the made face in the result.
		a.findViewById(R.id.skin_btn1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.skin_check1).getVisibility());
		a.findViewById(R.id.save_btn).performClick();
		waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);

		Intent made = shadowOf(a).getResultIntent();
		assertTrue(made.getBooleanExtra("isMake", false));
		// pos 6 matches the file name member6; the face is 256x256 and is also written to SD_PATH,
		// with myface.fpg beside it.
		assertEquals(6, made.getIntExtra("pos", 0));
		File face = new File(app.THEME_PREF + "/member6.fpg");
		Bitmap bm = BitmapFactory.decodeFile(face.getPath());
		assertEquals(256, bm.getWidth());
		assertEquals(256, bm.getHeight());
		byte[] bytes = java.nio.file.Files.readAllBytes(face.toPath());
		// The file's last byte is the gap the result reports.
		assertEquals(made.getIntExtra("gap", -1), bytes[bytes.length - 1]);
		assertTrue(new File(app.SD_PATH + "/member6.fpg").isFile());
		assertTrue(new File(app.THEME_PREF + "/myface.fpg").isFile());
	}

	@Test
	public void aPhotoWithNoMarkedAreaIsRefused() throws Exception {
		// With no stroke drawn, next only shows the range_error toast and the second layout stays
		// GONE.
		FaceMakeActivity a = maker();
		a.findViewById(R.id.next_btn).performClick();
		waitFor(() -> app.getString(R.string.range_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.facelayout2).getVisibility());
	}

	/**
	 * Writes a member file in the shape the app reads: the bundled face3.png bytes and then one
	 * gap byte. OutputStream.write keeps only the low 8 bits of gap.
	 */
	void customFace(int n, int gap) throws Exception {
		try (FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/member" + n + ".fpg")) {
			out.write(java.nio.file.Files.readAllBytes(new File("src/main/assets/data/face3.png").toPath()));
			out.write(gap);
		}
	}

	@Test
	public void aFaceIsEditedAndSaved() throws Exception {
		customFace(6, 0);
		// Each character takes 13 lines; the fifth is the face number, here 6, which points at
		// member6.fpg.
		characters(2, "Amy\n\n\n\n6\n0\n0\n0\n0\n0\n0\n1\n0\n");
		CharDetailActivity d = Robolectric.buildActivity(CharDetailActivity.class, new Intent(app, CharDetailActivity.class).putExtra("idx", 0)).setup().get();
		idle();
		// Kept so the test can show that the editor's save changes the file.
		byte[] before = java.nio.file.Files.readAllBytes(new File(app.THEME_PREF + "/member6.fpg").toPath());

		d.findViewById(R.id.button_face).performClick();
		// Item 1 of the face dialog opens the edit sheet, whose seek bars are then set directly.
		shadowOf(dialog()).clickOnItem(1);
		idle();
		android.app.AlertDialog edit = dialog();
		View sheet = shadowOf(edit).getView();
		((android.widget.SeekBar) sheet.findViewById(R.id.bright_seekbar)).setProgress(160);
		((android.widget.SeekBar) sheet.findViewById(R.id.contra_seekbar)).setProgress(140);
		// the preview shows the colours as they are saved
		FaceEditView preview = find(sheet, FaceEditView.class);
		// Measured and laid out by hand at 256x256 so draw has a size. Its centre pixel must equal
		// the edited bitmap's, so the preview paints the colours as they are saved.
		preview.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
		preview.layout(0, 0, 256, 256);
		Bitmap shown = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(shown));
		assertEquals(preview.getBitmap().getPixel(128, 128), shown.getPixel(128, 128));
		((android.widget.SeekBar) sheet.findViewById(R.id.rotate_seekbar)).setProgress(150);
		// Both scale buttons are pressed in turn; only the saved outcome is checked.
		sheet.findViewById(R.id.scale_btn_1).performClick();
		sheet.findViewById(R.id.scale_btn_2).performClick();
		((android.widget.SeekBar) sheet.findViewById(R.id.width_seekbar)).setProgress(80);
		((android.widget.SeekBar) sheet.findViewById(R.id.height_seekbar)).setProgress(120);
		// "middle" centres the face even when the bar already stands there
		sheet.findViewById(R.id.position_btn_1).performClick();
		// Middle means a vertical offset of 0 in the preview.
		assertEquals(0, preview.getVertical());
		((android.widget.SeekBar) sheet.findViewById(R.id.vertical_seekbar)).setProgress(150);
		// Confirming rewrites member6. For these settings its last byte becomes 23, and the
		// SD_PATH copy matches it byte for byte.
		edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		byte[] after = java.nio.file.Files.readAllBytes(new File(app.THEME_PREF + "/member6.fpg").toPath());
		assertEquals(23, after[after.length - 1]);
		assertTrue(!java.util.Arrays.equals(before, after));
		Bitmap bm = BitmapFactory.decodeByteArray(after, 0, after.length);
		assertEquals(256, bm.getWidth());
		assertTrue(java.util.Arrays.equals(after, java.nio.file.Files.readAllBytes(new File(app.SD_PATH + "/member6.fpg").toPath())));
	}

	/**
	 * Forces the picker class onto the given extras, builds it, and waits until the latest dialog
	 * no longer shows before the grid is used.
	 */
	FaceListDialog picker(Intent extras) throws Exception {
		FaceListDialog p = Robolectric.buildActivity(FaceListDialog.class, extras.setClass(app, FaceListDialog.class)).setup().get();
		// the faces are listed once they are all read
		waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		return p;
	}

	@Test
	public void theFacePickerReturnsAddsAndDeletesFaces() throws Exception {
		// Face 6 carries gap 9, so picking it must return gap 9 together with idx 6.
		customFace(6, 9);
		characters(2, "Amy\n\n\n\n6\n0\n0\n0\n0\n0\n0\n1\n0\n");

		// the add tile, then the newest face, then the built-in ones
		FaceListDialog p = picker(new Intent());
		android.widget.GridView grid = find(p.getWindow().getDecorView(), android.widget.GridView.class);
		// Position 1 is the newest user face, member6; a plain click returns it at once with
		// isSelected.
		grid.performItemClick(null, 1, 0);
		assertEquals(6, shadowOf(p).getResultIntent().getIntExtra("idx", -1));
		assertEquals(9, shadowOf(p).getResultIntent().getIntExtra("gap", -1));
		assertTrue(shadowOf(p).getResultIntent().getBooleanExtra("isSelected", false));

		p = picker(new Intent());
		grid = find(p.getWindow().getDecorView(), android.widget.GridView.class);
		grid.performItemClick(null, 0, 0);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
		Intent make = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(FaceMakeActivity.class.getName(), make.getComponent().getClassName());
		shadowOf(p).receiveResult(make, Activity.RESULT_OK, new Intent().putExtra("isMake", true).putExtra("pos", 7).putExtra("gap", 3));
		assertEquals(7, shadowOf(p).getResultIntent().getIntExtra("idx", -1));
		assertEquals(3, shadowOf(p).getResultIntent().getIntExtra("gap", -1));

		// With idx 6 given, a long press on position 1 asks to delete. Confirming removes member6
		// and resets the character's face line to 0.
		p = picker(new Intent().putExtra("idx", 6));
		grid = find(p.getWindow().getDecorView(), android.widget.GridView.class);
		// the long press is the delete's alone: no pick follows it
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0));
		dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(!new File(app.THEME_PREF + "/member6.fpg").exists());
		assertTrue(saved().startsWith("Amy\n\n\n\n0\n"));
		// Back then ends the picker with isDeleted true.
		p.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(p).getResultIntent().getBooleanExtra("isDeleted", false));
	}
}
