/*
 * Renders an OpenGL ES 1.x live wallpaper: a background and animated character sprites for each of
 * seven home-screen pages. It also turns touches into selecting, dragging and a per-character
 * popup menu whose slots place calls, send messages, open other apps or open the settings screen.
 * onSurfaceCreated loads every texture into app.mTextureID through loadTextures(true). After that,
 * onDrawFrame either reloads changed texture groups (when app.refreshMode is set) or draws the
 * page in curScreen. Characters live in the human[screen] vectors, with a parallel humanPri table
 * of (index, y) pairs that is re-sorted each frame to set draw order. The touch methods share
 * selected, dselected, isDrag and curScreen, and much of the state lives in fields of MyApp.
 */
package bnw.project.wallpaper.layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.BnWLiveWallpaperSettings;
import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.AnimData;
import bnw.project.wallpaper.data.BodyTexture;
import bnw.project.wallpaper.data.HumanAnimData;
import bnw.project.wallpaper.data.SaveAddr;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.security.Key;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//캐릭터 그리기 담당 클래스

public class MyRenderer implements GLWallpaperService.Renderer {
	/**
	 * Index into human and humanPri; setCurScreen keeps it in 0..6.
	 */
	public int curScreen; //현재 화면
	
	private Context mContext;     // 컨텍스트
	/**
	 * Set by setOffset; drawBackground reads it only for a single background shown in landscape.
	 */
	private float backOffset;     //배경화면 이동 오프셋

	//선택 상태 캐릭터 번호
	public int selected = -1;
	/**
	 * selected is the index in human[curScreen] of the touched character; dselected is the index
	 * of the character whose popup menu is open. -1 means none for both.
	 */
	public int dselected = -1;
	
	//캐릭터 좌표정보 상태 변경 가능여부
	public boolean isChangable = true;
	//캐릭터 드래깅 가능여부
	public boolean isDrag;
	//텍스쳐 로드 완료 여부
	public boolean isLoaded;
	//플레이 시간
	public int playTime;
	
	//캔버스 상대 좌표
	public float ratioX;
	/**
	 * Half extents of the orthographic view set in onSurfaceChanged: one axis is 1 and the other
	 * is 480/800 = 0.6.
	 */
	public float ratioY;
	
	//캔버스 상대 캐릭터 크기
	public float humanRatioX;
	/**
	 * Converts canvas units to GL units across the full view width of 2*ratio; for example,
	 * portrait gives 2*0.6/480 = 0.0025 per canvas unit on x.
	 */
	public float humanRatioY;
	
	//캔버스 상대 위치 크기
	public float sizeRatioX;
	/**
	 * Half of humanRatio, so it gives a canvas-to-GL factor for half-extent sizes.
	 */
	public float sizeRatioY;
	
	/**
	 * Size of the background image read from the "Width"/"Height" preferences; defaults to the
	 * canvas size.
	 */
	private int width;//너비		
	private int height; //높이
	/**
	 * Finger-down point from setTouched; moveXY measures distance from it to decide when a drag
	 * starts.
	 */
	private float startX; //터치 좌표
	private float startY; //터치 좌표
	
	/**
	 * Number of name textures to build; set from app.detailAddr.size().
	 */
	private int memberCnt; //전체 친구들의 수

	/**
	 * Count of distinct body groups loaded so far; body group k owns 96 slots starting at 71 +
	 * k*96.
	 */
	private int bodyIdxCnt; //다른 body 타입의 수
	/**
	 * Count of face groups; face group k uses texture slot 41 + k.
	 */
	private int faceIdxCnt;
	/**
	 * Filled by loadBackgroundTexture with the texture slot chosen for each screen.
	 */
	private int[] backIdx;
	
	/**
	 * A single quad reused for the background and for every Human draw call, with new coordinates
	 * set before each draw.
	 */
	private GLRectangle mRect; //사각형 
	/**
	 * Built in the constructor, so messages run on the thread that created the renderer.
	 */
	public Handler handler;
	
	//원본 캔버스의 긴 변과 짧은 변
	private int longSide;
	/**
	 * Remembered so that onSurfaceChanged can rebuild a consistent portrait or landscape size
	 * whichever order w and h arrive in.
	 */
	private int shortSide;
	
	/**
	 * [screen][order][0] is an index into human[screen] and [order][1] is the y last drawn;
	 * onDrawFrame walks it by order and sorts it by y.
	 */
	private int humanPri[][][];
	/**
	 * Local cache of parsed animation files; setAnimData returns indices into it, and
	 * loadCharacterTexture clears it when it finishes.
	 */
	private Vector<AnimData> animData;
	/**
	 * Face ids per face group; plus entries are stored as -face so the loaders open the plusfriend
	 * files.
	 */
	private int[] faceIdx;
	/**
	 * (body, sbody) pair per body group; plus entries store (-face, 0).
	 */
	private int[][] bodyIdx;
	
	/**
	 * Preferences file named after the package, read for every display and menu setting.
	 */
	private SharedPreferences common;
	
	/**
	 * Characters per screen. A character whose screen is 0 is added as the same object to all
	 * seven lists.
	 */
	private Vector<Human>[] human; //각 화면의 캐릭터 좌표정보
	
	/**
	 * Texture slot layout in app.mTextureID: 0-6 backgrounds, 7-10 fixed images, 11-40 names, 41-70
	 * faces, 71-2950 bodies (96 each), 2951-2953 option images, 2954-2959 popup slots, 2960 fix
	 * icon, 2961-2962 action and speed icons.
	 */
	private final int TEXTURE_NUM = 2963;

	
	/**
	 * Read from the "isSingle" preference; when true, a single background texture in slot 0 serves
	 * every screen.
	 */
	private boolean isSingle; //백그라운드 단일인지 멀티인지 여부.
		
	/**
	 * Captured in onSurfaceCreated; every loader and destroy call GL through it, so none of them
	 * may run before the surface exists.
	 */
	private GL10 mgl;
	/**
	 * Holds the image bytes left in the last body file after its header; they are decoded as that
	 * body's sprite atlas.
	 */
	private byte outBuf[] = null;

	MyApp app;
	
	/**
	 * Builds the message handler, looks up MyApp and the preferences, and allocates tables for
	 * max_x screens by num_x characters; no GL work happens until onSurfaceCreated.
	 */
	public MyRenderer(Context c, BnWLiveWallpaper.BnWEngine engine) {
		
		mRect = new GLRectangle();
		this.mContext = c;
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages are dropped unless play mode is on.
				if (app.playMode) {
					if (msg.what == 0) {
						// idx selects the app.detailAddr entry whose key and name go to the record
						// dialog, along with the height value.
						int num = msg.getData().getInt("idx");
						int height = msg.getData().getInt("height");

						Intent intent = new Intent(mContext,
								NewRecordDialog.class).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("key", app.detailAddr.get(num).key);
						intent.putExtra("name", app.detailAddr.get(num).name);
						intent.putExtra("height", height);
						mContext.startActivity(intent);

					} else {
						// Any message other than what == 0 shows ToastActivity with switch code
						// 11.
						Intent intent = new Intent(mContext,
								ToastActivity.class).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("sw", 11);
						mContext.startActivity(intent);
					}
				}
			}

		};
		// The handler reads app only when a message arrives, so assigning app after creating the
		// handler is fine.
		app = (MyApp) c.getApplicationContext();		
		// Same preference file name the rest of the app uses, so settings written there are seen
		// here.
		common = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);		
		
		// Draw order and character lists are sized for 7 screens with at most 30 characters each.
		humanPri = new int[max_x][num_x][2];
		faceIdx = new int[num_x];
		bodyIdx = new int[num_x][2];
		backIdx = new int[max_x];
		human = new Vector[max_x];
		animData  = new Vector<AnimData>();
		// The lists are filled under the renderer lock, as are later mutations in
		// loadCharacterTexture and loadTextures.
		synchronized (this) {
			for (int i = 0; i < max_x; i++)
					human[i] = new Vector<Human>();
		}
	}
	
	//캐릭터 새로고침
	public void resetHuman(){
		// A screen-0 character sits in every list, so it is reset only while walking list 0; other
		// lists reset only characters whose own screen is not 0. Each object is therefore reset
		// once.
		for (int i = 0; i < max_x; i++){
			for (int k = 0; k < human[i].size(); k++) {
				if (i<=0||human[i].get(k).getScreen()!=0)
					human[i].get(k).resetHuman();
			}
		}		
	}
	
	/**
	 * Binds slot 0 for a single background, otherwise the slot at curScreen, then draws one
	 * full-view quad.
	 */
	private void drawBackground(GL10 gl){//배경 그리기
		if (isChangable) {
			if (isSingle)
				gl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[0]);
			else
				gl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[curScreen]);
			// Crops a single background in landscape. For example, with width 1600, height 800 and
			// a 800x480 canvas: wInt = 0.6, wParam = 960 and backOffsetBack = 800/960 ≈ 0.833. The
			// value passed as the horizontal start then moves from 0 to about 0.167 as backOffset
			// goes from 0 to 1.
			if (isSingle && width > height) {
				float wInt = (float) app.canvasH / height;
				float wParam = width * wInt;

				float backOffsetBack = app.canvasW / wParam;
				mRect.setCoords(0.0f, 0.0f, ratioX, ratioY,
						(1 - backOffsetBack) * backOffset, 1.0f,
						backOffsetBack, 1.0f);

			} else
				mRect.setCoords(0.0f, 0.0f, ratioX, ratioY, 1.0f, 1.0f, 1.0f,
						1.0f);

			// The camera sits at z = -5 looking at the origin, which puts the quad between the
			// near and far planes of 3 and 7 set in onSurfaceChanged.
			gl.glLoadIdentity();
			GLU.gluLookAt(gl, 0, 0, -5, 0, 0, 0, 0f, 1.0f, 0.0f);

			mRect.draw(gl);

		}
	}
	
	//텍스쳐 그리기
	@Override
	public void onDrawFrame(GL10 gl) {//배경에다가 다 같이 그리기
		// While isChangable is false, for example during a texture reload, frames draw nothing.
		if(isChangable){
			// A refresh frame only reloads textures. It sets isPushRefresh so that the next normal
			// frame runs checkStarAndUpdate once before drawing.
			if(isChangable&&app.refreshMode){
				app.refreshMode = false;
				isChangable = false;
				app.isPushRefresh = true;

				// Runs on the GL thread inside onDrawFrame, which is why texture deletes and
				// uploads can happen here.
				onRefreshSurface();
			}else {
				if (app.isPushRefresh) {
					app.isPushRefresh = false;
					checkStarAndUpdate();
				}

				// Draw our scene.
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				// Drawing state is set again each frame because loaders change blending and
				// bindings between frames.
				gl.glDisable(GL10.GL_DITHER);

				gl.glMatrixMode(GL10.GL_MODELVIEW);

				// Vertex and texture-coordinate arrays stay enabled for the background quad and
				// all character quads.
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); // 버텍스 배열을 사용
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); // 텍스쳐 배열을 사용

				gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
						GL10.GL_MODULATE);
				
				drawBackground(gl);
				// The draw pass follows humanPri order but skips dselected; that character is
				// drawn last so it and its open menu appear above the others. Each draw also
				// advances the animation and records the new y.
				int sel = 0;
				int target = -1;
				int front = 0;
				int tp = -1;
				int j = -1;
				int k = -1;
				sel = curScreen;
				target = dselected;
				// front keeps the order position of the popup character, so its y can be written
				// back after it is drawn separately.
				for (int i = 0; i < human[sel].size(); i++) {
					if (humanPri[sel][i][0] != target) {
						human[sel].get(humanPri[sel][i][0]).drawHuman(gl, mRect);
						human[sel].get(humanPri[sel][i][0]).animation();
						humanPri[sel][i][1] = (int) human[sel].get(
								humanPri[sel][i][0]).getY();
					} else
						front = i;
				}

				if (target > -1) {
					human[sel].get(target).drawHuman(gl, mRect);
					human[sel].get(target).animation();
					humanPri[sel][front][1] = (int) human[sel].get(target)
							.getY();
				}

				// Bubble sort of humanPri by y, moving indices with their y values. For example,
				// rows (0,300) and (1,120) become (1,120) and (0,300), so lower characters draw
				// later and overlap the ones above them. With at most 30 entries the n-squared
				// passes stay small.
				for (int i = 0; i < human[sel].size(); i++) {
					for (j = 0; j < human[sel].size() - 1; j++) {
						if (humanPri[sel][j][1] > humanPri[sel][j + 1][1]) {
							tp = humanPri[sel][j][1];
							k = humanPri[sel][j][0];

							humanPri[sel][j][1] = humanPri[sel][j + 1][1];
							humanPri[sel][j][0] = humanPri[sel][j + 1][0];

							humanPri[sel][j + 1][1] = tp;
							humanPri[sel][j + 1][0] = k;

						}

					}
				}
			}
		}
	
	}
	
	/**
	 * Reloads only the groups whose app refresh flags are set, then re-enables drawing, which
	 * onDrawFrame turned off before calling here.
	 */
	private void onRefreshSurface(){

		loadTextures(false);		
		isChangable = true; 
	}

	/**
	 * Records the short and long sides whenever the size changes. It then builds a fixed virtual
	 * canvas, 480x800 in portrait or 800x480 in landscape, and sets the projection to match.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (w > 0 && h > 0 && (h != longSide || w != shortSide)) {
			if (w <= h) {
				shortSide = w;
				longSide = h;				
			} else {
				shortSide = h;
				longSide = w;				
			}
		}
		// xDip and yDip convert real pixels to canvas units; for example, a 1080x1920 portrait
		// surface gives xDip = 480/1080 ≈ 0.444 and yDip = 800/1920 ≈ 0.417.
		if (w <= h) {
			w = shortSide;
			h = longSide;	
			
			app.canvasH =800;	
			app.yDip =(float)app.canvasH/h;
			ratioY = 1f;
			ratioX = (float) 480 / 800;
			app.canvasW = 480;
			app.xDip = (float) app.canvasW / w;			
			
			//터치 경계
			if(app.screenMode==0){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = app.canvasH-300;
				app.limitY2 = app.canvasH-200;
			}else if(app.screenMode==1){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = 150;
				app.limitY2 = app.canvasH-200;
			}			
		} else if (w > h) {
			w = longSide;
			h = shortSide;

			app.canvasW = 800;
			app.xDip = (float)app.canvasW/w;		
			
			ratioX = 1;
			ratioY = (float) 480 / 800;
			app.canvasH = 480;		
			app.yDip = (float)app.canvasH/h;
			if(app.screenMode==0){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = app.canvasH-200;
				app.limitY2 = app.canvasH-100;
			}else if(app.screenMode==1){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = 100;
				app.limitY2 = app.canvasH-100;
			}			
		}
		// These factors depend on the canvas chosen above, so they are recomputed on every size
		// change.
		humanRatioX = 2*ratioX/app.canvasW;
		humanRatioY = 2*ratioY/app.canvasH;
		sizeRatioX = ratioX/app.canvasW;
		sizeRatioY = ratioY/app.canvasH;

		// The viewport uses the normalized sides, not the raw arguments.
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Left is given as +ratioX and right as -ratioX, and bottom and top are likewise reversed,
		// so the orthographic box is passed with both axes swapped.
		gl.glOrthof(ratioX, -ratioX, ratioY, -ratioY, 3, 7);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Stored first because loadTextures and every loader below call GL through mgl.
		mgl = gl;
		// 디더링 끄기
		gl.glDisable(GL10.GL_DITHER);

		// 투시 정정을 가장 우수하게 설정
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		// 색 농담을 설정
		gl.glClearColor(0, 0, 0, 1);
		gl.glShadeModel(GL10.GL_SMOOTH);

		// 텍스쳐 기능 활성화
		gl.glEnable(GL10.GL_TEXTURE_2D);

		// Loads every texture group; isLoaded is set only after this returns, which lets
		// refreshRotate run.
		loadTextures(true);
		isLoaded = true;
	}
	
	/**
	 * Runs the projection setup again with app.canvasW and app.canvasH as the surface size; does
	 * nothing before the first texture load.
	 */
	public void refreshRotate() {
		if (isLoaded) {
			onSurfaceChanged(mgl, app.canvasW, app.canvasH);
		}
	}
	
	//더블 터치 상태인지 여부
	public boolean checkDTouched(int x, int y) {
		// The result depends only on whether a popup menu is open; x and y are not read.
		int target = dselected;
		if (target > -1)
			return true;
		else
			return false;
	}
	
	//터치 상태인지 여부
	public boolean setTouched(float x, float y) {
		//터치 상태로 전환
		
		Human temp;
		// The touch is handled in order: a one-touch menu hit, then a hit on an open popup's
		// buttons, then a character hit; a miss clears all selection.
		int d = 0;
		int offset = 0;
		int p = 0;
		int menuCnt = app.menuCnt;
		// In one-touch mode, a touch in a box above the already selected character opens its menu.
		// For example, with windowSize 1.2: up = 33 + 70 = 103, down = 70 - 33 = 37 and range =
		// 27, so the box is x within ±27 and y between p-103 and p-37.
		if (common.getBoolean("isOneTouch", false)&&selected>-1&&human[curScreen].get(selected).getOneTouch()){
			d = (int) human[curScreen].get(selected).getX();
			p = (int) human[curScreen].get(selected).getY();
			int up = (int) ((app.windowSize * 55) / 2f) + 70;
			int down = 70 - (int) ((app.windowSize * 55) / 2f);
			int range = (int) (23*app.windowSize);
			
			if(d-range<x&&d+range>x&&p-up<y&&p-down>y){
				human[curScreen].get(selected).setOneTouch(false);

				// The point is moved 50 units down before setDoubleTouched runs its own character
				// hit test.
				setDoubleTouched(x, 50+y);
				return true;	
			}
		}
		// Buttons are checked only while the open popup's window animation value is 10 and
		// dselected is still a valid index.
		if(dselected>-1&&human[curScreen].size()-1>=dselected&&human[curScreen].get(dselected).getWindowAnimation()==10){
			
			// Plus characters always show two buttons, whatever app.menuCnt is.
			if (human[curScreen].get(dselected).getIsPlus())
				menuCnt = 2;
			d = (int) human[curScreen].get(dselected).getX();
			p = (int) human[curScreen].get(dselected).getY();

			offset = 0;

			// range is half the menu width. With six buttons and windowSize 1 it is 318/2 = 159
			// with a 53-unit button pitch; with two buttons it is (318-212)/2 = 53. The division
			// is done on integers before scaling.
			int range = (int) ((318 - (6-menuCnt)*53) / 2 * app.windowSize);
			int interval = (int) (53 * app.windowSize);
			int up = (int) ((app.windowSize * 55) / 2f) + 70;
			int down = 70 - (int) ((app.windowSize * 55) / 2f);
			
			// Moves the menu back inside the canvas near the edges: a character at d = 100 with
			// range 159 gets offset 59, so the menu starts at x = 0.
			if (d < range) {
				offset = range - d;

			} else if (d > app.canvasW - range) {
				offset = -(range - (app.canvasW - d));
			}		
			
			// Button i covers x from d-range+offset+interval*i to one interval further, within the
			// same vertical band as the one-touch box.
			for(int i=0; i<menuCnt; i++){
				if(d - range + offset+(interval*i)<x&&d - range + interval*i+interval+offset>x&&p-up<y&&p-down>y){
					// A plus character's button i maps to action -1-i: button 0 launches its
					// package and button 1 toggles fixing.
					if(!human[curScreen].get(dselected).getIsPlus()){					
						checkSlotMenu(i, curScreen, dselected);
					}else{
						app.sendAnalasticJni("char_action", "plus_popup", app.detailAddr.get(human[curScreen].get(dselected).getIdx()).face + "_menu_" +i);
						checkSlotMenu(-1-i, curScreen, dselected);	
					}
					// Running any button also closes the menu.
					human[curScreen].get(dselected).setDoubleTouched(false);
					dselected = -1;	
					return true;
				}		
			}					
		}
		// Hit testing runs from the end of humanPri, the last drawn and so the top-most character,
		// so an overlapped character loses to the one in front. The box is x±45 and y from -45 to
		// +95 around the character.
		for (int i = human[curScreen].size()-1; i >=0; i--) { // 터치 판정
			int sel = 0;
			sel = curScreen;
		
			temp = human[sel].get(humanPri[sel][i][0]);

			if (temp.getX() - 45 < x && temp.getX() + 45 > x && temp.getY() - 45 < y && temp.getY() +95> y) {
				// A new hit clears the one-touch flag of the previous selection.
				if (selected > -1)
					human[curScreen].get(selected).setOneTouch(false);
				selected = humanPri[sel][i][0];//선택변수값 생성				
				startX = x;
				startY = y;
				temp.setStartX(x);
				temp.setStartY(y);
				temp.setMotion();
				if (common.getBoolean("isOneTouch", false))
					temp.setOneTouch(true);

				// A pending event is used up by this touch: 8 opens PlusPopup for plus characters
				// or toast 12 otherwise, 10 does nothing, and any other positive value opens
				// settings with isPush 2.
				int q = temp.getIsEvent();//이벤트 판정
				
				if(q>0){					
					temp.setIsEvent(0);
					if(q==8){						
						if(temp.getIsPlus()){
							Intent intent = new Intent(mContext, PlusPopup.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("idx", app.detailAddr.get(temp.getIdx()).face);
							mContext.startActivity(intent);
						}else{
							Intent intent = new Intent(mContext, ToastActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("sw", 12);
							mContext.startActivity(intent);
						}	
					}else if(q!=10){
						Intent intent = new Intent(mContext, BnWLiveWallpaperSettings.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
						intent.putExtra("isPush", 2);
						intent.putExtra("pushCnt", 1);
						mContext.startActivity(intent);
					}	
				}
				// A character hit always counts as handled, with or without an event.
				return true;
			}				
		}
		// A miss closes any open menu, clears the one-touch flag and leaves no selection.
		if (dselected > -1)
			setNotTouched();
		if (selected != -1){
			human[curScreen].get(selected).setOneTouch(false);
		}
		selected = -1;
		return false;
	}

	// 터치후 이동
	public void moveXY(float x, float y) {
		// Depends on setTouched having set selected whenever no menu is open, since both later
		// branches index human with selected.
		Human temp;
		int sel = 0;
		int target = dselected;
		sel = curScreen;


		// The character with an open menu follows the finger unless it is fixed.
		if (target > -1&&!human[sel].get(target).getFixed()) {
			human[sel].get(target).setX(x);
			human[sel].get(target).setY(y);
		} else if (isDrag) {
			temp = human[sel].get(selected);

			temp.setX(x);
			temp.setY(y);
			temp.refreshAction();

		} else if (!isDrag && !human[sel].get(selected).getFixed()) {
			if (Math.sqrt((startX - x) * (startX - x) + (startY - y)
					* (startY - y)) > 50) {
				isDrag = true;
				human[sel].get(selected).setOneTouch(false);
				human[sel].get(selected).setTouched(true);
			}
		}
	}

	// 터치 해제 - 캐릭터 선택 해제
	public void setNotTouched() {
		int sel = 0;

		int target = -1;
		sel = curScreen;
		target = dselected;
		
		// The touched flag is cleared only if a drag had begun; a tap just drops the selection.
		if (selected != -1) {
			if (isDrag) {
				human[sel].get(selected).setTouched(false);
				isDrag = false;
			} 
			
			selected = -1;
		}
		// Also closes an open popup menu.
		if(target!=-1)
		{
			human[sel].get(target).setDoubleTouched(false);
			dselected = -1;			
		}
	}

	/**
	 * Drops the selection index only; flags on the Human object stay as they were.
	 */
	public void setSelected() {
		selected = -1;
	}

	public void release() {
	}

	/**
	 * Stores the wallpaper scroll offset that drawBackground uses to slide a single landscape
	 * background.
	 */
	public void setOffset(float off){
		backOffset = off;
	}
	
	//캐릭터 def 눌러서 메뉴 실행
	public void setDoubleTouched(float x, float y) {		
		// At most one menu is open at a time, so an existing one is closed before the new hit
		// test.
		int target = dselected;
		int sel = curScreen;
		if (target > -1) { //이미 더블터치된 객체가 있으면 해제
			human[sel].get(target).setDoubleTouched(false);
			target = -1;
			dselected = -1;
		}
		Log.d("","click hihi~~~~ 1");
		//해당 xy좌표가 속한 캐릭터 선택
		for (int i = human[sel].size()-1; i >=0; i--) { // 터치 판정
			
			// Same front-to-back order and x±45, y -45..+95 box as setTouched.
			if (human[sel].get(humanPri[sel][i][0]).getX() - 45 < x
					&& human[sel].get(humanPri[sel][i][0]).getX() + 45 > x
					&& human[sel].get(humanPri[sel][i][0]).getY() - 45 < y
					&& human[sel].get(humanPri[sel][i][0]).getY() + 95 > y)  {

				// A plus character whose body value is 11 skips the menu and runs action -1 at
				// once; other plus characters open the menu.
				if (human[sel].get(humanPri[sel][i][0]).getIsPlus()) {
					if (app.detailAddr.get(
							human[sel].get(humanPri[sel][i][0]).getIdx()).body == 11) {
						app.sendAnalasticJni("char_action", "plus_popup",
								app.detailAddr.get(
										human[sel].get(humanPri[sel][i][0])
												.getIdx()).face
										+ "_menu_direct");
						checkSlotMenu(-1, sel, humanPri[sel][i][0]);
					} else {
						target = humanPri[sel][i][0];
						dselected = target;
						Log.d("","click hihi~~~~ 2=="+dselected);
						human[sel].get(target).setDoubleTouched(true);
					}
				} else {
					// A regular character opens the menu only when more than one slot is
					// configured; with a single slot, slot 0's action runs directly.
					if (app.menuCnt > 1) {
						target = humanPri[sel][i][0];
						dselected = target;
						human[sel].get(target).setDoubleTouched(true);
					} else
						checkSlotMenu(0, sel, humanPri[sel][i][0]);
				}
				// Only the top-most hit is handled.
				break;
			}
		}
	}
	
	//팝업메뉴로 선택한 기능 실행
	private void checkSlotMenu(int i, int screen, int num) {

		// i selects the action: -1 and -2 are plus-character actions, and 0 or more index
		// app.slots, whose value picks the case below.
		if (i == -1) {
			// The package to launch is read from the email field of the character's address entry;
			// if it is not installed, its market page opens instead.
			String packageName = app.detailAddr.get(
					human[screen].get(num).getIdx()).email;
			if (app.isInstalledApplication(packageName)) {
				Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
				mContext.startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="+packageName)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);

			}

		} else if (i == -2) {
			// Toggles fixing. Fixing first copies the current position into the address entry so
			// that saveFixData stores where the character stands.
			if (human[screen].get(num).getFixed()) {
				human[screen].get(num).setFixed(0);
				app.detailAddr.get(
						human[screen].get(num).getIdx()).isFixed = 0;	
			} else {
				human[screen].get(num).setFixed(1);
				app.detailAddr.get(
						human[screen].get(num).getIdx()).x = (int) human[screen]
						.get(num).getX();
				app.detailAddr.get(
						human[screen].get(num).getIdx()).y = (int) human[screen]
						.get(num).getY();
				app.detailAddr.get(
						human[screen].get(num).getIdx()).isFixed = 1;
			
			}
			app.saveFixData(app.detailAddr.get(
					human[screen].get(num).getIdx()));
		} else {
			// Logs the chosen slot value before running it.
			app.sendAnalasticJni("char_action", "char_popup", app.slots[i] + "");
			Context context = mContext;
			switch (app.slots[i]) {
			// Same fix toggle as action -2.
			case 0:// 고정

				if (human[screen].get(num).getFixed()) {
					human[screen].get(num).setFixed(0);
					app.detailAddr.get(
							human[screen].get(num).getIdx()).isFixed = 0;

				} else {
					human[screen].get(num).setFixed(1);
					app.detailAddr.get(
							human[screen].get(num).getIdx()).x = (int) human[screen]
							.get(num).getX();
					app.detailAddr.get(
							human[screen].get(num).getIdx()).y = (int) human[screen]
							.get(num).getY();
					app.detailAddr.get(
							human[screen].get(num).getIdx()).isFixed = 1;

				}
				app.saveFixData(app.detailAddr.get(
						human[screen].get(num).getIdx()));
				break;
			// With no phone number, ToastActivity shows switch code 9; otherwise ACTION_CALL is
			// started and a missing handler is ignored.
			case 1:// 전화
				if (app.detailAddr.get(human[screen].get(num).getIdx()).phone
						.length() == 0) {
					context.startActivity(new Intent(context,
							ToastActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("idx", human[screen].get(num).getIdx())
							.putExtra("sw", 9));
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_CALL)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri
								.parse("tel:"
										+ app.detailAddr.get(
												human[screen].get(num).getIdx()).phone));
						context.startActivity(intent);
					} catch (android.content.ActivityNotFoundException ex) {
					}
				}
				break;
			// Opens a messaging screen through an smsto: URI; an empty number shows switch code 10
			// instead.
			case 2:// 문자
				if (app.detailAddr.get(human[screen].get(num).getIdx()).phone
						.length() == 0) {
					context.startActivity(new Intent(context,
							ToastActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("idx", human[screen].get(num).getIdx())
							.putExtra("sw", 10));
				} else {
					Intent intent = new Intent(
							Intent.ACTION_SENDTO,
							Uri.parse("smsto:"
									+ app.detailAddr.get(human[screen].get(num)
											.getIdx()).phone)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				break;
			case 3:// 게임				

				// During a game, only the settings screen opens. Otherwise a toast appears if
				// app.saveAddr has entries, then settings opens with CLEAR_TOP.
				if (app.isGame) {// 게임중이면 설정창으로 넘어감
					Intent intent = new Intent(context,
							BnWLiveWallpaperSettings.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				} else {// 게임중이 아니면 시작
					if (app.saveAddr.size() > 0)
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.execute_again),
								Toast.LENGTH_LONG).show();
					context.startActivity(new Intent(context,
							BnWLiveWallpaperSettings.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP));

				}
				break;
			case 4:
				// Same flow as case 3, but the character's face value is passed to settings.
				if (app.isGame) {// 게임중이면 설정창으로 넘어감
					Intent intent = new Intent(context,
							BnWLiveWallpaperSettings.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				} else {// 게임중이 아니면 시작
					if (app.saveAddr.size() > 0)
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.execute_again),
								Toast.LENGTH_LONG).show();
					Intent intent = new Intent(context,
							BnWLiveWallpaperSettings.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("face", app.detailAddr.get(
							human[screen].get(num).getIdx()).face);
					context.startActivity(intent);
				}
				break;
			case 5:
				// Requires a non-empty id (toast code 7 otherwise), then follows the game flow,
				// passing id and name.
				if (app.detailAddr.get(human[screen].get(num).getIdx()).id
						.length() == 0) {
					context.startActivity(new Intent(context,
							ToastActivity.class).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("idx", human[screen].get(num).getIdx())
							.putExtra("sw", 7));
				} else {
					if (app.isGame) {// 게임중이면 설정창으로 넘어감
						Intent intent = new Intent(context,
								BnWLiveWallpaperSettings.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

					} else {// 게임중이 아니면 시작
						if (app.saveAddr.size() > 0)
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.execute_again),
									Toast.LENGTH_LONG).show();
						Intent intent = new Intent(context,
								BnWLiveWallpaperSettings.class).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("id", app.detailAddr.get(
								human[screen].get(num).getIdx()).id);
						intent.putExtra("name", app.detailAddr.get(
								human[screen].get(num).getIdx()).name);
						context.startActivity(intent);

					}
				}
				break;
			case 6:// 연인
				// Launches a fixed package if it is installed, otherwise opens its market page.
				if (app.isInstalledApplication("kr.co.vcnc.android.couple")) {
					Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("kr.co.vcnc.android.couple");
					mContext.startActivity(intent);
				} else{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=kr.co.vcnc.android.couple")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				break;
			case 7: // 왓츠앱
				if(app.isInstalledApplication("com.whatsapp")){
					try {
						Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
						  PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						  TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
						  	  
					    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(app.detailAddr.get(
			   								human[screen].get(num).getIdx()).phone, tm.getNetworkCountryIso().toUpperCase(Locale.getDefault()));	
					   intent.putExtra(  
					  "jid", "" + numberProto.getCountryCode() + numberProto.getNationalNumber() + "@s.whatsapp.net");  
					  mContext.startActivity( intent );  
					} catch (NumberParseException e) {
						e.printStackTrace();
						Intent intent = new Intent(mContext, ToastActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("sw", 2);
						mContext.startActivity(intent);
					}
					
				}else{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.whatsapp")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				
				break;
			}

		}
	}	
	
	public void setCurScreen(int sw) {//현재 맵 결정
		// Changing screens clears the touch and menu state on the old screen first, because those
		// indices belong to the old screen's list.
		if (curScreen != sw) {
			if (selected != -1)
				human[curScreen].get(selected).setTouched(false);
			if(dselected>-1)
				human[curScreen].get(dselected).setDoubleTouched(false);
			dselected = -1;
			selected = -1;
		}
		// Out-of-range values are clamped: 9 becomes 6 and -1 becomes 0.
		if (sw > 6)
			curScreen = 6;
		else if (sw < 0)
			curScreen = 0;
		else
			curScreen = sw;

	}
	/**
	 * Number of screens, each with its own character list, draw-order table and background slot.
	 */
	static final int max_x = 7;
	/**
	 * Maximum characters per screen, which sizes humanPri and the face and body tables.
	 */
	static final int num_x = 30;
	//리소스 해제
	public void destroy() {
		
		// Empties the caches, then frees all 2963 texture names; this needs mgl, which exists only
		// after onSurfaceCreated.
		animData.clear();
		for (int i = 0; i < max_x; i++) {
			human[i].clear();
		}

		if(app.mTextureID!=null&&mgl!=null)
			mgl.glDeleteTextures(TEXTURE_NUM, IntBuffer.wrap(app.mTextureID));
	}	
	
	/**
	 * Builds a float from four little-endian bytes, bytes[0] being the lowest; for example,
	 * {0x00,0x00,0x80,0x3F} gives bits 0x3F800000, which is 1.0f.
	 */
	private float byteArrayToFloat(byte[] bytes){		
		int bits = 0;
		int i = 0;
		for (int shifter = 0; shifter <= 24; shifter += 8) {
			bits |= (bytes[i++]&0xffL)<<shifter;
		}
		return Float.intBitsToFloat(bits);
	}
	//애니메이션 좌표값 세팅
	private int setAnimData(int idx){
		//이미 읽은 애니메이션이면 그 번호 반환
		if (animData.size() > 0) {
			for (int i = 0; i < animData.size(); i++) {
				if (idx == animData.get(i).id)
					return i;
			}
		}
		InputStream input = null;
		try {
			// Ids 0 to 4, 8, 11 and 15 ship in assets; all others are read from the theme
			// directory.
			if(idx<5||idx==8||idx==11||idx==15){
				AssetManager am = mContext.getAssets();

				input = am.open("data/action"+idx+".dat");
			}else
				input= new FileInputStream(app.THEME_PREF+"/action"+idx+".dat");

			AnimData tempData = new AnimData();
			HumanAnimData tempAnimData = new HumanAnimData();
			byte a[];
			tempData.id = idx;
			tempAnimData.id = idx;
			// The header holds five big-endian 16-bit fields (action, layer count, frame count,
			// loop, wait). Each layer follows with a 16-bit layer id and, per frame, three
			// little-endian floats: x, y and rotation.
			tempAnimData.action = (((input.read()) << 8) & 0xFF00);
			tempAnimData.action |= ((input.read()) & 0xFF);
			int idxLength = (((input.read()) << 8) & 0xFF00);
			idxLength |= ((input.read()) & 0xFF);
			int frameLength = (((input.read()) << 8) & 0xFF00);
			frameLength |= ((input.read()) & 0xFF);
			tempData.frameLength = frameLength;
			tempAnimData.frameLength = frameLength;

			tempData.loop = (((input.read()) << 8) & 0xFF00);
			tempData.loop |= ((input.read()) & 0xFF);
			tempAnimData.loop = tempData.loop;
			tempData.wait = (((input.read()) << 8) & 0xFF00);
			tempData.wait |= ((input.read()) & 0xFF);
			tempAnimData.wait = tempData.wait;

			tempData.position = new float[idxLength][frameLength][2];
			tempData.rotation = new float[idxLength][frameLength];
			tempData.idx = new int[idxLength];

			tempAnimData.position = new float[frameLength][2];
			tempAnimData.rotation = new float[frameLength];
			tempAnimData.idx = new int[idxLength];

			for (int j = 0; j < idxLength; j++) {
				a = new byte[4];
				tempData.idx[j] = (((input.read()) << 8) & 0xFF00);
				tempData.idx[j] |= ((input.read()) & 0xFF);
				tempAnimData.idx[j] = tempData.idx[j];
				for (int i = 0; i < frameLength; i++) {
					input.read(a);
					tempData.position[j][i][0] = byteArrayToFloat(a);
					input.read(a);
					tempData.position[j][i][1] = byteArrayToFloat(a);
					input.read(a);
					tempData.rotation[j][i] = byteArrayToFloat(a);

					// Layer id 0 is the reference layer; its track becomes the character-wide
					// position and rotation in HumanAnimData.
					if (tempData.idx[j] == 0) {
						tempAnimData.position[i][0] = tempData.position[j][i][0];
						tempAnimData.position[i][1] = tempData.position[j][i][1];
						tempAnimData.rotation[i] = tempData.rotation[j][i];
					}
				}
				
				// A layer 0 that is not the last layer means that later layers are drawn into a
				// second texture.
				if(tempData.idx[j] == 0&&j!=idxLength-1)
					tempAnimData.isDoubleTexture = true;
			}
			
			input.close();
			// Both caches grow together under the lock; the returned local index is later used to
			// index app.animData as well.
			synchronized (this) {
				animData.add(tempData);
				app.animData.add(tempAnimData);
			}
			return animData.size()-1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	//백그라운드 텍스쳐 세팅
	private void loadBackTexture(int idx, int style, int style_s, int buff) {
		InputStream input = null;
		Bitmap tempBack = null;
		try {
			// Style 0 means a user image in the theme directory (back.bdt, or multiback per
			// screen). Style n > 0 means set n-1, read from assets when style_s < 1 and from a
			// theme .tda file otherwise.
			if (style == 0) {
				if (isSingle)
					input = new FileInputStream(app.THEME_PREF+"/back.bdt");
				else
					input = new FileInputStream(app.THEME_PREF+"/multiback"+buff+".bdt");
			} else {
				if (style_s < 1) {
					input = mContext.getAssets().open("data/back"+(style-1) + "_" + style_s+".jpg");
				} else
					input = new FileInputStream(app.THEME_PREF+"/back"+( style - 1)+ "_" + style_s + ".tda");				
			}
			// Any failure leaves tempBack null, and the fallback below handles that.
			tempBack = BitmapFactory.decodeStream(input);
			input.close();
		} catch (Exception e) {

		}finally{
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 기존 배경 불러오기

		try {
			// Falls back to the asset back0_0.jpg when no image was decoded.
			if (tempBack == null)
				tempBack = BitmapFactory.decodeStream(mContext.getAssets()
						.open("data/back0_0.jpg"));

			mgl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[idx]);
			mgl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			mgl.glTexParameterf(GL10.GL_TEXTURE_2D,	GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tempBack, 0);

			// Recycled once uploaded, because texImage2D has already copied the pixels into GL.
			tempBack.recycle();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	//캐릭터 이미지 텍스쳐 세팅
	void loadCharTexture(int idx, Bitmap mBitmap, BodyTexture tempData){//애니메이션 이미지 읽기

		// Each body has 4 animations with 12 frames and 2 texture slots per frame, 96 slots in
		// all, which matches the 96 stride in loadCharacterTexture.
		for(int f=0; f<4; f++){

			boolean isSingle = true;
						
			AnimData tempD = animData.get(tempData.animIdx[f]);
			// Layer 0 splits layers into those drawn before it (first texture) and those after it
			// (second texture); if layer 0 is last, one texture is enough.
			if(tempD.idx[tempD.idx.length-1]!=0){
				isSingle = false;
			}				
			
			for (int k = 0; k < 12; k++) { // 프레임 자르기(순서확인하기)
				float x, y;

				// Frames past frameLength are not drawn but still use up their slots, so slot
				// positions stay fixed per frame.
				if (k < tempD.frameLength) {
					int off = 14;
					Canvas canvas;
					Bitmap outSd;
					// Animations 78 to 81 use 256x256 frames with origin offset 78; all others use
					// 128x128 with offset 14.
					if(tempD.id>=78&&tempD.id<=81){
						outSd = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
						canvas = new Canvas(outSd);  
						off = 78;
					}else{
						outSd = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_4444);
						canvas = new Canvas(outSd);  
					}

					int i = 0;					

					for (i = 0; i < tempD.idx.length; i++) {
						// Layer id minus one picks the atlas rectangle in xywh; ids at or above
						// totalLayer are skipped.
						int temp = tempD.idx[i] - 1;
						if (temp >= 0) {
							if (temp < tempData.totalLayer) {
								Matrix matrix0 = new Matrix();
								matrix0.preRotate((float) tempD.rotation[i][k]);


								// The crop is rotated and then centered on off + position; for
								// example, a rotated 20x30 piece at position (50,60) with offset
								// 14 is drawn at (54,59).
								Bitmap resizedBitmap0 = Bitmap.createBitmap(mBitmap,
										(int) tempData.xywh[temp][0],
										(int) tempData.xywh[temp][1],
										(int) tempData.xywh[temp][2],
										(int) tempData.xywh[temp][3], matrix0, true);
							
								x = off + (float) (tempD.position[i][k][0]);
								y = off + (float) (tempD.position[i][k][1]);
								x -= resizedBitmap0.getWidth() / 2.0f;
								y -= resizedBitmap0.getHeight() / 2.0f;
								canvas.drawBitmap(resizedBitmap0, x, y, null);
								resizedBitmap0.recycle();
								
							}
						}else{
							//머리 레이어 다음부터 두번째 텍스쳐에 그림
							i++;
							break;
						}
					}				
					
					mgl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[idx]);
					mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

					mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

					mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
					mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

					mgl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
					mgl.glEnable(GL10.GL_BLEND);
					android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, outSd, 0);
					
					// Moves to the frame's second slot, whether or not it gets an upload.
					idx++;
					
					// Frame 3 of animation 1 is also saved as a PNG named after this body's index
					// in bodyVector, which the caller added just before this call.
					if(f==1&&k==3){						
						try {
							FileOutputStream outStd = new FileOutputStream(app.THEME_PREF+"/throw"+(app.bodyVector.size()-1)+".dat");
							outSd.compress(Bitmap.CompressFormat.PNG, 50, outStd);
							outStd.close();
					

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (!isSingle) {
						// The canvas is cleared so the second texture holds only the layers after
						// layer 0.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						
						
						for (; i < tempD.idx.length; i++) {
							int temp = tempD.idx[i] - 1;

							Matrix matrix0 = new Matrix();
							matrix0.preRotate((float) tempD.rotation[i][k]);

							Bitmap resizedBitmap0 = Bitmap.createBitmap(mBitmap,
									(int) tempData.xywh[temp][0],
									(int) tempData.xywh[temp][1],
									(int) tempData.xywh[temp][2],
									(int) tempData.xywh[temp][3], matrix0, true);

							x = off + (float) (tempD.position[i][k][0]);
							y = off + (float) (tempD.position[i][k][1]);
							x -= resizedBitmap0.getWidth() / 2.0f;
							y -= resizedBitmap0.getHeight() / 2.0f;
							canvas.drawBitmap(resizedBitmap0, x, y, null);
							resizedBitmap0.recycle();
	
						}

						mgl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[idx]);
						mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

						mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

						mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
						mgl.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

						mgl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
						mgl.glEnable(GL10.GL_BLEND);

						android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,
								outSd, 0);

				
						outSd.recycle();
					} else {
						outSd.recycle();
					}
					// Moves to the next frame's first slot, except after the last frame. The slots
					// therefore run from idx to idx+95; for body group 0 that is 71 to 166.
					if (f < 3 || (f == 3 && k < 11))
						idx++;
				} else {
					if (f < 3 || (f == 3 && k < 12)) {
						if (!(f == 3 && k == 11)) {
							idx += 2;
						} else {
							idx++;
						}
					}
				}

			}
		}
		// The atlas is recycled here, so callers must not use it afterwards.
		mBitmap.recycle();
	} //캐릭터 애니 텍스쳐 읽기

	//이미지 텍스쳐
	private void loadImageTexture(int i, Bitmap tempBack) {

		// Uploads with linear filtering, clamped edges and premultiplied-alpha blending, then
		// recycles the bitmap, which the caller hands over.
		mgl.glBindTexture(GL10.GL_TEXTURE_2D, app.mTextureID[i]);
		mgl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		mgl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		mgl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		mgl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		mgl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		mgl.glEnable(GL10.GL_BLEND);

		android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tempBack, 0);

		tempBack.recycle();
	}


	//각종 이미지 텍스쳐[시작]
	private void loadDefaultTexture(){
		// A single try covers all nine images, so a missing asset skips every upload after it.
		try {
			Bitmap temp = BitmapFactory.decodeStream(mContext.getAssets()
					.open("data/menuwindow.png"));
			loadImageTexture(7, temp);

			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/star_s.png"));
			loadImageTexture(8, temp);

			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/popup_move.png"));
			loadImageTexture(9, temp);

			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/random_box.png"));
			loadImageTexture(10, temp);
			
			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/acticon_s.png"));
			loadImageTexture(2961, temp);
			
			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/speedmenu.png"));
			loadImageTexture(2962, temp);
			
			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/option_x.png"));
			loadImageTexture(2951, temp);
			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/option0.png"));
			loadImageTexture(2952, temp);
			temp = BitmapFactory.decodeStream(mContext.getAssets().open(
					"data/option3.png"));
			loadImageTexture(2953, temp);
			

		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	//백그라운드 세팅(기본 및 멀티)
	private void loadBackgroundTexture(){
		// Also loads the stored image size, which drawBackground uses for landscape cropping.
		isSingle = common.getBoolean("isSingle", true);

		width = common.getInt("Width", app.canvasW);
		height = common.getInt("Height", app.canvasH);

		if (isSingle) {
			loadBackTexture(0, common.getInt("Style", 1),
					common.getInt("Style_s", 0), 0);
		} else {

			int idx = 0;
			// For each screen, k walks earlier slots. Reaching k == idx loads a new texture into
			// slot idx and records it in backIdx[i]; a match on (style, style_s) in backs reuses
			// slot k.
			for (int i = 0; i < max_x; i++) {
				int[][] backs = new int[max_x][2];
				int style = common.getInt("multi" + i, 1);
				int style_s = common.getInt("multi" + i + "s", 0);

				for (int k = 0; k <= idx; k++) {
					if (k >= idx) { // 새로운 스킨, 새로운 배경을 생성해야함
						backs[i][0] = style;
						backs[i][1] = style_s;
						loadBackTexture(idx, style, style_s, i);
						backIdx[i] = idx;
						idx++;
						break;
					} else {
						// Reuse requires style > 0, so a style-0 user image always gets its own
						// slot.
						if (style > 0) {
							if (backs[k][0] == style && backs[k][1] == style_s) {
								backIdx[i] = k;
								break;
							}
						}

					}
				}
			}
		}
	}
	//이름 텍스쳐 읽기
	private void loadNameTexture(String[] name){
		
		// With no names passed, names are taken in order from the address entries whose isSlot is
		// 1.
		if (name == null) {
			name = new String[memberCnt];
			int k = 0;
			for (int i = 0; k < memberCnt; i++) {
				if (app.detailAddr.get(i).isSlot == 1) {
					name[k] = app.detailAddr.get(i).name;
					k++;
				}
			}
		}
		//이름 색상 읽기
		int nameColor = common.getInt("nameColor", Color.BLACK);

		// 32-pixel bold text, centered on x, in the color from the "nameColor" preference.
		Paint mpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mpaint.setTextSize(32);

		mpaint.setColor(nameColor);
		mpaint.setTextAlign(Paint.Align.CENTER);
		mpaint.setFakeBoldText(true);
		//이름 이미지 전체 갯수 만큼 세팅
		for (int i = 0; i < memberCnt; i++) { // 이름 불러오기
			Bitmap text = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_4444);
			Canvas tcanvas = new Canvas(text);

			String buff = "";
			//이름이 넘어 갈때 체크
			for (int k = 0; k < name[i].length(); k++) {
				if (mpaint.measureText(buff + name[i].substring(k, k + 1)) > 120) {
					buff += "..";
					break;
				} else
					buff += name[i].substring(k, k + 1);
			}				
			
			// Drawn centered at x = 64 with baseline 28 in a 128x32 bitmap, then uploaded into
			// slot 11 + i.
			tcanvas.drawText(buff, 64, 28, mpaint);
			loadImageTexture(i + 11, text);
		}
	}
	//캐릭터 이미지 세팅
	private void loadCharacterTexture(){
		
		// All arrays here are sized num_x, so app.detailAddr is expected to hold at most 30 entries.
		String[] name = new String[num_x];
		// Each address entry becomes a Human with its face slot q and body slot p; faces and
		// bodies are then uploaded per distinct group.
		int face = 0;
		int body = 0;
		int sbody = 0;
		
		SaveAddr temp;
		int screen, xx, yy;
		boolean fixed;

		for (int i = 0; i < app.detailAddr.size(); i++) {
			temp = app.detailAddr.get(i);
			name[i] = temp.name;		

			face = temp.face;
			body = temp.body;
			sbody = temp.sbody;

			screen = temp.screen;
			xx = temp.x;
			yy = temp.y;
			fixed = false;
			
			if (temp.isFixed == 1)
				fixed = true;
			
			boolean isPlus = false;
			// Body values of 10 or more mark plus characters.
			if (temp.body >= 10)
				isPlus = true;
			
			int p = 0;
			int q = 0;
			// Regular characters share groups. A face id seen before reuses slot 41 + k, and a
			// (body, sbody) pair seen before reuses its 96-slot block; for example, the third
			// distinct body gets 71 + 2*96 = 263.
			if (body < 10) {
				for (int k = 0; k <= faceIdxCnt; k++) {
					if (k >= faceIdxCnt) { // 새로운 얼굴 텍스쳐를 생성해야함
						faceIdx[faceIdxCnt] = face;
						faceIdxCnt++;
						q = k + 41;
						break;
					} else {
						if (faceIdx[k] == face) {
							q = k + 41;
							break;
						}

					}
				}
				for (int k = 0; k <= bodyIdxCnt; k++) {
					if (k >= bodyIdxCnt) { // 새로운 몸체 텍스쳐를 생성해야함
						bodyIdx[bodyIdxCnt][0] = body;
						bodyIdx[bodyIdxCnt][1] = sbody;
						bodyIdxCnt++;
						p = k * 96 + 71;
						break;
					} else {
						if (bodyIdx[k][0] == body && bodyIdx[k][1] == sbody) {
							p = k * 96 + 71;
							break;
						}

					}
				}
			} else {
				// Every plus character gets its own face and body group, keyed by -face.
				faceIdx[faceIdxCnt] = -face;
				q = faceIdxCnt + 41;
				faceIdxCnt++;

				bodyIdx[bodyIdxCnt][0] = -face;
				bodyIdx[bodyIdxCnt][1] = 0;
				p = bodyIdxCnt * 96 + 71;
				bodyIdxCnt++;
			}

			Human human = new Human(this, temp.idx, q, p, fixed, xx, yy, isPlus, screen);
			synchronized (this) {
				// Screen 0 means every screen: the same Human is appended to all seven lists.
				// Screen s is appended only to list s-1. Each append adds an identity row to
				// humanPri.
				if(screen==0){
					for (int j = 0; j < max_x; j++) {
						this.human[j].addElement(human);	
						humanPri[j][this.human[j].size() - 1][0] = this.human[j].size() - 1;
						humanPri[j][this.human[j].size() - 1][1] = (int) human.getY();
					}
				}else{
					int k = screen-1;
					this.human[k].addElement(human);	
					humanPri[k][this.human[k].size() - 1][0] = this.human[k].size() - 1;
					humanPri[k][this.human[k].size() - 1][1] = (int) human.getY();
				}				
			}
		}
		
		memberCnt = app.detailAddr.size();
		// Names are uploaded before faces and bodies; their slots 11 to 40 come before the face
		// slots.
		loadNameTexture(name);

		Bitmap mBitmap;
		int refY[] = new int[num_x]; 
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
	    // Face images are decoded at half width and height.
	    opt.inSampleSize = 2;
		for (int i = 0; i < faceIdxCnt; i++) {
			try {
				// Face ids 0 to 5 are assets with no offset. Other ids are theme files, member for
				// positive ids and plusfriend for negative ids.
				if (faceIdx[i] >= 0 && faceIdx[i] < 6)
				{
					mBitmap = BitmapFactory.decodeStream(mContext.getAssets()
							.open("data/face" + faceIdx[i] + ".png"), null, opt);
					refY[i] = 0;
				}
				else{
					String path;
					if(faceIdx[i]>0)
						path = app.THEME_PREF+"/member"+faceIdx[i] + ".fpg";
					else
						path = app.THEME_PREF+"/plusfriend"+(-faceIdx[i]) + ".fpg";
						
					FileInputStream facePng = new FileInputStream(path);
					mBitmap = BitmapFactory.decodeStream(facePng, null, opt);
					facePng.close();
					FileInputStream tmpFpg = new FileInputStream(path);	
					
					// The file's last byte is read as a signed value and scaled by 0.390625: 64
					// gives 25 and 0xC0 (-64) gives -25.
					tmpFpg.skip(tmpFpg.available()-1);
					refY[i] = (byte) tmpFpg.read();

					refY[i] = (int)((float)refY[i] *0.390625f);
			
					tmpFpg.close();
				} 
					
				loadImageTexture(i + 41, mBitmap);
			} catch (Exception e) {
				refY[i] = 0;
				e.printStackTrace();
				try {
					mBitmap = BitmapFactory.decodeStream(mContext.getAssets()
							.open("data/face"+0 + ".png"), null, opt);
					loadImageTexture(i + 41, mBitmap);
				} catch (Exception e2) {
					e2.printStackTrace();
				}				
			}
		}

		for (int i = 0; i < bodyIdxCnt; i++) {
			InputStream input = null;
			BodyTexture tempData = new BodyTexture();
			try {
				// Only bodies 0 and 1 with sbody below 5 come from assets.
				if (bodyIdx[i][0] >= 0 && bodyIdx[i][0] < 2&&bodyIdx[i][1]<5) {
					input = mContext.getAssets().open("data/sbody"+bodyIdx[i][0]+"_"+bodyIdx[i][1]+".tda");
				} else {
					// Non-built-in bodies start with a length byte and that many encrypted bytes.
					// These must decrypt to app.deviceId, otherwise the default sbody0_0 asset is
					// read instead.
					Key key = new SecretKeySpec(app.encrypt3.getBytes(), "AES/ECB/PKCS5Padding");
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.DECRYPT_MODE, key);				
					
					if(bodyIdx[i][0]>=0)
						input = new FileInputStream(app.THEME_PREF+"/sbody"+bodyIdx[i][0]+"_"+bodyIdx[i][1]+".tda");
					else 
						input = new FileInputStream(app.THEME_PREF+"/plusfriend"+(-bodyIdx[i][0])+".tda");
				
					// The length is read as a signed byte; the check is skipped when app.deviceId
					// is null.
					int cnt = (byte)input.read();					
					byte byText[]=new byte[cnt];
					input.read(byText);
															
					if(app.deviceId!=null&&!(new String(cipher.doFinal(byText)).equals(app.deviceId))){
						input.close();
						input = mContext.getAssets().open("data/sbody0_0.tda");
					}			
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				try {
					input = mContext.getAssets().open("data/sbody0_0.tda");
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}

			try {
			
				// A first byte of 5 marks the short header. In it, byte 1 is ignored, byte 0 gives
				// animation 0, bytes 2 to 4 give animations 1 to 3, and height is set to -1 to
				// mark this format. Any other value is a count of 16-bit ids followed by a size
				// byte and a width.
				int size = (byte)input.read();
				int baseWidth, baseHeight;
				
				
				if(size==5){
					tempData.setAnimIdx(size-1);
					for (int j = 0; j < size; j++) {
						int q = (byte)input.read();
						if(j!=1){
							if(q<0)
								q = 256+q;
	
							if(j==0)
								tempData.animIdx[0] = setAnimData(q);
							else
								tempData.animIdx[j-1] = setAnimData(q);
						}
					}
					baseWidth = (((input.read()) << 8) & 0xFF00);
					baseWidth |= ((input.read()) & 0xFF);
					baseHeight = (((input.read()) << 8) & 0xFF00);
					baseHeight |= ((input.read()) & 0xFF);
					
					tempData.width= baseWidth;
					tempData.height= -1;
				}else{
					
					tempData.setAnimIdx(size);
					

					for (int j = 0; j < size; j++) {
						int q = (((input.read()) << 8) & 0xFF00);
						q |= ((input.read()) & 0xFF);
						if(q<0)
							q = 32768+(32768+q);
						tempData.animIdx[j] = setAnimData(q);
					}
					
					tempData.size = (byte)input.read();
						
					baseWidth = (((input.read()) << 8) & 0xFF00);
					baseWidth |= ((input.read()) & 0xFF);
				}		
				
				// The layer count is followed by four big-endian 16-bit values (x, y, w, h) for
				// each atlas rectangle.
				size = (byte) input.read();
				
				tempData.setTotalLayer(size);
				
				for (int j = 0; j < size; j++) {
					for (int k = 0; k < 4; k++) {
						int s = (((input.read()) << 8) & 0xFF00);
						s |= ((input.read()) & 0xFF);
						tempData.xywh[j][k] = s;
					}
				}
				// Everything left in the stream is the atlas image, decoded once the header has
				// been read.
				outBuf = new byte[input.available()];
				input.read(outBuf);
				
				tempData.refresh();
				// Added before loadCharTexture, so the index used for the saved throw file is this
				// body's index.
				app.bodyVector.add(tempData);

				input.close();
				
				Bitmap atlas;
				atlas = BitmapFactory.decodeByteArray(outBuf, 0, outBuf.length);
					    
				loadCharTexture(i*96+71, atlas, tempData);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// 임시적으로 애니메이션,face 크기설정 다킨후 일괄 설정

		animData.clear();	
		// Animation ids and actions are read from app.animData because the local cache is cleared
		// just above.
		for (int i = 0; i < human.length; i++) {
			for (int k = 0; k < human[i].size(); k++) {

				// Face slot minus 41 gives the face group, which selects its offset in refY.
				human[i].get(k).setFaceY(refY[human[i].get(k).getFaceIdx()-41]);
				// Shared screen-0 characters are configured once, while walking list 0.
				if(i<=0||human[i].get(k).getScreen()!=0){
				if(human[i].get(k).getBodyIdx()>=app.bodyVector.size()) break;
					// Short-header bodies fly when their first animation id is 21, 70, 74, 78 or
					// 82, and id 78 also gets scale 256, matching its 256-pixel frames.
					if(app.bodyVector.get(human[i].get(k).getBodyIdx()).height==-1){
						int test = app.animData.get(app.bodyVector.get(human[i].get(k).getBodyIdx()).animIdx[0]).id;
						if(test==21||test==70||test==74||test==78||test==82)
							human[i].get(k).setIsFlying(true);	
						
						if(test==78)
							human[i].get(k).setScale(256);
					}else{
						// Other bodies fly when animation 2 or 3 has an action of 100 or more; a
						// size byte of 2 or more sets scale to size*128, so 2 gives 256.
						if(app.animData.get(app.bodyVector.get(human[i].get(k).getBodyIdx()).animIdx[2]).action>=100||
								app.animData.get(app.bodyVector.get(human[i].get(k).getBodyIdx()).animIdx[3]).action>=100)
							human[i].get(k).setIsFlying(true);
						if(app.bodyVector.get(human[i].get(k).getBodyIdx()).size>=2)
							human[i].get(k).setScale(app.bodyVector.get(human[i].get(k).getBodyIdx()).size*128);							
					}
					
					// Every configured character starts on action 0.
					human[i].get(k).setAction(0);
				}
			}
		}	
	}
	
	//팝업메뉴 이미지만 알아내서 읽기
	private void loadPopupMenuTexture(){
		int menuCnt = app.menuCnt;
		Bitmap mBitmap;
	    
		// Default values for preferences slot1 to slot6.
		int[] defaultSlot = { 1, 2, 3, 4, 5, 0};

		//현재 슬롯정보 가져오기
		for (int i = 0; i < menuCnt; i++) {
			app.slots[i] = common.getInt("slot" + (i + 1),
					defaultSlot[i]);
			// Stored values of 8 or more are replaced with 6.
			if(app.slots[i]>=8)
				app.slots[i] = 6;
		}
		//이미지 텍스쳐(1개이상)
		if (menuCnt > 1) {
			try {
				for (int i = 0; i < menuCnt; i++) {
					if(app.slots[i]!=0){
						mBitmap = BitmapFactory.decodeStream(mContext.getAssets()
								.open("data/option" + app.slots[i] + ".png"));
						loadImageTexture(i + 2954, mBitmap);
					}				
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//고정 아이콘 
	private void loadFixIconTexture(){
		Bitmap mBitmap;
	    
			try {
				
			// The icon file is chosen by the "fixIcon" preference, default 0, and is uploaded into
			// slot 2960.
			mBitmap = BitmapFactory.decodeStream(mContext.getAssets()
					.open("data/fix_" + common.getInt("fixIcon", 0) + ".png"));
			loadImageTexture(2960, mBitmap);
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	//텍스쳐 로드
	private void loadTextures(boolean isCreate) {//읽을거
		// The first load copies display settings into app, sets the canvas and touch limits,
		// creates every texture name and loads each group. Later calls reload only groups whose
		// refresh flags are set.
		if(isCreate){
			//읽어야하는 항목인지의 여부
			app.isNaming = common.getBoolean("Name", false);
			app.screenMode = common.getInt("screenMode", 0);
			app.playMode = common.getBoolean("Play", true);
			app.menuCnt = common.getInt("menucnt", 6);
			
			// Window preference: 0 gives scale 1.0, 1 gives 1.2, and any other value gives 1.5.
			int windowSize = common.getInt("Window",1);
			if(windowSize == 0)
				app.windowSize = 1f;
			else if(windowSize == 1)
				app.windowSize = 1.2f;
			else
				app.windowSize = 1.5f;
			
			
			//화면(캔버스) 크기
			app.canvasW = mContext.getResources().getDisplayMetrics().widthPixels;
			app.canvasH = mContext.getResources().getDisplayMetrics().heightPixels;	
			
			//비율계산		
			if(app.canvasW <=app.canvasH){
				app.canvasW = 480;
				app.canvasH = 800;
			}
			
			if(app.screenMode==0){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = app.canvasH-300;
				app.limitY2 = app.canvasH-200;
			}else if(app.screenMode==1){
				app.limitX1 = 45;
				app.limitX2 = app.canvasW-45;
				app.limitY1 = 150;
				app.limitY2 = app.canvasH-200;
			//상대적 위치 정보(좌표정보에 따라서 좌우 상하 출력변경)
			}else if(app.screenMode==2){
				int scaleW = common.getInt("limitW", 0);
				if(scaleW==0){
					app.screenMode=0;
					
					app.limitX1 = 45;
					app.limitX2 = app.canvasW-45;
					app.limitY1 = app.canvasH-300;
					app.limitY2 = app.canvasH-200;
				}else{
				int scaleH = common.getInt("limitH", 0);
				
				float wSize = (float)480/mContext.getResources().getDisplayMetrics().widthPixels;
				float hSize = (float)800/mContext.getResources().getDisplayMetrics().heightPixels;
				
				app.limitX1 = (int)((common.getInt("limitX", 0)-scaleW)*wSize);
				app.limitY1 = (int)((common.getInt("limitY", 0)-scaleH)*hSize);
				app.limitX2 = (int)((common.getInt("limitX", 0)+scaleW)*wSize);
				app.limitY2 = (int)((common.getInt("limitY", 0)+scaleH)*hSize);
				}
			}
			
			// All names are created before any loader runs, because every loader binds into
			// app.mTextureID.
			app.mTextureID = new int[TEXTURE_NUM];
			mgl.glGenTextures(app.mTextureID.length, app.mTextureID, 0);
			
			//백그라운드
			loadBackgroundTexture();
			//각종 이미지 텍스쳐[시작]
			loadDefaultTexture();
			//캐릭터 세팅
			loadCharacterTexture();
			//액션아이콘 세팅		
			loadPopupMenuTexture();
			loadFixIconTexture();
					

			
		}else{
			//리프레쉬된 경우 데이터 갱신
			if(app.refreshData||app.refreshChar)
				app.loadDetailCharData();
			//백그라운드 텍스쳐만 삭제 후 로드
			if(app.refreshBack){
				// Background slots 0 to 6 are deleted and reloaded.
				app.refreshBack = false;				
				for(int i=0; i<7; i++)
					mgl.glDeleteTextures(1, new int[]{app.mTextureID[i]}, 0);				

				//백그라운드
				loadBackgroundTexture();
			}
			//이름만 새로고침하는 경우
			if(app.refreshName&&!app.refreshChar){
				app.refreshName = false;				
				
				for(int i=11; i<41; i++)
					mgl.glDeleteTextures(1, new int[]{app.mTextureID[i]}, 0);

				memberCnt = app.detailAddr.size();
				//이름텍스쳐 읽기
				loadNameTexture(null);
			}
			//캐릭터가 새로고침 되는경우
			if(app.refreshChar){
				// Old selection indices would point into lists that are about to be cleared.
				dselected = selected = -1;


				synchronized (this) {
					for (int i = 0; i < max_x; i++){
						human[i].clear();	
					}//기존 보유 리스트 삭제
				}
				
				// Draw order is zeroed so the rebuilt lists start from fresh rows.
				for(int i = 0; i<max_x; i++)				
					for(int j = 0; j<num_x; j++)				
						for(int k = 0; k<2; k++)						
							humanPri[i][j][k] = 0;
				synchronized (this) {
					app.bodyVector.clear();
					app.animData.clear();
				}			
				// Group counters restart, so faces and bodies fill their slots from the start
				// again.
				faceIdxCnt = bodyIdxCnt = 0;	
				
				app.refreshChar = false;				
				
				// Frees the name, face and body slots, 11 to 2950, before loadCharacterTexture
				// fills them again.
				for(int i=11; i<2951; i++){
					mgl.glDeleteTextures(1, new int[]{app.mTextureID[i]}, 0);
				}
				
				//캐릭터 세팅
				loadCharacterTexture();
			}
			//팝업메뉴 갱신 되는 경우
			if(app.refreshPopup){
				app.refreshPopup = false;
				
				for(int i=2954; i<2958; i++)
					mgl.glDeleteTextures(1, new int[]{app.mTextureID[i]}, 0);

				//팝업메뉴
				loadPopupMenuTexture();				
			}
			
			if(app.refreshIcon){
				app.refreshIcon = false;
				
				for(int i=2960; i<2961; i++)
					mgl.glDeleteTextures(1, new int[]{app.mTextureID[i]}, 0);

				//픽스버튼
				loadFixIconTexture();				
			}
		}
	}
	
	/**
	 * A plus character gets event 1 once the current time reaches its stored "plus<face>Time"
	 * preference; a missing time counts as 0, so the event is always due.
	 */
	public void checkStarAndUpdate(){
		Long nowTime = System.currentTimeMillis();
		for (int j = 0; j < max_x; j++) {
			for (int k = 0; k < human[j].size(); k++) {	
				if(human[j].get(k).getIsPlus()){
					SaveAddr s = app.detailAddr.get(human[j].get(k).getIdx());
					Long time = common.getLong("plus"+s.face+"Time", 0);
					if(nowTime>=time){
						human[j].get(k).setIsEvent(1);
					}
				}					
			}
			
		}
		// The first character in list 0 gets event 3 when it is not a plus character and the
		// "isActiconArrived" preference is true.
		if(human[0].size()>0)
			if(!human[0].get(0).getIsPlus()&&common.getBoolean("isActiconArrived", false))
				human[0].get(0).setIsEvent(3);
	}

}
