/*
 * Lets the user pick a picture and type a message, then posts both with the stored nickname to the
 * server's upload script. Picking starts a chooser with request code 2, and onActivityResult
 * resolves the result to a path. A worker thread then decodes the picture, writes a quality-50
 * JPEG copy under app.THEME_PREF and repoints upLoadFilePath to that copy. Sending checks the text
 * and the path, shows a loading dialog and uploads on another worker thread. Each outcome reaches
 * the handler as a message code, which dismisses the dialog and then finishes, shows the preview
 * or shows a toast.
 */
package bnw.project.wallpaper.layout;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.PathUtils;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommunityNewActivity extends BaseActivity {

	private SharedPreferences common;
	ImageView Upimg;
	EditText contentsMsg;
	Button sendBtn;
	ProgressDialog dialog = null;
	/**
	 * Stays null until a picture is picked, and sending is refused while it is null; it first
	 * holds the resolved original path, then the compressed copy's path once decoding succeeds.
	 */
	public String upLoadFilePath = null;

	private MyApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Kept for app.THEME_PREF, the directory where the compressed copy is written and later
		// deleted.
		app = (MyApp) getApplicationContext();

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comm_new);

		// Preferences named after the package; only the "Nick" entry is read here, defaulting to
		// an empty string at upload.
		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		Upimg = (ImageView) findViewById(R.id.Upimg);
		contentsMsg = (EditText) findViewById(R.id.contentsMsg);

		findViewById(R.id.upBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// If building or starting the GET_CONTENT chooser throws, ACTION_PICK is tried
				// instead; both use request code 2, which onActivityResult checks.
				try {
					// using GET_CONTENT instead of PICK
					Intent picker = new Intent();
					picker.setAction(Intent.ACTION_GET_CONTENT);
					picker.addCategory(Intent.CATEGORY_OPENABLE);
					picker.setType("image/*");
					startActivityForResult(picker, 2);
				} catch (Exception e) {
					Intent picker = new Intent(Intent.ACTION_PICK);
					picker.setType("image/*");
					startActivityForResult(picker, 2);
				}

			}
		});

		// touch event for upbtn
		findViewById(R.id.upBtn).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button) v).setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button) v).setTextColor(MyUtils.getColor(CommunityNewActivity.this, R.color.brown_color));
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the colour swap.
				return false;
			}
		});

		// for SendBtn
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				final String msg = contentsMsg.getText().toString();
				// An empty message shows a toast and nothing is sent; a picture is checked only
				// after the text passes.
				if (msg == null || msg.length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_text),
							Toast.LENGTH_SHORT).show();
				} else {
					if (upLoadFilePath == null) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.warning_pic),
								Toast.LENGTH_SHORT).show();
					} else {

						// The handler dismisses this dialog on each of the three outcomes the
						// upload thread can send (0, 100, 101).
						LoadingDialog.show(CommunityNewActivity.this, 0);

						// write to server
						new Thread() {
							public void run() {
								try {

									// send message to server
									// Make a parameter
									RequestParams params = new RequestParams();
									File file = new File(upLoadFilePath);
									params.put("uploadedfile", file);
									params.put("nick", common.getString("Nick", ""));
									params.put("detail", msg);

									String res = HTTPConnector
											.send(getString(R.string.community_upload_url) + "community/Upload.php", params);
									// An empty response body counts as failure (code 100) and any
									// non-empty body as success (code 0); an exception, such as an
									// unreadable file, sends 101.
									if (res.length() == 0)
										handler.sendEmptyMessage(100);
									else
										handler.sendEmptyMessage(0);
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(101);
								}
							}
						}.start();
					}
				}
			}
		});


		// send btn
		sendBtn.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button) v).setTextColor(MyUtils.getColor(CommunityNewActivity.this, R.color.brown_color));

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button) v).setTextColor(Color.WHITE);

				}
				// Returning false lets the click listener run after the colour change.
				return false;
			}
		});

	}

	/** Result of the upload or the picked picture's preview, closes the loading dialog **/
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			LoadingDialog.dismiss();

			switch (msg.what) {
			case 0:
				// Only the compressed temporary copy is deleted, never a picture the user picked.
				File f = new File(app.THEME_PREF + "/tmpImage.jpg");
				f.delete();
				// The intent that started this screen is returned with RESULT_OK so the caller can
				// tell a post was made.
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 1:
				// Code 1 carries the decoded preview bitmap in msg.obj.
				Upimg.setImageBitmap((Bitmap) msg.obj);
				break;
			case 100:
				Toast.makeText(CommunityNewActivity.this, getResources().getString(R.string.failed_server),
						Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(CommunityNewActivity.this, getResources().getString(R.string.txt_no_sdcard),
						Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// A cancelled pick leaves upLoadFilePath as it was.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {
				Uri selectedImage = imageReturnedIntent.getData();
				// The resolved path may be an http URL, which the worker below downloads, or a
				// local file path.
				upLoadFilePath = PathUtils.getPath(this, selectedImage);

				// The picture is fetched and decoded off the main thread; the handler shows it.
				new Thread() {
					public void run() {
						try {
							Bitmap bm = null;

							if (upLoadFilePath.startsWith("http")) {
								URL url = new URL(upLoadFilePath);
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								connection.setDoInput(true);
								connection.connect();
								InputStream input = connection.getInputStream();
								bm = BitmapFactory.decodeStream(input);
								input.close();
								connection.disconnect();
							} else {
								File f = new File(upLoadFilePath);
								int scale = 1;

								BitmapFactory.Options o = new BitmapFactory.Options();
								// The first pass reads only the dimensions without allocating
								// pixels; the stream is then consumed, so a second stream is
								// opened for the real decode.
								o.inJustDecodeBounds = true;

								InputStream bounds = new FileInputStream(f);
								BitmapFactory.decodeStream(bounds, null, o);
								bounds.close();

								// The sample factor is the shorter side divided by 780 with
								// integer division, e.g. 3000x2000 gives 2000/780 = 2 and about
								// 1500x1000; a 600-pixel side gives 0, which is raised to 1.
								if (o.outWidth < o.outHeight)
									scale = o.outWidth / 780;
								else
									scale = o.outHeight / 780;

								if (scale == 0) {
									scale = 1;
								}

								BitmapFactory.Options o2 = new BitmapFactory.Options();
								o2.inSampleSize = scale;
								InputStream pixels = new FileInputStream(f);
								bm = BitmapFactory.decodeStream(pixels, null, o2);
								pixels.close();
							}

							// The same temp file is overwritten on every pick; finally closes the
							// stream even if compress throws.
							FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/tmpImage.jpg");
							try {
								bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
							} finally {
								out.close();
							}

							// Repointed only after the copy is fully written, so the upload sends
							// the smaller JPEG; on any exception the original path stays and no
							// preview appears.
							upLoadFilePath = app.THEME_PREF + "/tmpImage.jpg";

							handler.obtainMessage(1, bm).sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	}

}
