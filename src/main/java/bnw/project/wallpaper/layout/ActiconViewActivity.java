/*
 * Shows one received or sent animated message: it fetches the sender's face image and, when
 * needed, the animation's data and sprite sheet, then plays looping frames with the message text
 * on top and background music. onCreate reads the message fields from the launching Intent and
 * wires the buttons. The first onWindowFocusChanged starts a download thread that reports back
 * through handler: case 0 parses the data file in setAnimData, and case 1 starts the MediaPlayer
 * and builds the frames in setActiconFrame. photoWidth and photoHeight are measured in a posted
 * Runnable and scale the 480×800 design space to the screen. The buttons delete the message, hand
 * a reply request back to the caller, or add the sender as a character in the shared MyApp.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.AnimData;
import bnw.project.wallpaper.data.BodyTexture;
import bnw.project.wallpaper.data.HumanAnimData;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyDBHelper;
import bnw.project.wallpaper.util.MyUtils;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ActiconViewActivity extends BaseActivity implements OnClickListener {
	/**
	 * isFirst makes the loading in onWindowFocusChanged run once; isAnimation blocks taps while a
	 * fade runs; isEdit records that editlayout is hidden; isData is true when the animation files
	 * can be read from assets or from stored files instead of being downloaded.
	 */
	private boolean isFirst, isAnimation, isEdit, isReceive, isData;
	private TextView textView;
	private ScrollView scrollView;
	private Bitmap faceBm;
	/**
	 * photoWidth and photoHeight are screen pixels. textX, textY, textWidth and textHeight are
	 * 480×800 design units read from the data file. faceGap is the signed vertical face offset
	 * taken from the face file.
	 */
	private int photoWidth, photoHeight, subject, position, textColor, textAlign, textX, textY, textWidth, textHeight, music, faceGap = 0;
	private String seq, fseq, name, msg, face;
	private BodyTexture bv;
	private HumanAnimData hAnim;
	private AnimData anim;
	private ImageView animIv;
	private AnimationDrawable animDrawable;
	private MediaPlayer mp;
	/**
	 * keyIdx is an index into app.saveAddr chosen through CharActivity, and -1 means a new
	 * character goes into an empty slot. faceScale is the face's target size in design pixels.
	 */
	private int keyIdx = -1, faceScale;
	private MyApp app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acticon_view);
		
		findViewById(R.id.delete_btn).setOnClickListener(this);
		findViewById(R.id.add_btn).setOnClickListener(this);
		findViewById(R.id.facelayout).setOnClickListener(this);
		
		LinearLayout photoLayout = (LinearLayout)findViewById(R.id.facelayout);
		// The posted Runnable runs after layout, so getWidth and getHeight return measured sizes
		// rather than 0. The ImageView width keeps the 480:800 design aspect; for example, a
		// height of 1200 gives a ratio of 1.5 and a width of 720.
		photoLayout.post(new Runnable() {
			@Override
			public void run() {
				photoWidth = photoLayout.getWidth();
				photoHeight = photoLayout.getHeight();
				float ratio = photoHeight / 800f;
				
				animIv = new ImageView(ActiconViewActivity.this);
				animIv.setScaleType(ScaleType.FIT_CENTER);
	
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(480f * ratio), photoHeight);
				animIv.setLayoutParams(params);
				photoLayout.addView(animIv);
			}
		});
		
		// When the extra is absent, isReceive defaults to true, so the screen behaves as a
		// received message.
		isReceive = getIntent().getBooleanExtra("isReceive", true);
		seq = getIntent().getStringExtra("seq");
		fseq = getIntent().getStringExtra("fseq");
		name = getIntent().getStringExtra("name");
		subject = getIntent().getIntExtra("subject", 0);
		position = getIntent().getIntExtra("position", 0);
		msg = getIntent().getStringExtra("msg");
		textColor = getIntent().getIntExtra("color", 0);
		textAlign = getIntent().getIntExtra("align", 0);

		if(isReceive) {
			((TextView)findViewById(R.id.from_nick)).setText("From. " + name);
			
			boolean isExist = false;
			// If a saved character already carries the sender's fseq as its id, the add button is
			// hidden because the sender has already been added.
			for(int i = 0; i < app.saveAddr.size(); i++) {
				if(app.saveAddr.get(i).id.equals(fseq)) {
					isExist = true;
					break;
				}
			}
			
			if(isExist) findViewById(R.id.add_btn).setVisibility(View.GONE);
			
		} else {
			((TextView)findViewById(R.id.from_nick)).setSelected(true);
			((TextView)findViewById(R.id.from_nick)).setText("To. " + name);
			
			findViewById(R.id.tool_img).setVisibility(View.GONE);
		}
		
		// For these two fixed sender names, the reply button is hidden and gets no listener.
		if(name.equals("\uc608\uc2dc\ud300") || name.equals("ExampleTeam")) {
			findViewById(R.id.face_btn4).setVisibility(View.GONE);
		} else {
			findViewById(R.id.face_btn4).setOnClickListener(this);
		}
	}
	
	/**
	 * The source is the downloaded temp file when isData is false, the assets when position is
	 * below 1, and otherwise the stored file. The layout is: big-endian 16-bit header values, then
	 * the layer and frame counts, then total-1 rectangles, then per-layer paths. This must run
	 * after photoWidth and photoHeight are set and before setActiconFrame, which reads anim,
	 * faceScale and the rectangles.
	 */
	private void setAnimData() {
		try {
			InputStream br;
			if(!isData) br = new FileInputStream(app.THEME_PREF+"/tmpacti_data.dat");
			else {
				if(position < 1) {
		            AssetManager am = getAssets();
					br = am.open("data/acti" + subject + "_" + position + ".dat");
				} else {
					br = new FileInputStream(app.THEME_PREF+"/acti"+subject+"_"+position+".dat");
				}
			}
			
			anim = new AnimData();
			hAnim = new HumanAnimData();
			hAnim.id = anim.id = position;
			// Each pair of read() calls is the high byte and then the low byte; for example, 0x01
			// and 0x2C give 300. At end of stream both reads return -1, which yields 65535.
			music = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			faceScale = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			textX = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			textY = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			textWidth = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			textHeight = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));

			scrollView = (ScrollView)findViewById(R.id.scrolllayout);
			textView = (TextView)findViewById(R.id.textlayout);
			
			// While a finger is down, the parent is told not to intercept, so the text scrolls
			// inside the message box; ACTION_UP hands control back. Returning false still lets the
			// ScrollView handle the event.
			scrollView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(view.getId() == R.id.scrolllayout) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
						
						switch(event.getAction()&MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_UP:
								view.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
					}
					return false;
				}
			});
			
			// A long press copies the message text; below Honeycomb the older text-only
			// ClipboardManager is used.
			textView.setOnLongClickListener(new OnLongClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean onLongClick(View v) {
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
						clipboard.setText(textView.getText().toString()); 
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
						android.content.ClipData clip = android.content.ClipData.newPlainText("text label", textView.getText().toString());
						clipboard.setPrimaryClip(clip);
					}
					Toast.makeText(ActiconViewActivity.this, getStr(R.string.copy_clipboard), Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			
			float ratio = photoHeight / 800f;
			// The 480-wide design area is centred and then shifted by textX. For example, with
			// photoWidth 1080 and photoHeight 1200, the ratio is 1.5, the area is 720 wide, the
			// side margin is 180, and textX 40 gives a gapX of 240.
			int gapX = (int)((photoWidth - (480f * ratio)) * 0.5f) + (int)(textX * ratio); 
			
			FrameLayout.LayoutParams editparams = new FrameLayout.LayoutParams((int)(textWidth * ratio), (int)(textHeight * ratio));
			editparams.setMargins(gapX, (int)(textY * ratio), 0, 0);
			scrollView.setLayoutParams(editparams);
			
			textView.setText(msg);
			textView.setTextColor(textColor);
			// The text is 26 design pixels scaled to the screen, for example 39px at a ratio of
			// 1.5.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * ratio);
			// An align value of 0 is left, 1 is centre, and any other value is right.
			if(textAlign == 0) textView.setGravity(Gravity.LEFT);
			else if(textAlign == 1) textView.setGravity(Gravity.CENTER);
			else textView.setGravity(Gravity.RIGHT);
			
			// total counts every layer including the face, which is why the sprite sheet holds
			// only total-1 rectangles.
			int total = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			int frame = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
			hAnim.frameLength = anim.frameLength = frame;
			
			bv = new BodyTexture();
			bv.setAnimIdx(1);
			bv.animIdx[0] = 1;
			bv.setTotalLayer(total - 1);
			int i, j;
			// Each rectangle is four 16-bit values, later used in setActiconFrame as the x, y,
			// width and height cut from the sprite sheet.
			for(i = 0; i < total - 1; i++) {
				for(j = 0; j < 4; j++) {
					bv.xywh[i][j] = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
				}
			}
			
			// anim keeps every layer's path, while hAnim keeps only the path of the face layer.
			anim.position = new float[total][frame][2];
			anim.rotation = new float[total][frame];
			anim.idx = new int[total];
			hAnim.position = new float[frame][2];
			hAnim.rotation = new float[frame];
			hAnim.idx = new int[total];
			
			byte[] bytes = new byte[4];
			for(j = 0; j < total; j++) {
				// A sprite index of 0 marks the face layer, and n above 0 selects rectangle n-1.
				anim.idx[j] = (((br.read() << 8) & 0xff00) | (br.read() & 0xff));
				hAnim.idx[j] = anim.idx[j];
				for(i = 0; i < frame; i++) {
					// Each value is a 4-byte little-endian float, read in the order x, y, rotation
					// for each frame.
					br.read(bytes);
					anim.position[j][i][0] = byteArrayToFloat(bytes);
					br.read(bytes);
					anim.position[j][i][1] = byteArrayToFloat(bytes);
					br.read(bytes);
					anim.rotation[j][i] = byteArrayToFloat(bytes);
					
					// If several layers have index 0, the last one's path is the one left in
					// hAnim.
					if(anim.idx[j] == 0) {
						hAnim.position[i][0] = anim.position[j][i][0];
						hAnim.position[i][1] = anim.position[j][i][1];
						hAnim.rotation[i] = anim.rotation[j][i];
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * The first byte is the lowest; for example, bytes 00 00 80 3F form 0x3F800000, which is 1.0f.
     */
    private float byteArrayToFloat(byte[] array) {
        int value = 0;
        int i = 0;
        for(int shift = 0; shift < (4 * 8); shift += 8)  {
        	value |= (array[i++] & 0xff) << shift;
        }
        return Float.intBitsToFloat(value);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus changes repeat, so isFirst limits the loading to the first one. Positions above 0
		// need the stored file; lower positions ship in the assets.
		if(!isFirst) {
			isFirst = true;
			
			if(position > 0) {
				File f = new File(app.THEME_PREF+"/acti"+subject+"_"+position+".dat");
				if(f.isFile()) isData = true;
			} else isData = true;
			
			File facef = new File(app.THEME_PREF+"/tmpacti_face.fpg");
			// The old temp face is deleted first, so setFaceBitmap cannot decode a face left over
			// from an earlier message.
			facef.delete();
			
			LoadingDialog.show(this, 0);
			// The face is downloaded and decoded first; when the data is not local, the .tda
			// sprite sheet and then the .dat file follow. Any failure sends 100, and success sends
			// 0 so parsing runs on the main thread. Remote names use subject+1, while local names
			// use subject.
			new Thread() {
                public void run() {
                	face = getIntent().getStringExtra("face");
            		if(HTTPConnector.download(app.infoUrl+"acticon/"+face+".png", app.THEME_PREF+"/tmpacti_face.fpg")) {
            			if(setFaceBitmap()) {
		            		if(!isData) {
		            			if(!HTTPConnector.download(app.dataUrl+"acticon/"+(subject+1)+"acon"+position+".tda", app.THEME_PREF+"/tmpacti_data.tda")) {
		            				handler.sendEmptyMessage(100); 
		            				return;
		            			}

		            			if(!HTTPConnector.download(app.dataUrl+"acticon/"+(subject+1)+"acon"+position+".dat", app.THEME_PREF+"/tmpacti_data.dat")) {
		            				handler.sendEmptyMessage(100); 
		            				return;
		            			} else {
		            				handler.sendEmptyMessage(0);
		            			}
		            		} else {
		            			handler.sendEmptyMessage(0);
		            		}
            			} else {
            				handler.sendEmptyMessage(100); 
            				return;
            			}
            		} else {
            			handler.sendEmptyMessage(100); 
        				return;
            		}
                }
            }.start();
			
			super.onWindowFocusChanged(hasFocus);
		}
	}
    
	/**
	 * The file is decoded as an image, and its last byte is read as a signed byte, so faceGap
	 * ranges from -128 to 127 (0xF6 gives -10). The method returns true only when decoding
	 * produced a bitmap.
	 */
	private boolean setFaceBitmap() {
		boolean isCheck = false;
		String facePath = app.THEME_PREF+"/tmpacti_face.fpg";
		if(new File(facePath).isFile()) {
			try {
    			faceBm = BitmapFactory.decodeFile(facePath);
    			
    			// the last byte of the file holds the face's vertical offset
    			FileInputStream fis = new FileInputStream(facePath);
    			int length = fis.available();
    			fis.skip(length-1);
    			
    			faceGap = (byte) fis.read();
    			fis.close();
    			
				if(faceBm != null) isCheck = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isCheck;
	}
	
	/**
	 * The sprite sheet comes from the same sources as in setAnimData. Twelve 480×800 frames are
	 * built from frame indices 0, 2, …, 22, so the data needs at least 23 frames. Layers are drawn
	 * in file order, so later layers land on top. The loop makes up to three attempts: ARGB_8888
	 * first, then ARGB_4444.
	 */
	private void setActiconFrame() {
		try {
			InputStream is;
			if(!isData) is = new FileInputStream(app.THEME_PREF+"/tmpacti_data.tda");
			else {
				if(position < 1) is = getResources().getAssets().open("data/acti" + subject + "_" + position + ".tda");
				else is = new FileInputStream(app.THEME_PREF+"/acti"+subject+"_"+position+".tda");
			}
			Bitmap myBitmap = BitmapFactory.decodeStream(is);
			is.close();
			
			Vector<Bitmap> bmArray = new Vector<Bitmap>();
			int k, cnt;
			for(cnt = 0; cnt < 3; cnt++) {
				try {
					for(k = 0; k < 24; k=k+2) {
						Bitmap colBm;
						if(cnt == 0) colBm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
						else colBm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_4444);
						Canvas colCanvas = new Canvas(colBm);
						
						for(int l = 0; l < anim.idx.length; l++) {
							// An id of -1 (index 0) selects the face instead of a sprite
							// rectangle.
							int id = anim.idx[l] - 1;
							Matrix m = new Matrix();
							// Rotating enlarges the cut bitmap's bounds, so subtracting half its
							// size keeps the stored position as the piece's centre.
							m.preRotate(anim.rotation[l][k]);
							Bitmap bitmap;
							if(id > -1) {
								bitmap = Bitmap.createBitmap(myBitmap, bv.xywh[id][0], bv.xywh[id][1], bv.xywh[id][2], bv.xywh[id][3], m, true);
								colCanvas.drawBitmap(bitmap, anim.position[l][k][0] - bitmap.getWidth() / 2f, anim.position[l][k][1] - bitmap.getHeight() / 2f, null);
							} else {
								float ratio = faceScale / 100f;
								
								// The face is scaled so both sides become faceScale pixels;
								// faceScale 120 on a 200×250 image scales by 0.6 and 0.48. faceGap
								// assumes a 100px face, so with faceScale 120 a gap of -10 moves
								// the face up 12px.
								m.preScale(faceScale / (float)faceBm.getWidth(), faceScale / (float)faceBm.getHeight());
								bitmap = Bitmap.createBitmap(faceBm, 0, 0, faceBm.getWidth(), faceBm.getHeight(), m, true);
								colCanvas.drawBitmap(bitmap, anim.position[l][k][0] - bitmap.getWidth() / 2f, anim.position[l][k][1] - bitmap.getHeight() / 2f + (faceGap * ratio), null);
							}
							// createBitmap can hand back its source when the matrix changes
							// nothing, so faceBm is compared before recycling; faceBm is still
							// needed for later frames.
							if(bitmap != faceBm) bitmap.recycle();
							
						}

						bmArray.add(colBm);
					}
					
					// The face is released only after all twelve frames succeed, and break ends
					// the retries.
					faceBm.recycle(); faceBm = null;
					break;
				} catch(OutOfMemoryError error) {
					// out of memory: drop the frames and retry with a smaller bitmap config
					int i;
		            for (i=0;i<bmArray.size();i++) {
		            	bmArray.get(i).recycle();
		            }
		            bmArray.clear();
					continue;
				}
			}
			
            animDrawable = new AnimationDrawable();
            
            for (int i=0;i<bmArray.size();i++) {
				// At 84 ms per frame, the twelve frames loop in about one second. If every attempt
				// ran out of memory, the drawable has no frames.
				animDrawable.addFrame(new BitmapDrawable(getResources(), bmArray.get(i)), 84);
			}
            
			animDrawable.setOneShot(false);
			
			// animIv comes from the Runnable posted in onCreate, which ran before the downloads
			// finished.
			MyUtils.setBackground(animIv, animDrawable);
			animDrawable.start();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The player is released here, paused in onPause and onStop, and restarted in onResume, so
		// the music follows the screen's visibility. Until handler case 1 runs, mp is null and
		// these calls do nothing.
		if(mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(mp != null) mp.pause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		if(mp != null) mp.pause();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		if(mp != null) mp.start();
		super.onResume();
	}
	
    private String getStr(int val) {
    	return getResources().getString(val);
    }
    
	/**
	 * The handler runs on the main thread and ignores messages once the activity is finishing. The
	 * codes are: 0 data ready, 1 music ready, 2 and 3 fade done, 4 deleted, 5 face saved, 20 hide
	 * add button, 100 server failure, 102 face failure.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(!ActiconViewActivity.this.isFinishing()) {
				switch(msg.what) {
				case 0:
					// setAnimData sets music before the thread below reads it.
					setAnimData();
					new Thread() {
						public void run() {
							// Tracks 3, 7 and 8 ship in the assets; the others are cached on
							// SD_PATH as .mdt files and downloaded only when missing.
							if(music != 3 && music != 7 && music != 8) {
								File f = new File(app.SD_PATH + "/music" + music + ".mdt");
								if(!f.isFile()) {
									if(!HTTPConnector.download(app.dataUrl + "acticon/music" + music + ".mp3", app.SD_PATH + "/music" + music + ".mdt")) {
										handler.sendEmptyMessage(100);
										return;
									}
								}
							}
							handler.sendEmptyMessage(1);
						}
					}.start();
					break;
				case 1:
					LoadingDialog.dismiss();
					try {
						mp = new MediaPlayer();
						if(music != 3 && music != 7 && music != 8) {
							mp.setDataSource(app.SD_PATH + "/music" + music + ".mdt");
						} else {
							// An asset lives inside the package file, so the player needs the
							// offset and length along with the descriptor.
							AssetFileDescriptor afd = getAssets().openFd("data/music"+music+".mp3");
							mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
						}
						mp.prepare();
			        	mp.setLooping(true);
			        	mp.start();
					} catch (Exception e) {
						e.printStackTrace();
						// A player that never got ready cannot be paused or stopped later.
						mp.release();
						mp = null;
					}
					// The frames are built even when the music cannot play.
					setActiconFrame();
					break;
					
				case 2:
					// Case 2 runs when the fade-out ends, hiding editlayout; case 3 runs when the
					// fade-in ends.
					isAnimation = false;
					isEdit = true;
					
					findViewById(R.id.editlayout).setVisibility(View.INVISIBLE);
					break;
				case 3:
					isAnimation = false;
					isEdit = false;
					break;
				case 4:
					// The caller receives the launching Intent with isReply false.
					Intent it = getIntent();
					setResult(RESULT_OK, it);
					
					it.putExtra("isReply", false);
					finish();
					break;
				case 5:
					int idx = msg.getData().getInt("idx");

					if(idx > -1) {
						SaveAddr data;
						
						// keyIdx of -1 means the friend becomes a new character in the first empty
						// slot, shown as the detail screen does. Otherwise the entry chosen in
						// CharActivity gets this friend's id and face.
						if(keyIdx == -1) {
							// emptySlot returns an entry here because getFaceData is reached with
							// keyIdx -1 only after emptySlot found one.
							data = emptySlot();
							// This picks the smallest key no saved entry uses; with keys 0, 1 and
							// 3 it picks 2. The loop ends because the entries are finite.
							for(int i = 0;; i++) {
								boolean isExist = false;
								
								for(int j = 0; j < app.saveAddr.size(); j++) {
									if(app.saveAddr.get(j).key == i) {
										isExist = true;
										break;
									}
								}

								if(!isExist) {
									data.key = i;
									break;
								}
							}
							data.name = getStr(R.string.noname);
							data.id = fseq;
							data.face = idx;
							data.isSlot = 1;
							app.CUR_CHAR++;
							app.refreshChar = true;
							app.refreshMode = true;
							
							app.setCharImage(ActiconViewActivity.this, false, false, data.key, data.face, data.body, data.sbody);
						} else {
							app.saveAddr.get(keyIdx).id = fseq;
							app.saveAddr.get(keyIdx).face = idx;
							app.setCharImage(ActiconViewActivity.this, false, false, app.saveAddr.get(keyIdx).key, idx, app.saveAddr.get(keyIdx).body, app.saveAddr.get(keyIdx).sbody);
							// The refresh flags are set only when the replaced entry is a slot
							// character.
							if(app.saveAddr.get(keyIdx).isSlot == 1) {
								app.refreshChar = true;
								app.refreshMode = true;
							}
						}
						
						SharedPreferences pref;
						SharedPreferences.Editor editor;
						// The sender's name is stored under "friend_" plus fseq.
						pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
						editor = pref.edit();
						editor.putString("friend_" + fseq, name);
						editor.commit();
						
						app.saveCharData(ActiconViewActivity.this);
						// Case 20 hides the add button, so the sender is not added a second time
						// from this screen.
						handler.sendEmptyMessage(20);
					} else {
						LoadingDialog.dismiss();
						handler.sendEmptyMessage(100); 
					}
					break;
				case 20:
					findViewById(R.id.add_btn).setVisibility(View.GONE);
					break;
					
				case 100:
					LoadingDialog.dismiss();
					Toast.makeText(ActiconViewActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
					break;
				case 102:
					LoadingDialog.dismiss();
					Toast.makeText(ActiconViewActivity.this, getStr(R.string.failed_face), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.facelayout: {
				// Taps are ignored during a fade. Hiding fades out and then sends 2; showing makes
				// the layout visible at once and sends 3 after 500 ms.
				if(!isAnimation) {
					if(!isEdit) {
						isAnimation = true;
						
						Animation anim = new AlphaAnimation(1.0f, 0f);
						anim.setDuration(500);
						findViewById(R.id.editlayout).setAnimation(anim);
						handler.sendEmptyMessageDelayed(2, 500);
					} else {
						Animation anim = new AlphaAnimation(0f, 1.0f);
						anim.setDuration(500);
						findViewById(R.id.editlayout).setAnimation(anim);
						
						findViewById(R.id.editlayout).setVisibility(View.VISIBLE);
						handler.sendEmptyMessageDelayed(3, 500);
					}
				}
			}
			break;
		case R.id.face_btn4: {
				// The caller receives the launching Intent with isReply true.
				Intent it = getIntent();
				setResult(RESULT_OK, it);
				
				it.putExtra("isReply", true);
				finish();
			}
			break;
		case R.id.delete_btn: {
				new AlertDialog.Builder(this)
    	        .setMessage(getStr(R.string.delete_question))
    	        .setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	// A received message is removed on the server, and an empty reply counts
    	            	// as failure (100). A sent message is removed from mylist.db by the row
    	            	// whose seq equals face.
    	            	if(isReceive) {
    	            		new Thread() {
    	            			public void run() {
		    	    				try {
										RequestParams params = new RequestParams("seq", seq);
										params.put("face", face);
										
										String jsonData = HTTPConnector.send(app.infoUrl + "remove_acticon_list.php", params);
		    							if(jsonData.length() == 0) {
		    								handler.sendEmptyMessage(100);
		    							} else {
		    								handler.sendEmptyMessage(4);
		    							}
									} catch(Exception e) {
										handler.sendEmptyMessage(100);
									}
    	            			}
    	            		}.start();
    	            	} else {
	    	            	MyDBHelper mDBHelper = new MyDBHelper(ActiconViewActivity.this, "mylist.db", null, 1);
				    		SQLiteDatabase db = mDBHelper.getWritableDatabase();
				    		db.execSQL("DELETE FROM list WHERE seq=?", new Object[] { face });
				    		mDBHelper.close();
				    		
				    		handler.sendEmptyMessage(4);
    	            	}
    	            }
    	        })
    	        .setNegativeButton(getStr(R.string.cancel),new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {}
    	        })
    	        .show();
			}
			break;
		case R.id.add_btn: {
				new AlertDialog.Builder(this)
				.setItems(R.array.acticon_add, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first item picks an existing character in CharActivity, and the
						// result arrives in onActivityResult with request 1; the other item
						// creates a new character.
						if(which == 0) {
							Intent it = new Intent(ActiconViewActivity.this, CharActivity.class);
							it.putExtra("sort", 5);
							it.putExtra("mode", 4);
							it.putExtra("name", name);
							startActivityForResult(it, 1);
						} else {
							// A new character is offered only while a slot is empty.
							keyIdx = -1;
							if(emptySlot() != null) getFaceData();
							else Toast.makeText(ActiconViewActivity.this, getStr(R.string.need_slot), Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
			}
			break;
		}
	}
	
	/** The first unused slot: an entry with no name that is not a plus friend. */
	private SaveAddr emptySlot() {
		for(SaveAddr r : app.saveAddr) {
			if(r.name.length() == 0 && r.body < 10) return r;
		}
		return null;
	}

	/**
	 * The first free member file index from 6 to 1005 is used; if every file exists, 6 is used.
	 * The sender's face is downloaded there, copied to SD_PATH, and reported with message 5, or
	 * 102 on failure.
	 */
	private void getFaceData() {
		LoadingDialog.show(this, 0);
		new Thread() {
			public void run() {
				int faceIdx = 6;
				for(int i = 6; i < 1006; i++) {
					if(!new File(app.THEME_PREF+"/member"+i+".fpg").exists()) {
		    			faceIdx = i;
		    			break;
		    		}
				}
				
				if(HTTPConnector.download(app.infoUrl+"face/"+fseq+".png", app.THEME_PREF+"/member"+faceIdx+".fpg")) {
		    		app.fileCopy(app.THEME_PREF+"/member"+faceIdx+".fpg", app.SD_PATH+"/member"+faceIdx+".fpg");
		    		
		    		Bundle data = new Bundle();
					data.putInt("idx", faceIdx);
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.setData(data);
					handler.sendMessage(msg);
		    	} else {
		    		handler.sendEmptyMessage(102);
		    	}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case 1: {
					// If no entry has the returned key, keyIdx keeps its previous value.
					int key = data.getExtras().getInt("key");
					for(int i = 0; i < app.saveAddr.size(); i++) {
						if(app.saveAddr.get(i).key == key) {
							keyIdx = i;
							break;
						}
					}
					if(keyIdx > -1) getFaceData();
				}
				break;
			}
		}
	}
}
