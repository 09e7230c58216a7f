/*
 * Lets the user edit a photo taken from bundled assets or a theme folder, then spend 300 stars to
 * save it as a JPEG on external storage and optionally share it. onCreate builds a
 * PhotoZoneMakeView and wires the seek bars and buttons to its setters. The save button checks the
 * view, asks the server on a background thread to deduct the stars, and reports back through
 * message codes on the handler. Codes below 10 open the face picker, whose answer returns through
 * onActivityResult. Code 12 writes the file and offers sharing. The fields selected and isFaceOpen
 * carry state between the handler and onActivityResult.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoZoneMakeActivity extends BaseActivity{
	private PhotoZoneMakeView photoView;
	/**
	 * The code of the last message the handler received; it is passed to setFace together with the
	 * index picked in FaceListDialog.
	 */
	private int selected;
	/**
	 * Uri of the last JPEG written to the photozone folder, used for the media scanner broadcast.
	 */
	private Uri savePath;
    /**
     * True while FaceListDialog is open, so that further small-code messages do not start a second
     * picker; it is cleared when request code 1 returns.
     */
    private boolean isFaceOpen;

	private EditText shareEt;
	private AlertDialog shareDlg;
	
	/**
	 * Bitmap kept from the last share, recycled before the next share and in onDestroy.
	 */
	private Bitmap makeBm;
	private MyApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_edit);
		super.onCreate(savedInstanceState);
		
		LinearLayout photoLayout = (LinearLayout)findViewById(R.id.facelayout);
		
		int subject, position;
		Bitmap bm=null;
		subject = getIntent().getIntExtra("subject", 0);
		position = getIntent().getIntExtra("position", 0);
		
		// Positions 0 to 2 are decoded from bundled assets and higher positions from theme files.
		// For example, subject 2 at position 1 reads data/photo2_1.jpg, and at position 4 it reads
		// THEME_PREF/photo2_4.tda.
		if(position < 3){
			try {
				InputStream is = getAssets().open("data/photo"+subject+"_"+position+".jpg");
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}else
			bm = BitmapFactory.decodeFile(app.THEME_PREF+"/photo"+subject+"_"+position+".tda");
		
		// The view also gets a .dat path built from the same subject and position.
		photoView = new PhotoZoneMakeView(this, bm, subject, position, app.THEME_PREF+"/photo"+subject+"_"+position+".dat");
		photoLayout.addView(photoView);
		
		SeekBar scaleBar = (SeekBar)findViewById(R.id.scale_bar);
		scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are passed to the view, so a programmatic setProgress does not
				// apply the scale a second time.
				if(fromUser)
					photoView.setScale(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		SeekBar rotateBar = (SeekBar)findViewById(R.id.rotate_bar);
		rotateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same filter as the scale bar: only changes made by the user reach setRotate.
				if(fromUser)
					photoView.setRotate(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		findViewById(R.id.flipx_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				photoView.setFlipX();
			}
		});
		
		findViewById(R.id.flipy_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				photoView.setFlipY();
			}
		});
		
		findViewById(R.id.gray_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				photoView.setGray();
			}
		});
		
		findViewById(R.id.line_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				photoView.setLine();
			}
		});
		
		findViewById(R.id.face_btn4).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Padding drops to 0 on press and returns to 5 on release, which gives the button
				// a pressed look.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					v.setPadding(0, 0, 0, 0);
				else if(event.getAction() == MotionEvent.ACTION_UP)
					v.setPadding(5, 5, 5, 5);
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		
		findViewById(R.id.face_btn4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the view does not report a savable photo, a toast is shown and no stars are
				// asked for.
				if(!photoView.isSavePhoto())
				{
					Toast.makeText(PhotoZoneMakeActivity.this, getStr(R.string.txt_error_photo), Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The count at index 1 is stored XOR-ed with this constant; XOR-ing again
					// gives the plain count that is compared with the 300-star price.
					int myStar = app.star[1] ^ 0x998d1;
					if(myStar < 300)
					{
						// 스타하기센터로 가기
						new AlertDialog.Builder(PhotoZoneMakeActivity.this).setMessage(getStr(R.string.star_need)).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(PhotoZoneMakeActivity.this, InAppActivity.class));
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
					}
					else
					{
						// 스타 소모
						new AlertDialog.Builder(PhotoZoneMakeActivity.this).setMessage(getStr(R.string.star_consume_1)+"300"+getStr(R.string.star_consume_2)+myStar+")").setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The handler dismisses this loading dialog for every code of 10
								// or more, which covers both 12 and 100.
								LoadingDialog.show(PhotoZoneMakeActivity.this, 0);
								new Thread(){
									public void run(){
										String result;
										// The network call runs off the main thread, and its
										// outcome goes through the handler so that all UI work
										// stays on the main thread. A reply of "1" posts 12, while
										// an empty reply or any other number posts 100.
										String urlPath = app.infoUrl + "send_star_data.php";
										RequestParams params = new RequestParams();
										params.put("seq", app.seq);
										params.put("star", Integer.toString(-300));
										result = HTTPConnector.send(urlPath, params);
										if(result.length() == 0)
											handler.sendEmptyMessage(100);
										else if(Integer.parseInt(result) == 1){
											handler.sendEmptyMessage(12);
										}else handler.sendEmptyMessage(100);
									}
								}.start();
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
					}
				}
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// The share bitmap and the view tree are released before super.onDestroy.
		if (makeBm != null) {
			makeBm.recycle();
			makeBm = null;
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}

	/**
	 * Created during construction with the default Handler constructor, so it is bound to the main
	 * thread's looper and messages from the worker thread are handled there.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every code is stored, including 10 and above, but only codes below 10 are later used
			// by setFace.
			selected = msg.what;
			if(msg.what < 10){
				if(!isFaceOpen){
					isFaceOpen = true;
					Intent intent = new Intent(PhotoZoneMakeActivity.this, FaceListDialog.class);
					intent.putExtra("isProfile", true);
					startActivityForResult(intent, 1);
				}
			}else{
				LoadingDialog.dismiss();
				if(msg.what == 10){
					Toast.makeText(PhotoZoneMakeActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
				}else if(msg.what == 11){
					Toast.makeText(PhotoZoneMakeActivity.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
				}else if(msg.what == 12){
					// The local -300 is applied before the file is written, so the deduction stays
					// in effect even if saving throws below.
					app.saveGameData(-300);					
						
					try {
						String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
						String SAVE_PATH = SD_PATH + "/weplli_photozone";
						File tempDir = new File(SAVE_PATH);
						if(!tempDir.exists())
							tempDir.mkdir();
			            Bitmap bm = photoView.getPhotoBitmap();
			            
			            FileOutputStream out;
			            String path = "";
				        // Probes photozone0.jpg, photozone1.jpg and so on, and stops at the first
				        // name that does not exist. If 0 and 1 exist, the photo is saved as
				        // photozone2.jpg. If all 10000 names exist, the path stays at
				        // photozone9999.jpg and that file is overwritten.
				        for(int i=0; i<10000; i++){
				        	path = SAVE_PATH + "/photozone"+ i +".jpg";
				        	
				        	File file = new File(path);
				        	if(!file.exists())
				        		break;
				        }
				        
				        out = new FileOutputStream(path);
	            		// The saved copy uses JPEG quality 50, while shareData writes its copy at
	            		// 100.
	            		bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
	            		out.close();
	            		bm.recycle();
			            
			            savePath = Uri.fromFile(new File(path));
			            
			            // Asks the media scanner to index the new file so that gallery apps list
			            // it.
			            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savePath));
			            
						AlertDialog.Builder alert = new AlertDialog.Builder(PhotoZoneMakeActivity.this);
						alert.setMessage(getStr(R.string.photo_complete))
						.setPositiveButton(getStr(R.string.share), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								shareData();
							}
						})
						.setNegativeButton(getStr(R.string.no), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {}
						})
						.show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PhotoZoneMakeActivity.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
					}				
				}else if(msg.what == 100){					
					Toast.makeText(PhotoZoneMakeActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private String getStr(int id){
		return getResources().getString(id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared for any result code, including a cancel, so that the picker can be opened again.
		if(requestCode == 1)
			isFaceOpen = false;
		
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 1: // 감정 선택
					// The picked idx selects the theme file member<idx>.fpg; for example, idx 3
					// loads THEME_PREF/member3.fpg, which is applied with the stored selected
					// code.
					if(data.getBooleanExtra("isSelected", false)){						
						int idx = data.getExtras().getInt("idx");
						photoView.setFace(idx, selected,app.THEME_PREF+"/member"+idx+".fpg");						
					}
					break;
			}
		}
	}

	/**
	 * Writes a full-quality JPEG to the fixed name img_photozone.jpg under app.SD_PATH, replacing
	 * the previous share file, then opens a chooser for an ACTION_SEND with that file as the
	 * stream. Any earlier share bitmap is recycled before a new one is taken from the view.
	 */
	private void shareData() {
		if(makeBm != null){
			makeBm.recycle();
			makeBm = null;
		}		
		makeBm = photoView.getPhotoBitmap();
		
		FileOutputStream out;
		try {
			out = new FileOutputStream(app.SD_PATH + "/img_photozone.jpg");
			makeBm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			File f = new File(app.SD_PATH + "/img_photozone.jpg");
			Uri mSaveImageUri = Uri.fromFile(f);
		    Intent iShare = new Intent(Intent.ACTION_SEND);
			iShare.setType("image/jpg");
			iShare.putExtra(Intent.EXTRA_STREAM, mSaveImageUri);
			startActivity(Intent.createChooser(iShare, "Choose"));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
		}
	}
}
