/*
 * Builds a 200 by 200 picture for one record and offers to share it. onCreate reads key, name and
 * height from the launching intent. getAvatar draws a background chosen by the height band and
 * lays the stored list image for that key over it, turned by 45 degrees. The text line joins
 * string resources with the name and the height. The send button writes the picture as a JPEG
 * under app.SD_PATH and hands its file URI to a share chooser, and onDestroy recycles the picture
 * and the view tree.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewRecordDialog extends Activity {
	private Bitmap makeBm;
	private String name, review;
	private float height;
	private MyApp app;

	/**
	 * Runs on the thread that creates the activity. Both cases first dismiss the LoadingDialog.
	 * For a what of 0 it reports success and closes; for 1 it reports failure and keeps the dialog
	 * open. The isFinishing check skips the toasts once the activity is closing.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				LoadingDialog.dismiss();
				switch (msg.what) {
				case 0:
					Toast.makeText(NewRecordDialog.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
					finish();
					break;

				case 1:
					Toast.makeText(NewRecordDialog.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record);

		TextView tv = (TextView) findViewById(R.id.record_txt);
		Button sendBn = (Button) findViewById(R.id.send_btn);
		Button cancelBn = (Button) findViewById(R.id.cancel_btn);

		sendBn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press swaps in the pressed background with white text, and release or cancel
				// restores the normal look; the cancel button uses the same logic.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button) v).setTextColor(MyUtils.getColor(NewRecordDialog.this, R.color.brown_color));
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button) v).setTextColor(Color.WHITE);
				}
				// Returning false leaves the event unconsumed, so the button's click listener
				// still fires.
				return false;
			}
		});

		cancelBn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button)v).setTextColor(MyUtils.getColor(NewRecordDialog.this, R.color.brown_color));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button)v).setTextColor(Color.WHITE);
				}
				return false;
			}
		});

		int key = getIntent().getIntExtra("key", 0);
		name = getIntent().getStringExtra("name");
		// The int extra is kept as a float. It must be set before getAvatar runs, because
		// getAvatar picks its background from height.
		height = getIntent().getIntExtra("height", 0);

		// On null the text and the send button are never set; cancel still closes the dialog.
		makeBm = getAvatar(key);
		if (makeBm != null) {
			ImageView iv = (ImageView) findViewById(R.id.record_img);
			iv.setImageBitmap(makeBm);

			// These bands share their bounds with getAvatar, so text and picture agree. For
			// example, height 250 fails < 100 and passes < 300, which picks txt_facebook_txt6 here
			// and fbook_300 there.
			if (height < 100)
				review = getStr(R.string.txt_facebook_txt5);
			else if (height < 300)
				review = getStr(R.string.txt_facebook_txt6);
			else if (height < 1000)
				review = getStr(R.string.txt_facebook_txt7);
			else if (height < 10000)
				review = getStr(R.string.txt_facebook_txt8);
			else if (height < 1000000)
				review = getStr(R.string.txt_facebook_txt9);
			else
				review = getStr(R.string.txt_facebook_txt9_1);

			// The cast prints the count as a whole number, for example 250 rather than 250.0.
			tv.setText(getStr(R.string.txt_facebook_txt1) + name + getStr(R.string.txt_facebook_txt2) + (int) (height) + getStr(R.string.txt_facebook_txt3) + getStr(R.string.txt_facebook_txt4));

			sendBn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The file name is fixed, so each send overwrites the previous picture;
						// quality 100 is the highest JPEG setting.
						FileOutputStream out = new FileOutputStream(app.SD_PATH + "/img_throw.jpg");
						makeBm.compress(CompressFormat.JPEG, 100, out);
						// Closing the stream flushes it before the file is handed to the share
						// target.
						out.close();

						File file = new File(app.SD_PATH + "/img_throw.jpg");
						Uri mSaveImageUri = Uri.fromFile(file);

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpg");
						intent.putExtra(Intent.EXTRA_STREAM, mSaveImageUri);
						startActivity(Intent.createChooser(intent, "Choose"));
					} catch (Exception e) {
						// Any failure while writing or sharing is told and closes the dialog.
						Toast.makeText(NewRecordDialog.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
		}

		cancelBn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the whole file into one array sized by file.length(), cast to int. A single read may
	 * return fewer bytes than asked, so the loop goes on from offset until the array is full or
	 * read returns -1 at end of file. If the array is still short, throwIncompleteRead throws.
	 */
	public byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		long length = file.length();

		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			throwIncompleteRead(file);
		}

		is.close();
		return bytes;
	}

	private void throwIncompleteRead(File file) throws IOException {
		throw new IOException("Could not completely read file " + file.getName());
	}

	// make a new image
	private Bitmap getAvatar(int key) {
		Bitmap bitmap = null;
		try {
			// The result is always 200 by 200 with alpha, and the background is scaled from its
			// full size to fill it.
			bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
			int tmpId = 0;
			// These are the same height bands as in onCreate; for example, height 500 selects
			// fbook_600. getIdentifier returns 0 when no drawable has that name.
			if (height < 100)
				tmpId = getResources().getIdentifier("fbook_100", "drawable", getPackageName());
			else if (height < 300)
				tmpId = getResources().getIdentifier("fbook_300", "drawable", getPackageName());
			else if (height < 1000)
				tmpId = getResources().getIdentifier("fbook_600", "drawable", getPackageName());
			else if (height < 10000)
				tmpId = getResources().getIdentifier("fbook_1000", "drawable", getPackageName());
			else if (height < 1000000)
				tmpId = getResources().getIdentifier("fbook_1000x", "drawable", getPackageName());
			else
				tmpId = getResources().getIdentifier("fbook_1000xx", "drawable", getPackageName());

			Bitmap backBm = BitmapFactory.decodeResource(getResources(), tmpId);
			// The overlay comes from list<key>.pdt under app.SD_PATH; with the default key 0 it
			// reads list0.pdt.
			Bitmap tmpBm = BitmapFactory.decodeFile(app.SD_PATH + "/list" + key + ".pdt");

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			Canvas c = new Canvas(bitmap);
			c.drawBitmap(backBm, new Rect(0, 0, backBm.getWidth(), backBm.getHeight()), new Rect(0, 0, 200, 200), paint);

			// draw the list image rotated over the background
			c.save();
			// Turns 45 degrees counter-clockwise about the canvas centre (100, 100). The offset
			// (40, -20) is measured in the turned coordinates, and restore keeps the turn from
			// affecting later drawing.
			c.rotate(-45, 100, 100);
			c.drawBitmap(tmpBm, 40, -20, paint);
			c.restore();
			backBm.recycle();
			tmpBm.recycle();
		} catch (Exception e) {
			// A missing drawable or list file leaves a decoded bitmap null, so getWidth or recycle
			// throws and the method returns null.
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	protected void onDestroy() {
		// Frees the picture's pixel memory now, and nulling the field keeps later code from
		// touching the recycled bitmap.
		if (makeBm != null) {
			makeBm.recycle();
			makeBm = null;
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}

	private String getStr(int id) {
		return getResources().getString(id);
	}
}
