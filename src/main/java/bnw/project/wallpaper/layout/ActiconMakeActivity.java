/*
 * Builds an editable animated sticker screen: it reads a layer animation file and a texture sheet
 * for the chosen subject and position, composites them with a face picture into a loop of frames,
 * plays background music, and lets the user place coloured, aligned text over the result. Loading
 * runs once, on the first window focus, in a fixed order: face bitmap, then animation data, then
 * frames. The send button either opens a character screen with the current settings or, on a
 * worker thread, encodes a GIF and a JPEG thumbnail, uploads both, and hands the outcome to a
 * Handler that shares a link.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.AnimData;
import bnw.project.wallpaper.data.BodyTexture;
import bnw.project.wallpaper.data.HumanAnimData;
import bnw.project.wallpaper.util.AnimatedGifEncoder;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.ColorPickerDialog;
import bnw.project.wallpaper.util.ColorPickerDialog.OnColorPickedListener;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;

import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ActiconMakeActivity extends BaseActivity 
		implements OnColorPickedListener,OnClickListener{
	private ImageView animIv;
	private EditText editText;

	/**
	 * Stays false until the first focus change has loaded the face, animation and frames, so later
	 * focus changes do nothing.
	 */
	private boolean isFirst;
	private int subject;
	private int position;
	/**
	 * -1 selects the user's own face file, or the first bundled face when that file is absent; 0
	 * to 5 are bundled faces and higher values are member face files.
	 */
	private int faceIdx=-1;

	/**
	 * Text box geometry read from the animation file, in units of the 480x800 design canvas; it is
	 * scaled to the screen in setAnimData and to the GIF in generateGIF.
	 */
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private int textColor;
	/**
	 * Index chosen in the alignment menu: 0 left, 1 centred, 2 right.
	 */
	private int textAlign;

	private int photoWidth;
	private int photoHeight;

	private HumanAnimData hAnim;
	private BodyTexture bodyTexture;
	private AnimData anim;
	private AnimationDrawable animDrawable;
	private Bitmap faceBm;
	/**
	 * Set while the face picker is open so repeated taps do not start it twice; cleared when
	 * request 1 returns.
	 */
	private boolean isFaceOpen;

	private MyApp app;
	private MediaPlayer mp;
	private int music;
	/**
	 * faceGap is a vertical face offset read from the face file's last byte; faceSeq goes to and
	 * comes back from the character screen and is reset to -1 after a face change; faceScale is
	 * the face size in design pixels.
	 */
	private int faceGap=0,faceSeq,faceScale;

	/**
	 * Set on the upload thread and read by the handler to build the shared links.
	 */
	private String sendFileName=null;
	private String targetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app=(MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acticon_edit);
		faceSeq=-1;
		// Each button drops its padding to zero while pressed and restores 5 px on release as a
		// press effect; returning false lets the click listener still fire.
		int[] id={R.id.change_face_btn,R.id.change_color_btn,R.id.change_align_btn,R.id.face_btn4};
		for(int i=0;i<id.length;i++){
			findViewById(id[i]).setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					if(evt.getAction()==MotionEvent.ACTION_DOWN){
						v.setPadding(0, 0, 0, 0);
					}else if(evt.getAction()==MotionEvent.ACTION_UP){
						v.setPadding(5, 5, 5, 5);
					}
					return false;
				}

			});
			findViewById(id[i]).setOnClickListener(this);
		}
		final LinearLayout photoLayout=(LinearLayout)findViewById(R.id.facelayout);
		// Layout sizes are zero until layout has run, so the image view is built in a posted
		// runnable: its height fills the layout and its width keeps the 480:800 design ratio, e.g.
		// a 1200 px tall layout gives ratio 1.5 and a 720 px wide view.
		photoLayout.post(new Runnable(){
			@Override
			public void run() {
				photoWidth=photoLayout.getWidth();
				photoHeight=photoLayout.getHeight();
				float ratio=photoHeight/800f;
				animIv=new ImageView(ActiconMakeActivity.this);
				animIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				FrameLayout.LayoutParams params=new FrameLayout.LayoutParams((int)(480*ratio), photoHeight);
				animIv.setLayoutParams(params);
				photoLayout.addView(animIv);
			}
		});
		subject=getIntent().getIntExtra("subject", 0);
		position=getIntent().getIntExtra("position", 0);
		targetId=getIntent().getStringExtra("id");
	}
	private void setAnimData(){
		InputStream in=null;
		try {
			// Position 0 and below come from bundled assets, higher positions from downloaded
			// theme files; setActiconFrame picks its texture sheet the same way.
			if(position<1){
				AssetManager am=getAssets();
				in=am.open("data/acti"+subject+"_"+position+".dat");
			}else{
				in=new FileInputStream(app.THEME_PREF+"/acti"+subject+"_"+position+".dat");
			}
			anim=new AnimData();
			hAnim=new HumanAnimData();
			hAnim.id=anim.id=position;
			// Each header value is a big-endian unsigned 16-bit number: bytes 0x01 then 0x2C give
			// 256+44 = 300. The header order is music, face scale, then text x, y, width and
			// height.
			music=((byte)in.read()<<8)&0xff00;
			music|=(byte)in.read()&0xff;

			faceScale=((byte)in.read()<<8)&0xff00;
			faceScale|=(byte)in.read()&0xff;
				
			textX=((byte)in.read()<<8)&0xff00;
			textX|=(byte)in.read()&0xff;
			textY=((byte)in.read()<<8)&0xff00;
			textY|=(byte)in.read()&0xff;
			textWidth=((byte)in.read()<<8)&0xff00;
			textWidth|=(byte)in.read()&0xff;
			textHeight=((byte)in.read()<<8)&0xff00;
			textHeight|=(byte)in.read()&0xff;

			// Music 3, 7 and 8 ship as assets; other numbers are read from files on external
			// storage. The player loops until the lifecycle methods pause, resume or release it.
			mp=new MediaPlayer();
			if(music==3||music==7||music==8){
				AssetFileDescriptor descriptor=getAssets().openFd("data/music"+music + ".mp3");
				mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
				descriptor.close();
			}else mp.setDataSource(app.SD_PATH+"/music" + music+".mdt");
			mp.prepare();
			mp.setLooping(true);
			mp.start();
			editText=(EditText)findViewById(R.id.editlayout);

			// While a finger is down on the text box the parent may not intercept the gesture, so
			// the box itself can scroll; the lock is lifted on ACTION_UP.
			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if(view.getId()==R.id.editlayout){
						view.getParent().requestDisallowInterceptTouchEvent(true);
						switch(motionEvent.getAction()&MotionEvent.ACTION_MASK){
							case MotionEvent.ACTION_UP:
								view.getParent().requestDisallowInterceptTouchEvent(false);
								break;
						}
					}
					return false;
				}
			});

			// The text box is mapped from design units to screen pixels with the image view's
			// ratio, plus half the leftover width because the image is centred: photoWidth 1080,
			// photoHeight 1600 and textX 90 give ratio 2 and gapX 60+180 = 240.
			float ratio=photoHeight/800f;
			int gapX=(int)((photoWidth-480*ratio)*0.5f)+(int)(textX*ratio);

			FrameLayout.LayoutParams editparams = new FrameLayout.LayoutParams((int)(textWidth*ratio),(int)(textHeight*ratio));
			editparams.gravity = Gravity.TOP;
			editparams.setMargins(gapX, (int)(textY*ratio), 0, 0);
			editText.setLayoutParams(editparams);
			editText.setHint(getResources().getString(R.string.input_text));
			// 26 design pixels scaled by ratio, e.g. 52 px at ratio 2.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26*ratio);
			textColor=Color.BLACK;

			// total counts layers including the face layer, which has no texture rectangle, so the
			// sheet holds total-1 rectangles of x, y, width and height.
			int total=((byte)in.read()<<8)&0xff00;
			total|=(byte)in.read()&0xff;
			int frame=((byte)in.read()<<8)&0xff00;
			frame|=(byte)in.read()&0xff;
			hAnim.frameLength=anim.frameLength=frame;
			bodyTexture=new BodyTexture();
			bodyTexture.setAnimIdx(1);
			bodyTexture.animIdx[0]=1;
			bodyTexture.setTotalLayer(total-1);
			for(int i=0;i<total-1;i++){
				for(int j=0;j<4;j++){
					int rect=((byte)in.read()<<8)&0xff00;
					rect|=(byte)in.read()&0xff;
					bodyTexture.xywh[i][j]=rect;
				}
			}
			anim.position=new float[total][frame][2];
			anim.rotation=new float[total][frame];
			anim.idx=new int[total];
			hAnim.position=new float[frame][2];
			hAnim.rotation=new float[frame];
			hAnim.idx=new int[total];

			// For each layer the file gives its texture index and then, per frame, x, y and
			// rotation as 4-byte floats. Index 0 marks the face layer, whose track is also copied
			// into hAnim; index n uses rectangle n-1.
			for(int i=0;i<total;i++){
				byte[] byteBuffer = new byte[4];
				anim.idx[i]=((byte)in.read()<<8) & 0xff00;
				anim.idx[i]|=(byte)in.read() & 0xff;
				hAnim.idx[i]=anim.idx[i];
				for(int j=0;j<frame;j++){
					in.read(byteBuffer);
					anim.position[i][j][0]=byteArrayToFloat(byteBuffer);
					in.read(byteBuffer);
					anim.position[i][j][1]=byteArrayToFloat(byteBuffer);
					in.read(byteBuffer);
					anim.rotation[i][j]=byteArrayToFloat(byteBuffer);
					if(hAnim.idx[i]==0){
						hAnim.position[j][0]=anim.position[i][j][0];
						hAnim.position[j][1]=anim.position[i][j][1];
						hAnim.rotation[j]=anim.rotation[i][j];
					}
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			try{
				if(in!=null) in.close();
			}catch(IOException closeError){ }
			// A player that never got ready cannot be stopped when the screen closes.
			if(mp!=null){
				mp.release();
				mp=null;
			}
			Toast.makeText(this,getResources().getString(R.string.txt_no_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	// Reads four bytes as a little-endian IEEE 754 float.
	private float byteArrayToFloat(byte[] b){
		// Example: bytes 00 00 80 3F build 0x3F800000, which is 1.0f.
		int cnt=0;
		for(int i=0;i<4;i++){
			cnt|=(b[i]&0xff)<<(i*8);
		}
		return Float.intBitsToFloat(cnt);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		// This waits for the first focus change instead of running in onCreate because setAnimData
		// scales the text box with photoWidth and photoHeight, which the runnable posted in
		// onCreate fills in after layout.
		if(!isFirst){
			setFaceBitmap();
			setAnimData();
			// A screen that could not load its animation has finished and builds no frames.
			if(!isFinishing()) setActiconFrame();
			isFirst=true;
			super.onWindowFocusChanged(hasFocus);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every return from the face picker, whatever its result, so the button works
		// again.
		if(requestCode==1) isFaceOpen=false;
		if(resultCode==Activity.RESULT_OK) {
			switch(requestCode) {
			case 1:
				if(data.getBooleanExtra("isSelected", false)) {
					// Old frames are stopped, recycled and detached before the new face is
					// composited, since each frame is a full 480x800 bitmap.
					animDrawable.stop();
					for(int i=0;i<animDrawable.getNumberOfFrames();i++){
						Bitmap bm=((BitmapDrawable)animDrawable.getFrame(i)).getBitmap();
						bm.recycle();
					}
					MyUtils.setBackground(animIv, null);
					faceSeq=-1;
					faceIdx=data.getExtras().getInt("idx");
					setFaceBitmap();
					setActiconFrame();
				}
				break;
			case 2:
				// A finished character screen closes this one too, passing this screen's launching
				// intent back as the result.
				Intent intent=getIntent();
				setResult(RESULT_OK,intent);
				finish();
				break;
			}
		}
		else if(requestCode==2){
			// When the character screen returns without RESULT_OK it still reports faceSeq, which
			// is kept for the next launch.
			faceSeq=data.getIntExtra("faceSeq", -1);
		}
	}
	private void setFaceBitmap(){
		if(faceIdx==-1) {
			String str=app.THEME_PREF+"/myface.fpg";
			File file=new File(str);
			if(file.isFile()){
				try{
					faceBm=BitmapFactory.decodeFile(str);
					FileInputStream fis=new FileInputStream(str);
					int len=fis.available();
					// The file is decoded as an image and its last byte is also read as a signed
					// offset: a last byte of 0xF6 gives faceGap -10.
					fis.skip(len-1);
					faceGap=(byte)fis.read();
					fis.close();
				}catch(Exception e){ }
			}else{
				try {
					faceIdx=0;
					faceGap=0;
					InputStream is = getResources().getAssets().open("data/face"+faceIdx+".png");
					faceBm=BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) { }
			}
		} else {
			if(faceIdx<6){
				try {
					faceGap=0;
					InputStream is = getResources().getAssets().open("data/face"+faceIdx+".png");
					faceBm=BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) { }
			}else{
				try{
					faceBm = BitmapFactory.decodeFile(app.THEME_PREF+"/member"+faceIdx+".fpg");
					FileInputStream fis=new FileInputStream(app.THEME_PREF+"/member"+faceIdx+".fpg");
					int len=fis.available();
					fis.skip(len-1);
					faceGap=(byte)fis.read();
					fis.close();
				}catch(Exception e){ }
			}
		}
	}

	/**
	 * Composites every second stored frame (0, 2, up to 22) onto a 480x800 canvas, giving twelve
	 * frames shown 84 ms each; body parts are cut from the texture sheet by rectangle, while the
	 * face layer uses faceBm.
	 */
	private void setActiconFrame(){
		try {
			InputStream is;
			if(position<1){
				is=getResources().getAssets().open("data/acti"+subject+"_"+position+".tda");
			}else{
				is=new FileInputStream(app.THEME_PREF+"/acti"+subject+"_"+position+".tda");
			}
			Bitmap myBitmap=BitmapFactory.decodeStream(is);
			is.close();
			Vector<Bitmap> bmArray=new Vector<Bitmap>();
			// Retries with a lower-quality bitmap config after running out of memory.
			for(int l=0;l<3;l++){
				try{
					for(int k=0;k<24;k+=2){
						Bitmap returnBitmap;
						// The first attempt uses full colour; the second and third use ARGB_4444,
						// which halves the memory per frame.
						if(l==0) returnBitmap=Bitmap.createBitmap(480,800, Config.ARGB_8888);
						else returnBitmap=Bitmap.createBitmap(480,800, Config.ARGB_4444);
						Canvas canvas=new Canvas(returnBitmap);
						for(int i=0;i<anim.idx.length;i++){
							int anim_id=anim.idx[i]-1;
							Matrix matrix=new Matrix();
							matrix.preRotate(anim.rotation[i][k]);
							Bitmap bm;
							if(anim_id>-1){
								bm=Bitmap.createBitmap(myBitmap, bodyTexture.xywh[anim_id][0], bodyTexture.xywh[anim_id][1],
										bodyTexture.xywh[anim_id][2],bodyTexture.xywh[anim_id][3],matrix,true);
								// Each part is rotated, then drawn centred on its animated
								// position.
								canvas.drawBitmap(bm, anim.position[i][k][0]-(bm.getWidth()/2f),anim.position[i][k][1]-(bm.getHeight()/2f),null);
							}else{
								// The face is scaled to faceScale pixels square and faceGap is
								// scaled by faceScale/100: faceScale 150 and faceGap 10 move it
								// down 15 px.
								float ratio=faceScale/100f;
								matrix.preScale((float)faceScale/faceBm.getWidth(), (float)faceScale/faceBm.getHeight());
								bm=Bitmap.createBitmap(faceBm,0,0,faceBm.getWidth(),faceBm.getHeight(),matrix,true);
								canvas.drawBitmap(bm,anim.position[i][k][0]-(bm.getWidth()/2f),anim.position[i][k][1]-(bm.getHeight()/2f)+(faceGap*ratio),null);
							}
							// createBitmap can hand back the source bitmap itself, so faceBm is
							// never recycled here; onDestroy frees it.
							if(bm!=faceBm) bm.recycle();
						}
						bmArray.add(returnBitmap);
					}
					break;
				}catch(OutOfMemoryError e) {
					// The partial frame set is freed before retrying so the next attempt starts
					// with no frames held.
					for(int m=0;m<bmArray.size();m++) {
						bmArray.get(m).recycle();
					}
					bmArray.clear();
					continue;
				}
			}
			animDrawable=new AnimationDrawable();
			for(int i=0;i<bmArray.size();i++) {
				// 84 ms per frame is about 12 frames a second, the rate generateGIF encodes at.
				animDrawable.addFrame(new BitmapDrawable(getResources(),bmArray.get(i)), 84);
			}
			animDrawable.setOneShot(false);
			MyUtils.setBackground(animIv, animDrawable);
			animDrawable.start();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.change_face_btn){
			if(!isFaceOpen){
				isFaceOpen=true;
				startActivityForResult(new Intent(this,FaceListDialog.class),1);
			}
		}else if(v.getId()==R.id.change_color_btn){
			ColorPickerDialog dialog=new ColorPickerDialog(this);
			dialog.setOnColorPickedListener(this);
			dialog.show();
		}else if(v.getId()==R.id.change_align_btn){
			new AlertDialog.Builder(this).setItems(R.array.align_menu,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(textAlign!=which){
								textAlign=which;
								if(which==0){
									editText.setGravity(Gravity.LEFT);
								}else if(which==1){
									editText.setGravity(Gravity.CENTER_HORIZONTAL);
								}else if(which==2){
									editText.setGravity(Gravity.RIGHT);
								}
							}
						}
					}
			).show();
		}else if(v.getId()==R.id.face_btn4){
			if(editText.getText().length()==0){
				LoadingDialog.showAlert(this, R.string.input_text);
			}else{
				if(targetId!=null){
					// Sending to a given recipient first checks a value derived from app.star[1];
					// below 200 the user is offered the purchase screen instead of the character
					// screen.
					if((app.star[1]^0x998d1)<200){
						new AlertDialog.Builder(this)
							.setMessage(getResources().getString(R.string.star_need))
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(ActiconMakeActivity.this,InAppActivity.class));
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
					}else{
						showCharActivity();
					}
				}else{
					// With no recipient the user chooses: item 0 opens the character screen, any
					// other item builds and uploads the GIF.
					new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.who_acticon))
						.setItems(R.array.send_acticon, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								if(which==0) {
									showCharActivity();
								}else {
									LoadingDialog.show(ActiconMakeActivity.this,0);
									// Encoding and both uploads run off the main thread; results
									// go to handler as message 0 on success, 100 when the server
									// gives an empty response, and 128 on an exception.
									new Thread(){
										public void run(){
											generateGIF();
											// Device id plus the current time names both uploaded
											// files, so the JPEG and GIF share one id.
											sendFileName=app.getRealDeviceId(ActiconMakeActivity.this)+System.currentTimeMillis();
											try{
												RequestParams params = new RequestParams();
												File uploadFile = new File(app.THEME_PREF+"/tmpacticon.jpg");
												params.put("uploadedfile", uploadFile);
												params.put("name",sendFileName+".jpg");
												String response = HTTPConnector.send(getString(R.string.acticon_upload_url) + "acticon/Upload.php", params);
												// The GIF is uploaded only after the thumbnail
												// upload got a response.
												if(response.length() ==0) {
							                         handler.sendEmptyMessage(100);
							                         return;
							                    }
												params = new RequestParams();
												uploadFile = new File(app.THEME_PREF+"/tmpacticon.gif");
												params.put("uploadedfile", uploadFile);
												params.put("name",sendFileName+".gif");
												response = HTTPConnector.send(getString(R.string.acticon_upload_url) + "acticon/Upload.php", params);
												if(response.length() ==0) {
							                         handler.sendEmptyMessage(100);
							                         return;
							                    }
												handler.sendEmptyMessage(0);
											}catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(128);
											}
										}
									}.start(); 
								}
							}
						}).show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops and frees the player and the face bitmap, then detaches the animation from the
		// view.
		if(mp!=null){
			mp.stop();
			mp.release();
			mp=null;
		}
		if(faceBm!=null){
			faceBm.recycle();
			faceBm=null;
		}
		MyUtils.setBackground(animIv, null);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		if(mp!=null){
			mp.pause();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		if(mp!=null){
			mp.start();
		}
		super.onResume();
	}
	@Override
	public void colorPicked(int color) {
		editText.setTextColor(color);
		textColor=color;
	}
	/**
	 * Created on the main thread, so it runs the upload thread's results there, where dialogs and
	 * activities can be started.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the screen has begun closing; they are then ignored so
			// nothing is shown on a finishing screen.
			if(isFinishing()) return;
			LoadingDialog.dismiss();
			switch(msg.what){
			case 0:
				// In this package the link goes through the system share chooser; in any other
				// build it is sent as a KakaoTalk message with the thumbnail and a web button.
				if(getPackageName().equals("bnw.project.wallpaper.buddycons")){
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Intent.EXTRA_TITLE,getResources().getString(R.string.send_acticon_msg));
					// The link base is infoUrl with its last 21 characters removed; id names the
					// uploaded files and sw carries the music number.
					intent.putExtra(Intent.EXTRA_TEXT,app.infoUrl.substring(0, app.infoUrl.length()-21)+"show_acticon.html?id="+sendFileName+"&nation=ot&sw="+music);
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, "Choose"));
				}else{
					try{
						KakaoLink link = KakaoLink.getKakaoLink(getApplicationContext());
						KakaoTalkLinkMessageBuilder builder = link.createKakaoTalkLinkMessageBuilder();
						builder.addImage(app.infoUrl.substring(0, app.infoUrl.length()-21)+"acticon/"+sendFileName+".jpg",288,230);
						builder.addWebButton(getResources().getString(R.string.show_acticon), 
								app.infoUrl.substring(0, app.infoUrl.length()-21)+"show_acticon.html?id="+sendFileName+"&sw="+music);
						link.sendMessage(builder,ActiconMakeActivity.this);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			case 100:
				Toast.makeText(ActiconMakeActivity.this, getResources().getString(R.string.failed_server), Toast.LENGTH_SHORT).show();
				break;
			case 128:
				Toast.makeText(ActiconMakeActivity.this, getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Scales the frames to 320x533, two thirds of the 480x800 design size, draws the text box's
	 * cached image at two thirds of its design position and size, and encodes twelve frames at 12
	 * per second with repeat 0, which loops forever.
	 */
	private void generateGIF(){
		final ByteArrayOutputStream bos=new ByteArrayOutputStream();
		AnimatedGifEncoder encoder=new AnimatedGifEncoder();
		encoder.setFrameRate(12);
		encoder.setRepeat(0);
		encoder.setSize(320,533);

		encoder.start(bos);
		Bitmap tmpBm=Bitmap.createBitmap(320,533,Config.RGB_565);
		Canvas c=new Canvas(tmpBm);
		Paint bmPaint=new Paint();
		bmPaint.setAntiAlias(true);
		bmPaint.setFilterBitmap(true);
		bmPaint.setDither(true);
		editText.setDrawingCacheEnabled(true);
		Bitmap textBm=editText.getDrawingCache();
		// Example: textX 90 and textWidth 300 give a text rectangle from x 59 to 59+199 = 258.
		int gapX=(int)(textX*0.666f);
		int gapY=(int)(textY*0.666f);
		int textBmWidth=gapX+(int)(textWidth*0.666f);
		int textBmHeight=gapY+(int)(textHeight*0.666f);
		for(int i=0;i<12;i++) {
			// Reads the twelve frames built by setActiconFrame; frame 0 also supplies the
			// thumbnail.
			Bitmap bm=((BitmapDrawable)animDrawable.getFrame(i)).getBitmap();
			c.drawBitmap(bm,new Rect(0,0,bm.getWidth(),bm.getHeight()),new Rect(0,0,320,533),bmPaint);
			c.drawBitmap(textBm,new Rect(0,0,textBm.getWidth(),textBm.getHeight()),new Rect(gapX,gapY,textBmWidth,textBmHeight),bmPaint);
			encoder.addFrame(tmpBm);
			if(i==0) {
				try {
					// The top 255 rows of the first composed frame are saved as a JPEG at quality
					// 50 for the thumbnail upload.
					Bitmap clipBm=Bitmap.createBitmap(tmpBm, 0, 0, 320,255);
					FileOutputStream out = new FileOutputStream(app.THEME_PREF+"/tmpacticon.jpg");
					clipBm.compress(Bitmap.CompressFormat.JPEG, 50, out);
					clipBm.recycle();
					out.close();
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
			}
		}
		encoder.finish();
		tmpBm.recycle();
		try {
			// The whole GIF is built in memory and written to one file, which the upload thread
			// sends after the JPEG.
			FileOutputStream out = new FileOutputStream(app.THEME_PREF+"/tmpacticon.gif");
			out.write(bos.toByteArray());
			out.close();
			bos.close();
		} catch (Exception e) { 
			e.printStackTrace(); 
		}
	}
	/**
	 * Launches the character screen with request code 2, passing subject, position, face, text,
	 * colour, alignment and faceSeq, plus the recipient id and name when one was given;
	 * onActivityResult handles what comes back.
	 */
	private void showCharActivity() {
		app.sendAnalasticJni("main_menu", "acticon", "make");
		Intent intent=new Intent(this,CharActivity.class);
		intent.putExtra("sort", 4);
		intent.putExtra("mode",3);
		intent.putExtra("subject", subject);
		intent.putExtra("position", position);
		intent.putExtra("face", faceIdx);
		intent.putExtra("msg",editText.getText().toString());
		intent.putExtra("color", textColor);
		intent.putExtra("align", textAlign);
		intent.putExtra("faceSeq", faceSeq);
		if(targetId!=null){
			intent.putExtra("id", targetId);
			intent.putExtra("name", getIntent().getStringExtra("name"));
		}
		startActivityForResult(intent,2);
	}
}
