/*
 * Hosts a Cocos2d-x game for one of several game types and first prepares a face image on disk.
 * onCreate reads the type and runs initGame, which writes the face to test1.png, and for type 2 a
 * chain of distorted images. It then builds the GL view, binds the engine helper and sets up ads.
 * The ...Jni methods post codes to handler, so ad visibility, alerts, sharing and saving run on
 * the main thread. The app-wide isGame flag gates the engine's pause and resume.
 */
package com.example.buddycongame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.util.ErrorMsg;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.image.SphereFilter;
import bnw.project.wallpaper.util.image.WarpFilter;
import bnw.project.wallpaper.util.image.WarpGrid;

import com.loopj.android.http.RequestParams;
import com.mocoplex.adlib.AdlibActivity;
import com.mocoplex.adlib.AdlibConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class BuddyConGame_Android extends AdlibActivity implements
		Cocos2dxHelper.Cocos2dxHelperListener {
	static {
		System.loadLibrary("cocos2dcpp");
	}

	private Cocos2dxGLSurfaceView mGLSurfaceView;
	private Cocos2dxHandler mHandler = null;
	private static Object activity;
	private int type;
	private MyApp app;
	private int gapY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp) getApplicationContext();
		// type must be set before initGame, which reports it and picks the filter chain. A missing
		// extra gives 0, which selects landscape.
		type = getIntent().getIntExtra("type", 0);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stored statically so cppCall_logsth can hand out this instance. It stays null until the
		// first onCreate.
		activity = this;
		this.mHandler = new Cocos2dxHandler(this);
		initGame();
		// Types 1, 2, 5, 7, 8 and 10 run in portrait. Every other value, including the default 0,
		// runs in landscape.
		if (type == 1 || type == 2 || type == 5 || type == 7 || type == 8
				|| type == 10) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void initGame() {
		int face = getIntent().getIntExtra("face", 0);
		app.sendAnalasticJni("char_action", "game", Integer.toString(type));
		try {
			Bitmap srcBitmap;
			// Face numbers below 6 come from bundled assets and get no vertical gap. Higher
			// numbers are member faces read from the theme directory.
			if (face < 6) {
				AssetManager am = getResources().getAssets();
				InputStream is = am.open("data/face" + face + ".png");
				srcBitmap = BitmapFactory.decodeStream(is);
				is.close();
				gapY = 0;
			} else {
				srcBitmap = BitmapFactory.decodeFile(app.THEME_PREF
						+ "/member" + face + ".fpg");
				// the last byte of the face file holds the vertical gap
				FileInputStream fis=new FileInputStream(app.THEME_PREF
						+ "/member" + face + ".fpg"); 
				// Skipping available()-1 bytes leaves the stream on the last byte. The cast to
				// byte makes the gap signed, so it ranges from -128 to 127 instead of 0 to 255.
				fis.skip(fis.available()-1);
				gapY=(byte) fis.read();
				fis.close();
			}
			
			// For every type the decoded face is rewritten as test1.png in the theme directory. If
			// decoding returned null, compress throws and the catch finishes the activity.
			FileOutputStream out = new FileOutputStream(app.THEME_PREF
					+ "/test1.png");
			srcBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
			out.close();
			// Type 2 runs three passes. Each pass is saved to its own file and decoded back as the
			// next input: a sphere bulge at (0.3, 0.65) with radius 15 into test2.png, a warp
			// between two 2x2 grids into test3.png, and a second bulge at (0.6, 0.6) with radius
			// 20 into test4.png.
			if (type == 2) {
				SphereFilter filters = new SphereFilter();
				filters.setCentreX(0.3f);
				filters.setCentreY(0.65f);
				filters.setRadius(15);
				filters.setRefractionIndex(1.5f);
				Bitmap dstBitmap = filters.filter(srcBitmap);
				FileOutputStream out1 = new FileOutputStream(app.THEME_PREF
						+ "/test2.png");
				dstBitmap.compress(Bitmap.CompressFormat.PNG, 50, out1);
				out1.close();
				// Both bitmaps are recycled before the next decode, so only the newly decoded copy
				// is live at each stage.
				dstBitmap.recycle();
				srcBitmap.recycle();
				srcBitmap = BitmapFactory.decodeFile(app.THEME_PREF
						+ "/test2.png");

				int width = srcBitmap.getWidth();
				int height = srcBitmap.getHeight();
				WarpGrid srcGrid = new WarpGrid(2, 2, width, height);
				WarpGrid dstGrid = new WarpGrid(2, 2, width, height);
				WarpFilter filter = new WarpFilter(srcGrid, dstGrid);
				filter.setMorphImage(srcBitmap);
				// filterPixels returns the warped pixel array. It is wrapped here as a new
				// ARGB_8888 bitmap of the same size.
				dstBitmap = Bitmap.createBitmap(
						filter.filterPixels(width, height, null, null), width,
						height, Bitmap.Config.ARGB_8888);

				FileOutputStream out2 = new FileOutputStream(app.THEME_PREF
						+ "/test3.png");
				dstBitmap.compress(Bitmap.CompressFormat.PNG, 50, out2);
				out2.close();
				dstBitmap.recycle();
				srcBitmap.recycle();
				srcBitmap = BitmapFactory.decodeFile(app.THEME_PREF
						+ "/test3.png");

				// The same SphereFilter instance is reused with new settings for the last pass.
				filters.setCentreX(0.6f);
				filters.setCentreY(0.6f);
				filters.setRadius(20);
				filters.setRefractionIndex(1.5f);
				dstBitmap = filters.filter(srcBitmap);
				FileOutputStream out3 = new FileOutputStream(app.THEME_PREF
						+ "/test4.png");
				dstBitmap.compress(Bitmap.CompressFormat.PNG, 50, out3);
				out3.close();
				dstBitmap.recycle();
				srcBitmap.recycle();
			} else {
				srcBitmap.recycle();
			}
		} catch (Exception e) {
			// Any I/O or filter failure ends the activity. finish() only schedules the close, so
			// the engine setup below still runs.
			e.printStackTrace();
			finish();
		}
		// isGame is set before the GL view exists. onResume runs only after onCreate returns, and
		// by then init() has assigned mGLSurfaceView.
		app.isGame = true;
		init();
		// The helper gets this activity as both context and listener. The listener methods below
		// answer its dialog and GL-thread requests.
		Cocos2dxHelper.init(this, this);
		initAds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Engine resume and pause are skipped unless the isGame flag is set; initGame sets it and
		// onDestroy clears it.
		if (app.isGame) {
			Cocos2dxHelper.onResume();
			mGLSurfaceView.onResume();
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        if(app.isGame){
	        Cocos2dxHelper.onPause();
	        mGLSurfaceView.onPause();
        }
    }
	@Override
	protected void onDestroy(){
		super.onDestroy();
		app.isGame=false;
	}

	@Override
	public void showDialog(String pTitle, String pMessage) {
		// Codes 1 and 2 here go to the engine's Cocos2dxHandler, not to this class's handler
		// field, so they don't clash with the ad codes below.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
		this.mHandler.sendMessage(msg);
	}

	@Override
	public void showEditTextDialog(String pTitle, String pContent,
			int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag,
				pReturnType, pMaxLength);
		this.mHandler.sendMessage(msg);
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		// Runs the task on the GL surface's render thread instead of the caller's thread.
		this.mGLSurfaceView.queueEvent(pRunnable);
	}

	public void init() {
		setContentView(R.layout.game_screen);
		this.mGLSurfaceView = (Cocos2dxGLSurfaceView) findViewById(R.id.surfaceview);
		this.mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it binds to the
	 * main looper and each case runs on the UI thread. Messages are ignored once the activity is
	 * finishing, and any loading dialog is closed first.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				LoadingDialog.dismiss();
				switch (msg.what) {
				// Codes 0 to 2 toggle the ads container that initAds registers: 0 shows it, 1
				// hides it during play, and 2 shows it and alerts that the star limit is reached.
				case 0:
					findViewById(R.id.ads).setVisibility(View.VISIBLE);
					break;
				case 1:
					findViewById(R.id.ads).setVisibility(View.GONE);
					break;
				case 2:
					findViewById(R.id.ads).setVisibility(View.VISIBLE);
					LoadingDialog.showAlert(BuddyConGame_Android.this,
							R.string.max_star);
					break;
				case 3:
					try {
						// Copies the engine's screenshot to a fixed file on the app's SD path and
						// offers it to any app that accepts an image share. An exception while
						// copying or starting the chooser ends in the failure toast.
						app.fileCopy(
								app.THEME_PREF + "/screenshot.jpg",
								app.SD_PATH + "/img_game.jpg");
						File file = new File(app.SD_PATH + "/img_game.jpg");
						Uri mSaveImageUri = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpg");
						intent.putExtra(Intent.EXTRA_STREAM, mSaveImageUri);
						startActivity(Intent.createChooser(intent, "Choose"));

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BuddyConGame_Android.this,
								getResources().getString(R.string.failed),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					try {
						String SD_PATH = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						String SAVE_PATH = SD_PATH + "/weplli_game";
						File tempDir = new File(SAVE_PATH);
						if (!tempDir.exists())
							tempDir.mkdir();
						String path = "";
						// Finds the first unused index. With screenshot0 and screenshot1 present,
						// path becomes screenshot2.jpg. If all 10000 exist, path stays at
						// screenshot9999.jpg.
						for (int i = 0; i < 10000; i++) {
							path = SAVE_PATH + "/screenshot" + i + ".jpg";
							File file = new File(path);
							if (!file.exists())
								break;
						}
						// The media-scan broadcast makes the saved copy visible to gallery apps. A
						// false result from fileCopy is reported as missing storage.
						if (app.fileCopy(
								app.THEME_PREF + "/screenshot.jpg", path)) {
							File savedFile = new File(path);
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
											.fromFile(savedFile)));
							Toast.makeText(BuddyConGame_Android.this,
									getResources().getString(
											R.string.save_screenshot),
									Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(
									BuddyConGame_Android.this,
									getResources().getString(
											R.string.txt_no_sdcard),
									Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(BuddyConGame_Android.this,
								getResources().getString(R.string.failed),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:
					// Code 5 reposts code 3, so both share requests take the same path.
					handler.sendEmptyMessage(3);
					break;
				case 6:
					Toast.makeText(BuddyConGame_Android.this,
							getResources().getString(R.string.done),
							Toast.LENGTH_SHORT).show();
					break;
				case ErrorMsg.FAILED_SERVER:
					LoadingDialog.dismiss();
					Toast.makeText(BuddyConGame_Android.this,
							getResources().getString(R.string.failed_server),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	/**
	 * Returns the instance saved in onCreate, typed as Object, or null if none has been created.
	 */
	public static Object cppCall_logsth() {
		return activity;
	}

	public int gameTypeJni() {
		return type;
	}
	/**
	 * The signed gap read from the member face file, or 0 for bundled faces.
	 */
	public int gameFaceGapJni(){
		return gapY;
	}

	public boolean setGameEndJni(int data) {
		SharedPreferences common = getSharedPreferences(getPackageName(), 0);
		int myData = common.getInt("myGameData", 0);
		// endDate takes the stored day but keeps the current time of day, so the division below
		// counts whole days: a date stored yesterday gives 1, today gives 0 and a future date
		// gives a negative value. With nothing stored the defaults lie in the past, so the first
		// call resets the record.
		Calendar endDate = Calendar.getInstance();
		endDate.set(common.getInt("MyYear", 2014),
				common.getInt("MyMonth", 0), common.getInt("MyDay", 1));
		long result = ((Calendar.getInstance().getTimeInMillis() - endDate
				.getTimeInMillis()) / 1000) / (24 * 60 * 60);
		// On a new day the date resets and the day's total starts again from 0.
		if (result > 0) {
			SharedPreferences.Editor editor = common.edit();
			editor.putInt("MyYear", Calendar.getInstance().get(Calendar.YEAR));
			editor.putInt("MyMonth",
					Calendar.getInstance().get(Calendar.MONTH));
			editor.putInt("MyDay",
					Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			editor.putInt("myGameData", 0);
			editor.commit();
			myData = 0;
		}
		// A negative day count, for example after the clock is set back, is treated like the daily
		// cap and shows the limit alert.
		if (result < 0) {
			handler.sendEmptyMessage(2);
		} else if (myData >= 5000) {
			handler.sendEmptyMessage(2);
		} else if (data > 0) {
			// Only a positive score is reported, together with the stored seq. A one-character
			// reply of 1 counts as accepted; any other reply shows the ads and the server failure
			// toast.
			RequestParams params = new RequestParams();
			params.put("seq", common.getString("seq", ""));
			params.put("star", Integer.toString(data));
			String s = HTTPConnector.send(app.infoUrl
					+ "send_star_data.php", params);
			if (s.length() == 1 && Integer.parseInt(s) == 1) {
				SharedPreferences.Editor editor = common.edit();
				editor.putInt("myGameData", myData + data);
				editor.commit();
				handler.sendEmptyMessage(0);
				// True only when the server accepted the stars. Every other path returns false.
				return true;
			} else {
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(ErrorMsg.FAILED_SERVER);
			}
		} else {
			handler.sendEmptyMessage(0);
		}
		return false;
	}

	public void setGameStartJni() {
		// Hides the ads container while a round is played.
		handler.sendEmptyMessage(1);
	}

	public void facebookUploadJni() {
		handler.sendEmptyMessage(3);
	}

	public void saveScreenShotJni() {
		handler.sendEmptyMessage(4);
	}

	public void kakaoUploadJni() {
		handler.sendEmptyMessage(5);
	}

	protected void initAds() {
		// The platform bindings and key depend on the package name. Both branches register
		// R.id.ads, the view the handler shows and hides.
		if (getPackageName().equals("bnw.project.wallpaper.buddycons")) {
			AdlibConfig.getInstance().bindPlatform("ADMOB",
					"test.adlib.project.ads.SubAdlibAdViewAdmob");
			setAdlibKey("YOUR_ADLIB_KEY");
		} else {
			AdlibConfig.getInstance().bindPlatform("ADAM",
					"test.adlib.project.ads.SubAdlibAdViewAdam");
			AdlibConfig.getInstance().bindPlatform("ADMOB",
					"test.adlib.project.ads.SubAdlibAdViewAdmob");
			setAdlibKey("YOUR_OTHER_ADLIB_KEY");
		}
		setAdsContainer(R.id.ads);
	}
}
