/*
 * Lets the user crop a face out of a chosen picture and save it as a numbered ".fpg" file, in two
 * stages. onCreate decodes the picture from the "picuri" Uri into a FaceMakeView, where the user
 * moves, paints or erases with undo, redo and rotation. The next button then clips the face on a
 * worker thread and posts code 0 to the handler, which shows a FaceRotateView whose brightness the
 * four skin buttons set. The save button writes that view to the first free member file on another
 * thread and posts code 3, which returns the index and gap to the caller. Back returns from the
 * second stage to the first, and the shared isOK flag keeps one background job running at a time.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.CTextView;
import bnw.project.wallpaper.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FaceMakeActivity extends Activity {
	/**
	 * Order matters: the press-feedback loop below uses indices 3 and 4, so undo and redo must
	 * stay in those slots.
	 */
	private final int[] buttonId = { R.id.face_move , R.id.face_brush, R.id.face_eraser, R.id.face_undo , R.id.face_redo };
	/**
	 * Each row pairs a skin button id with the id of its check mark, and the row index is the skin
	 * level passed on to setBrightness.
	 */
	private final int[][] skinButtonId = { { R.id.skin_btn1, R.id.skin_check1 }, { R.id.skin_btn2, R.id.skin_check2 },
										  { R.id.skin_btn3, R.id.skin_check3 }, { R.id.skin_btn4, R.id.skin_check4 } };
	private FaceMakeView faceView;
	private SeekBar sizeBar;
	/**
	 * curPosition is the tool mode (0 move, 1 brush, 2 eraser) given to setDrawMode; checkSkinIdx
	 * starts at 2, which maps to brightness (0, 0).
	 */
	private int curPosition=0, checkSkinIdx=2;
	/**
	 * isOK is a busy flag set before a worker thread starts and cleared by handler codes 0, 4 and
	 * 5; isSecond is true while the rotate stage is showing.
	 */
	private boolean isOK, isSecond, isProfile;
	private Bitmap selBm, clipBm;
	private ProgressDialog progressDialog;
	private Uri faceUri;
	private MyApp app;
	private FaceRotateView rotateView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		app = (MyApp)getApplicationContext();
		
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.face);
		super.onCreate(savedInstanceState);

		// Requires the launching Intent to carry extras, since getExtras() is dereferenced
		// directly.
		faceUri = (Uri) getIntent().getExtras().get("picuri");
		isProfile = getIntent().getBooleanExtra("isProfile", false);
		
		LinearLayout faceLayout = (LinearLayout)findViewById(R.id.facelayout);
		
		findViewById(R.id.face_brush).getBackground().setAlpha(100);
		findViewById(R.id.face_eraser).getBackground().setAlpha(100);
		findViewById(R.id.face_move).getBackground().setAlpha(255);		
		
		
		// Reads the picture through the content resolver first and, if that yields null, through a
		// file path resolved from the same Uri.
		selBm = decodeFile(faceUri,1);
		if( selBm==null ){
			selBm = decodeFile(PathUtils.getPath(this, faceUri),1);
		}
		// With no readable picture the activity ends as cancelled, but the listener setup after
		// this block still runs on the inflated layout.
		if( selBm==null ){
			Toast.makeText(this, getStr(R.string.pic_error), Toast.LENGTH_SHORT).show();
			Intent intent = getIntent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}else{
			LinearLayout tmpLayout = new LinearLayout(this);
			tmpLayout.setOrientation(LinearLayout.VERTICAL);
			faceLayout.addView(tmpLayout);			
			
			faceView = new FaceMakeView(this, selBm);
			tmpLayout.addView(faceView);
			
			sizeBar = (SeekBar)findViewById(R.id.brush_size);
			sizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {					
					// Only user drags are forwarded, so setting progress from handler code 1 does
					// not loop back into the view.
					if (fromUser) {
						faceView.setBrushSize(value);
					}
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
			
			
			findViewById(R.id.face_move).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tool button acts only on a mode change, giving the chosen tool full
					// alpha and dimming the others; the size bar stays hidden in move mode.
					if( curPosition!=0 ){						
						sizeBar.setVisibility(View.GONE);		
						findViewById(R.id.face_brush).getBackground().setAlpha(100);
						findViewById(R.id.face_eraser).getBackground().setAlpha(100);
						findViewById(R.id.face_move).getBackground().setAlpha(255);
						curPosition = 0;
						faceView.setDrawMode(curPosition);
					}
				}
			} );
											
			findViewById(R.id.face_brush).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if( curPosition!=1 ){
						sizeBar.setVisibility(View.VISIBLE);
						findViewById(R.id.face_brush).getBackground().setAlpha(255);
						findViewById(R.id.face_eraser).getBackground().setAlpha(100);
						findViewById(R.id.face_move).getBackground().setAlpha(100);
						curPosition = 1;
						faceView.setDrawMode(curPosition);
					}					
				}
			} );
			
			findViewById(R.id.face_eraser).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					if( curPosition!=2 ){
						sizeBar.setVisibility(View.VISIBLE);
						findViewById(R.id.face_brush).getBackground().setAlpha(100);
						findViewById(R.id.face_eraser).getBackground().setAlpha(255);
						findViewById(R.id.face_move).getBackground().setAlpha(100);
						curPosition = 2;
						faceView.setDrawMode(curPosition);
					}					
				}
			} );			
			
			findViewById(R.id.next_btn).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores taps while a job is running, which also blocks the save button until
					// a failure code or the stage switch clears isOK.
					if( !isOK ){
						isOK = true;
						progressDialog = ProgressDialog.show(FaceMakeActivity.this, "Please wait...", getResources().getString(R.string.txt_face_editor_loading), true, false);
						Thread thr = new Thread(){
							public void run(){
								Rect rect = faceView.getFaceRect();
								if( rect==null ){	
									handler.sendEmptyMessage(4);
								}else if( rect.width()>256 || rect.height()>256 ){
									clipBm = faceView.getFaceBitmap(null,rect);
									if( clipBm==null ){
										handler.sendEmptyMessage(5);
									}else{
										handler.sendEmptyMessage(0);	
									}
								}else{
									// Decoding again here replaces selBm on the worker thread; a
									// failed decode becomes code 5 and a toast.
									selBm  = decodeFile(faceUri,1);
									if( selBm==null ){
										selBm = decodeFile(PathUtils.getPath(FaceMakeActivity.this, faceUri),1);
									}
									
									if( selBm==null ){
										handler.sendEmptyMessage(5);
									}else{
										clipBm = faceView.getFaceBitmap(selBm,null);
										if( clipBm==null ){
											handler.sendEmptyMessage(5);									
										}else{
											handler.sendEmptyMessage(0);	
										}
									}									
								}
							}
						};
						thr.start();
					}
				}
			} );
			
	
			findViewById(R.id.face_undo).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					faceView.setUndo();
				}
			} );
	
			findViewById(R.id.face_redo).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					faceView.setRedo();
				}
			} );
			
			findViewById(R.id.face_left).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {					
					faceView.onCCW();
				}
			} );

			findViewById(R.id.face_right).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					faceView.onCW();
				}
			} );		
			
			// Each skin button stores its row index as a tag so one listener shape can tell which
			// button was hit.
			for( int idx=0; idx<4; idx++){
				Button button = (Button)findViewById( skinButtonId[idx][0] );
				button.setTag(new Integer(idx));			
				button.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						int idx = (Integer)v.getTag();
						if( checkSkinIdx!=idx ){
							findViewById( skinButtonId[checkSkinIdx][1] ).setVisibility(View.INVISIBLE);
							checkSkinIdx = idx;
							findViewById( skinButtonId[checkSkinIdx][1] ).setVisibility(View.VISIBLE);
														
							// Indices 0 to 3 map to brightness pairs (10, 20), (5, 10), (0, 0) and
							// (-5, -10).
							if( idx==0 ){
								rotateView.setBrightness(10, 20);
							}else if( idx==1 ){
								rotateView.setBrightness(5, 10);
							}else if( idx==2 ){
								rotateView.setBrightness(0, 0);
							}else if( idx==3 ){
								rotateView.setBrightness(-5, -10);
							}		
						}						
					}
				} );
			}
		}

		
		// Press feedback for undo and redo only; returning false leaves the event unconsumed so
		// their click listeners still fire.
		for( int idx=3; idx<5; idx++){
			Button button = (Button)findViewById( buttonId[idx] );		
			button.setOnTouchListener( new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if( event.getAction() == MotionEvent.ACTION_DOWN ) {
						v.getBackground().setAlpha(100);
					}else if( event.getAction() == MotionEvent.ACTION_UP ) {
						v.getBackground().setAlpha(255);
					}
					return false;
				}
			});
		}
		// Dropping the padding to 0 on press and back to 5 on release gives a pressed look without
		// consuming the touch.
		findViewById(R.id.next_btn).setOnTouchListener( new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					v.setPadding(0, 0, 0, 0);
				}else if( event.getAction() == MotionEvent.ACTION_UP ) {
					v.setPadding(5, 5, 5, 5);
				}
				return false;
			}
		});
		
		findViewById(R.id.save_btn).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( !isOK ){
					isOK = true;
					progressDialog = ProgressDialog.show(FaceMakeActivity.this, "Please wait...", getResources().getString(R.string.txt_face_editor_loading), true, false);					
					Thread th = new Thread(){
						public void run(){
							try{								
								int idx=6, gap=0;
								
								// Finds the first unused member number from 6 to 1005; if member6
								// and member7 exist, idx becomes 8, and if all exist idx stays 6
								// and that file is reused.
								for( int cnt=6; cnt<1006; cnt++){
									File file = new File(app.THEME_PREF+"/member"+cnt+".fpg");
									if( !file.exists() ){
										idx = cnt;
										break;
									}
								}
								gap = rotateView.getFaceBitmap(app.THEME_PREF+"/member"+idx+".fpg");
								// A gap of -1 from getFaceBitmap marks a failed write and ends the
								// activity through code 2 with no result set.
								if( gap==-1 ){
									handler.sendEmptyMessage(2);
								}else{
									// The saved file is duplicated to SD_PATH, and for a profile
									// picture also to myface.fpg in the same folder, before the
									// result is posted.
									app.fileCopy(app.THEME_PREF+"/member"+idx+".fpg", app.SD_PATH+"/member"+idx+".fpg");
									
									if( isProfile ){
										fileCopy(app.THEME_PREF+"/member"+idx+".fpg", app.THEME_PREF+"/myface.fpg");
									}
									
									Bundle param = new Bundle();
									param.putInt("pos", idx);
									param.putInt("gap", gap);
									// The index and gap travel in the message Bundle because the
									// handler reads them on the UI thread after this thread ends.
									Message msg = handler.obtainMessage();
									msg.what = 3;
									msg.setData(param);
									handler.sendMessage(msg);
								}
							}catch( Exception e ){
								e.printStackTrace();
								handler.sendEmptyMessage(2);
							}
						}
					};
					th.start();
				}	
			}
		} );
		
		findViewById(R.id.save_btn).setOnTouchListener( new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if( event.getAction() == MotionEvent.ACTION_DOWN ) {
					v.setPadding(0, 0, 0, 0);
				}else if( event.getAction() == MotionEvent.ACTION_UP ) {
					v.setPadding(5, 5, 5, 5);
				}
				return false;
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy(){		
		// Releases the view's resources and the source bitmap first, then walks the whole view
		// tree before the superclass teardown.
		if( faceView!=null ){
			faceView.onDestroy();
		}
		if( selBm!=null ){
			selBm.recycle();
		}
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());

		super.onDestroy();
	}
	
	/**
	 * Created on the main thread with the default constructor, so handleMessage runs on the UI
	 * thread; every code first dismisses any progress dialog, swallowing errors from dismissing
	 * it.
	 */
	public Handler handler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {	        
			if( progressDialog!=null && progressDialog.isShowing() ){
    			try{
    				progressDialog.dismiss();
    			}catch(Exception e ){
    			}finally{
    				progressDialog=null;
    			}
    		}
			
			if( msg.what==0 ){	// 다음 화면으로 넘어감
				faceView.setVisibility(View.GONE);
				findViewById(R.id.face_left).setVisibility(View.GONE);
				findViewById(R.id.face_right).setVisibility(View.GONE);
				findViewById(R.id.tool_img).setVisibility(View.GONE);
				findViewById(R.id.tool_img2).setVisibility(View.VISIBLE);
				((CTextView)findViewById(R.id.detail_txt)).setText( getResources().getString(R.string.face_detail2) );				
				
				// The rotate view is built from the clipped bitmap, and the skin check mark is
				// reset to index 2 so a new face starts at neutral brightness.
				rotateView = new FaceRotateView(FaceMakeActivity.this, clipBm);				
				findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.INVISIBLE);
				checkSkinIdx = 2;
				findViewById(skinButtonId[checkSkinIdx][1]).setVisibility(View.VISIBLE);				
				findViewById(R.id.facelayout2).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.facelayout2)).addView(rotateView);
				
				// Clearing isOK lets the save button start its job, and isSecond tells onKeyDown
				// to step back to the first stage.
				isOK = false;
				isSecond = true;
			}else if( msg.what==1 ){
				// Code 1 copies the view's brush size back into the seek bar.
				sizeBar.setProgress( faceView.getSize() );
			}else if( msg.what==2 ){
				finish();
			}else if( msg.what==3 ){
				Intent intent = getIntent();
				intent.putExtra("isMake", true);
				intent.putExtra("pos", msg.getData().getInt("pos"));
				intent.putExtra("gap", msg.getData().getInt("gap"));				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}else if( msg.what==4 ){
				isOK=false;
				Toast.makeText(FaceMakeActivity.this, getStr(R.string.range_error), Toast.LENGTH_SHORT).show();
			}else if( msg.what==5 ){
				isOK=false;
				Toast.makeText(FaceMakeActivity.this, getStr(R.string.pic_error), Toast.LENGTH_SHORT).show();
			}
	    }
	};  
	
	private String getStr(int resId){
		return getResources().getString(resId);
	}
	
	/**
	 * Uses inSampleSize = scale, so scale 2 decodes at half width and height; an OutOfMemoryError
	 * retries with double the scale, e.g. 1, 2, 4, each step quartering the pixel count.
	 */
	private Bitmap decodeFile( String url, int scale ){
		Bitmap bm = null;
		try{
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = scale;
			option.inDither = true;

			// A URL beginning with "http" is streamed over HttpURLConnection; anything else is
			// treated as a file path, and a null path throws inside the try and yields null.
			if( url.startsWith("http") ){
				URL myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is, null, option);
				is.close();
			}else{
				bm = BitmapFactory.decodeFile(url, option);
			}

		}catch(OutOfMemoryError e){
			bm = decodeFile(url,scale*2);
		}catch(Exception e){
		}

		return bm;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the second stage any key restores the first-stage controls and recycles the clipped
		// bitmap, skipping super.onKeyDown so default key handling does not run.
		if( isSecond ){
			isOK = false;
			isSecond = false;
			findViewById(R.id.face_left).setVisibility(View.VISIBLE);
			findViewById(R.id.face_right).setVisibility(View.VISIBLE);
			findViewById(R.id.tool_img).setVisibility(View.VISIBLE);
			findViewById(R.id.tool_img2).setVisibility(View.GONE);
			
			faceView.setVisibility(View.VISIBLE);
			clipBm.recycle();
			clipBm = null;
			findViewById(R.id.facelayout2).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.facelayout2)).removeView(rotateView);
			((CTextView)findViewById(R.id.detail_txt)).setText( getResources().getString(R.string.face_detail1) );
			
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}	
	
	/**
	 * Copies in 4096-byte chunks and reports true only when both streams were opened, fully copied
	 * and closed without an IOException.
	 */
	private boolean fileCopy(String inFileName, String outFileName) {
		try {
		FileInputStream fis = new FileInputStream(inFileName);
		FileOutputStream fos = new FileOutputStream(outFileName);
		       
		int data = 0;
		byte[] buf = new byte[4096];
		while ((data = fis.read(buf)) != -1) {
		    fos.write(buf, 0, data);
		    }
		    
		fis.close();
		fos.close();
		return true;
		    
		} 
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies the content stream into tmp_album.jpg under THEME_PREF and decodes that file, so each
	 * call overwrites the same temporary file.
	 */
	private Bitmap decodeFile(Uri uri, int skip) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options scale = new BitmapFactory.Options();
            scale.inSampleSize = skip;
            ContentResolver resolver = getContentResolver();
            InputStream in;
           
                in = resolver.openInputStream(uri);
           
            FileOutputStream fos = new FileOutputStream( new 
                    File(app.THEME_PREF+"/tmp_album.jpg"));
             
            int data = 0;
            byte[] buf = new byte[4096];
            while ((data = in.read(buf)) != -1) {
                fos.write(buf, 0, data);
                }
                
            fos.close();       
            in.close();

            bitmap = BitmapFactory.decodeFile(app.THEME_PREF+"/tmp_album.jpg", scale);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError doubles the sample size and repeats the whole copy and decode;
            // any other exception is printed and yields null.
            bitmap = decodeFile(uri, skip * 2);
        } catch (Exception e) {
        	e.printStackTrace();
        }
       
        return bitmap;
    }
	
}
