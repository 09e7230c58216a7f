/*
 * A custom view that places face images into square slots over a background photo, lets the user
 * select a slot and adjust its scale, rotation, flips, grayscale and outline, and renders the
 * result at the photo's own resolution. onSizeChanged must run before anything else: it computes
 * the screen fit (ratio, gapX/gapY) and the layout factor pRatio, and builds the per-slot data and
 * status arrays from the built-in abData table or from a text layout file. A touch either selects
 * a filled slot and syncs the activity's seek bars and buttons to it, or passes the slot index to
 * the activity's handler. The activity then calls setFace and the
 * setFlip/setGray/setLine/setScale/setRotate methods, which edit the shared arrays and redraw.
 * onDraw and getPhotoBitmap apply the same per-slot transform, the first in screen units and the
 * second in photo pixels.
 */
package bnw.project.wallpaper.layout;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.MyUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class PhotoZoneMakeView extends View {
	/**
	 * subject and position choose the layout: position below 3 selects a row of abData, and
	 * anything else reads the layout from filePath.
	 */
	private int subject, position;
	private String filePath;
	private Bitmap selBm = null;
	/**
	 * Parallel per-slot arrays; a null faceBm entry marks an empty slot, and grayBm holds a
	 * grayscale copy of the same size.
	 */
	private Bitmap[] faceBm, grayBm;
	/**
	 * pRatio converts abData layout units to photo pixels, and ratio converts photo pixels to
	 * screen pixels. pRatio is 0 until sizing and after a layout read fails, which turns drawing
	 * off.
	 */
	private float pRatio, ratio;
	/**
	 * Per slot: 0 x, 1 y, 2 base scale, 3 base angle, 4 current scale, 5 current angle, 6
	 * selection flag (1 or 0), 7 signed offset from the face file's last byte.
	 */
	private float[][] data;
	/**
	 * Per slot toggles: 0 flip X, 1 flip Y, 2 gray, 3 line outline.
	 */
	private boolean[][] status;
	/**
	 * Index of the slot last hit by a touch, or -1 when none is selected.
	 */
	private int selected = -1;
	/**
	 * Letterbox margins; only one of them is set, depending on the photo's orientation, and the
	 * other stays 0.
	 */
	private int gapX, gapY;
	private Paint paint, slotPaint, linePaint, selectedPaint;
	private LinearLayout menu;
	private SeekBar scaleBar, rotateBar;
	private Button flipXBtn, flipYBtn, grayBtn, lineBtn;
	private PhotoZoneMakeActivity activity;
	private int canvasW, canvasH;
	//x, y, scale, angle
	private float[][][] abData = new float[][][]{
			{
					{181, 304.5f, 1.9921875f, -31},
					{235, 155, 1.6171875f, -10},
					{267.5f, 233, 1.6171875f, 26},
					{386, 185, 1.53125f, -3}
			},
			{
					{143, 287.5f, 1.2109375f, -8, 365.5f, 283.5f, 1.2109375f, 28},
					{293, 106, 1.5f, 16, 103, 617, 1.2109375f, -13},
					{313, 252, 1.71875f, 22, 467, 249, 1.71875f, -3},
					{286, 87, 1.171875f, 12, 485, 80, 1.171875f, -3}
			},
			{
				{
					282, 176.5f, 1.2109375f, -115, 122.5f, 346.5f, 1.4375f, -20, 273, 693.5f, 1.2109375f, 0
				},
				{
					111, 227, 1.328125f, -13, 398, 187, 1.328125f, 0, 675, 216, 1.328125f, 20
				},
				{
					208, 230, 1.2109375f, -26, 379, 166, 1.2109375f, 11, 573, 114, 1.2109375f, 40
				},
				{
					219.5f, 162, 1.2109375f, 29, 360, 170, 1.1328125f, -4, 616, 175, 1.2109375f, 9
				}
			}
	};

	/**
	 * Looks up the editing controls in the activity's layout, so that layout must already be set.
	 * Slot data is not built here but in onSizeChanged.
	 */
	@SuppressWarnings("unchecked")
	public PhotoZoneMakeView(PhotoZoneMakeActivity context, Bitmap bm, int subject, int position, String filePath) {
		super(context);
		menu = (LinearLayout) context.findViewById(R.id.menu_view);
		scaleBar = (SeekBar) context.findViewById(R.id.scale_bar);
		rotateBar = (SeekBar) context.findViewById(R.id.rotate_bar);
		flipXBtn = (Button) context.findViewById(R.id.flipx_btn);
		flipYBtn = (Button) context.findViewById(R.id.flipy_btn);
		grayBtn = (Button) context.findViewById(R.id.gray_btn);
		lineBtn = (Button) context.findViewById(R.id.line_btn);

		this.subject = subject;
		this.position = position;
		this.filePath = filePath;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		slotPaint = new Paint();
		slotPaint.setColor(Color.RED);
		slotPaint.setAlpha(127);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ColorMatrix cm = new ColorMatrix();
		// Contrast 0 with brightness -1 makes linePaint draw opaque pixels black while keeping alpha;
		// it is used for line outlines.
		setContrastBrightness(cm, 0, -1);
		linePaint.setColorFilter(new ColorMatrixColorFilter(cm));
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.RED);
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setStrokeWidth(5f);
		selectedPaint.setAlpha(127);
		activity = context;
		selBm = bm;

		// Keeps the view clickable so the super call in onTouchEvent processes touches.
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(selBm != null) {
			// Skips the slots and the photo while pRatio is 0, that is before sizing or after a
			// failed layout read.
			if(pRatio != 0) {
				// The photo fills the width (landscape) or the height (portrait) and is centered
				// in the other direction, matching gapY or gapX from onSizeChanged.
				if(selBm.getWidth() > selBm.getHeight()) {
					canvas.drawBitmap(selBm, new Rect(0, 0, selBm.getWidth(), selBm.getHeight()), new Rect(0, (int)((canvasH-selBm.getHeight()*ratio)/2f), canvasW, (int)((canvasH+selBm.getHeight()*ratio)/2f)), paint);
				} else {
					canvas.drawBitmap(selBm, new Rect(0, 0, selBm.getWidth(), selBm.getHeight()), new Rect((int)((canvasW-selBm.getWidth()*ratio)/2f), 0, (int)((canvasW+selBm.getWidth()*ratio)/2f), canvasH), paint);
				}

				for(int i=0; i<data.length; i++) {
					canvas.save();
					//1. 사진좌표조정
					int xx=(int)(Math.cos(Math.toRadians(270-data[i][5]))*data[i][7]*data[i][4]*ratio*0.6f);
					int yy=-(int)(Math.sin(Math.toRadians(270-data[i][5]))*data[i][7]*data[i][4]*ratio*0.6f);
					//2. 사진회전
					canvas.rotate(data[i][5], gapX+xx + data[i][0] * ratio, gapY+yy + data[i][1] * ratio);
					//3. 사진이동
					canvas.translate(xx, yy);
					//4. 사진반전
					if(!status[i][0]) { //flipx
						// A flip is a negative factor in the same scale call as the size, pivoting
						// on the slot center, so it mirrors the face in place.
						if(!status[i][1]) { //flipy
							canvas.scale(data[i][4], data[i][4], gapX + data[i][0] * ratio, gapY + data[i][1] * ratio);
						} else {
							canvas.scale(data[i][4], -data[i][4], gapX + data[i][0]*ratio, gapY + data[i][1]*ratio);
						}
					} else {
						if(!status[i][1]) {
							canvas.scale(-data[i][4], data[i][4], gapX + data[i][0]*ratio, gapY + data[i][1]*ratio);
						} else {
							canvas.scale(-data[i][4], -data[i][4], gapX + data[i][0]*ratio, gapY + data[i][1]*ratio);
						}
					}

					// An empty slot gets a stronger red tint (alpha 127) than a filled one (80);
					// the tint is drawn under the face.
					if(faceBm[i] == null) {
						slotPaint.setAlpha(127);
					} else {
						slotPaint.setAlpha(80);
					}
					// The slot is a 128-unit square, ±64 around its center, in screen pixels via
					// ratio; the canvas scale then enlarges it by data[i][4].
					canvas.drawRect(new Rect(gapX + (int)((data[i][0]-64)*ratio), gapY + (int)((data[i][1]-64)*ratio), gapX + (int)((data[i][0]+64)*ratio), gapY + (int)((data[i][1]+64)*ratio)), slotPaint);

					if(faceBm[i] != null) {
						// In line mode the face is drawn first through linePaint as a dark
						// silhouette at full size. The normal or gray face then goes on top, inset
						// 4 units per side, which leaves a 4-unit border before scaling.
						if(!status[i][3]) {
							if(!status[i][2]) { //gray
								canvas.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect(gapX + (int)((data[i][0]-64)*ratio), gapY + (int)((data[i][1]-64)*ratio), gapX + (int)((data[i][0]+64)*ratio), gapY + (int)((data[i][1]+64)*ratio)), paint);
							} else {
								// grayBm has faceBm's width and height (bitmapToGray creates it
								// that way), so faceBm's bounds also work as its source rectangle.
								canvas.drawBitmap(grayBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect(gapX + (int)((data[i][0]-64)*ratio), gapY + (int)((data[i][1]-64)*ratio), gapX + (int)((data[i][0]+64)*ratio), gapY + (int)((data[i][1]+64)*ratio)), paint);
							}
						} else {
							canvas.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect(gapX + (int)((data[i][0]-64)*ratio), gapY + (int)((data[i][1]-64)*ratio), gapX + (int)((data[i][0]+64)*ratio), gapY + (int)((data[i][1]+64)*ratio)), linePaint);
							if(!status[i][2]) {
								canvas.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect(gapX + (int)((data[i][0]-64+4)*ratio), gapY + (int)((data[i][1]-64+4)*ratio), gapX + (int)((data[i][0]+64-4)*ratio), gapY + (int)((data[i][1]+64-4)*ratio)), paint);
							} else {
								canvas.drawBitmap(grayBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect(gapX + (int)((data[i][0]-64+4)*ratio), gapY + (int)((data[i][1]-64+4)*ratio), gapX + (int)((data[i][0]+64-4)*ratio), gapY + (int)((data[i][1]+64-4)*ratio)), paint);
							}
						}
					}
					// The frame is drawn inside the transformed canvas, so it rotates, scales and
					// flips with the slot.
					if(data[i][6] == 1) {
						canvas.drawRect(new Rect(gapX + (int)((data[i][0]-64)*ratio), gapY + (int)((data[i][1]-64)*ratio), gapX + (int)((data[i][0]+64)*ratio), gapY + (int)((data[i][1]+64)*ratio)), selectedPaint);
					}
					// Restoring undoes this slot's rotate, translate and scale before the next
					// slot.
					canvas.restore();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN is handled. Slots are tested in index order and the first hit wins,
			// even where a later slot is drawn on top.
			for(int i=0; i < data.length; i++) { //xx, yy
				// Removes the offset using the base scale data[2], without the 0.6 factor. The hit
				// area is the unrotated 128·ratio square around the shifted center, regardless of
				// current scale or flips.
				x=(float)(event.getX()-data[i][7]*data[i][2]*ratio*(Math.cos(Math.toRadians(270-data[i][5]))));
				y=(float)(event.getY()+data[i][7]*data[i][2]*ratio*(Math.sin(Math.toRadians(270-data[i][5]))));

				if(x > gapX + (data[i][0]-64) * ratio && x < gapX + (data[i][0]+64) * ratio && y > gapY + (data[i][1]-64) * ratio && y < gapY + (data[i][1]+64) * ratio) {
					// A first tap on a filled slot selects it and opens the menu. A tap on the
					// already selected slot, or on any empty slot, takes the else branch and sends
					// the slot index to the activity.
					if(i != selected && faceBm[i] != null) {
						if(selected > -1) {
							data[selected][6] = 0;
						}
						data[i][6] = 1;
						// Inverse of setScale: if data[4] is 1.5 × data[2], progress is 150 − 50 =
						// 100.
						scaleBar.setProgress((int)((data[i][4]/data[i][2])*100)-50);
						// Inverse of setRotate: an angle of −31 gives progress 211.
						rotateBar.setProgress(180-(int)data[i][5]);

						if(!status[i][0]) {
							flipXBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
							flipXBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
						} else {
							flipXBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
							flipXBtn.setTextColor(Color.WHITE);
						}
						if(!status[i][1]) {
							flipYBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
							flipYBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
						} else {
							flipYBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
							flipYBtn.setTextColor(Color.WHITE);
						}
						if(!status[i][2]) {
							grayBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
							grayBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
						} else {
							grayBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
							grayBtn.setTextColor(Color.WHITE);
						}
						if(!status[i][3]) {
							lineBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
							lineBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
						} else {
							lineBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
							lineBtn.setTextColor(Color.WHITE);
						}

						menu.setVisibility(View.VISIBLE);
						invalidate();
					} else {
						// This branch does not call invalidate, so the new selection flag shows at
						// the next redraw.
						if(selected > -1 && faceBm[selected] != null) {
							data[selected][6] = 0;
						}
						data[i][6] = 1;
						activity.handler.sendEmptyMessage(i);
					}
					selected = i;
					return true;
				}
			}

			// A touch that hits no slot clears the selection, hides the menu and resets selected
			// to −1.
			if(selected > -1)  {
				data[selected][6] = 0;
				menu.setVisibility(View.INVISIBLE);
				invalidate();
			}
			selected = -1;
		}

		// Returns the super result for misses and for every non-down event.
		return super.onTouchEvent(event);
	}

	/**
	 * Renders a new ARGB_8888 bitmap of the photo's size in photo pixels (no ratio or gap) without
	 * slot tints or selection frames, so empty slots stay bare. Reads selBm, so it must be called
	 * before onDestroy.
	 */
	public Bitmap getPhotoBitmap() {
		Bitmap bm = Bitmap.createBitmap(selBm.getWidth(), selBm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		c.drawBitmap(selBm, 0, 0, mPaint);

		for(int i=0; i < data.length; i++) {
			c.save();
			c.rotate(data[i][5], data[i][0], data[i][1]);
			// The offset is applied along y inside the rotated frame, using base scale data[2].
			c.translate(0, data[i][7]*data[i][2]*0.6f);

			if(!status[i][0]) { //flipx
				if(!status[i][1]) { //flipy
					c.scale(data[i][4], data[i][4], data[i][0], data[i][1]);
				} else {
					c.scale(data[i][4], -data[i][4], data[i][0], data[i][1]);
				}
			} else {
				if(!status[i][1]) { //flipy
					c.scale(-data[i][4], data[i][4], data[i][0], data[i][1]);
				} else {
					c.scale(-data[i][4], -data[i][4], data[i][0], data[i][1]);
				}
			}

			if(faceBm[i] != null) {
				if(!status[i][3]) {
					if(!status[i][2]) { //gray
						c.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect((int)(data[i][0]-64), (int)(data[i][1]-64), (int)(data[i][0]+64), (int)(data[i][1]+64)), mPaint);
					} else {
						c.drawBitmap(grayBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect((int)(data[i][0]-64), (int)(data[i][1]-64), (int)(data[i][0]+64), (int)(data[i][1]+64)), mPaint);
					}
				} else {
					// This local paint shadows the field and builds the same black-silhouette
					// filter.
					Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					ColorMatrix cm = new ColorMatrix();
					setContrastBrightness(cm, 0, -1);
					linePaint.setColorFilter(new ColorMatrixColorFilter(cm));

					c.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect((int)(data[i][0]-64), (int)(data[i][1]-64), (int)(data[i][0]+64), (int)(data[i][1]+64)), linePaint);
					if(!status[i][2]) {
						// The 4-pixel inset is added after the int cast, so it stays exact in
						// photo pixels.
						c.drawBitmap(faceBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect((int)(data[i][0]-64)+4, (int)(data[i][1]-64)+4, (int)(data[i][0]+64)-4, (int)(data[i][1]+64)-4), mPaint);
					} else {
						c.drawBitmap(grayBm[i], new Rect(0, 0, faceBm[i].getWidth(), faceBm[i].getHeight()), new Rect((int)(data[i][0]-64)+4, (int)(data[i][1]-64)+4, (int)(data[i][0]+64)-4, (int)(data[i][1]+64)-4), mPaint);
					}
				}
			}
			c.restore();
		}

		return bm;
	}

	/**
	 * Releases the background and face bitmaps. onDraw then draws nothing because selBm is null,
	 * so any getPhotoBitmap call has to come first.
	 */
	public void onDestroy() {
		selBm.recycle();
		selBm = null;
		for(int i=0; i<faceBm.length; i++) {
			if(faceBm[i] != null) {
				faceBm[i].recycle();
			}
			faceBm[i] = null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		canvasW = w;
		canvasH = h;

		// The reference width is 800 for landscape and 480 for portrait or square. Example: a
		// 1600×1200 photo in an 800×1000 view gives pRatio 2, ratio 0.5 and gapY (1000 − 600)/2 =
		// 200.
		if(selBm.getWidth() > selBm.getHeight()) {
			pRatio = (float)selBm.getWidth() / 800f;
			ratio = (float)canvasW / (float)selBm.getWidth();
			gapY = (int)((canvasH-selBm.getHeight()*ratio)/2f);
		} else {
			pRatio = (float)selBm.getWidth() / 480f;
			ratio = (float)canvasH / (float)selBm.getHeight();
			gapX = (int)((canvasW-selBm.getWidth()*ratio)/2f);
		}

		//배경 데이터 초기화
		if(position < 3) {
			if(subject < 2) {
				faceBm = new Bitmap[subject+1];
				grayBm = new Bitmap[subject+1];
				for(int i=0; i < subject+1; i++) {
					faceBm[i] = null;
					grayBm[i] = null;
				}
				data = new float[subject + 1][8];
				status = new boolean[subject + 1][4];
			} else if(position < 4) {
				int len = abData[2][position].length/4;
				faceBm = new Bitmap[len];
				grayBm = new Bitmap[len];
				for(int i=0; i < len; i++) {
					faceBm[i] = null;
					grayBm[i] = null;
				}
				data = new float[len][8];
				status = new boolean[len][4];
			}
			for(int i=0; i < data.length; i++) {
				// Layout values are scaled to photo pixels. Example with pRatio 2: {181, 304.5,
				// 1.9921875, −31} gives x 362, y 609, scale 1.9921875·2·1.1 ≈ 4.38 and angle −31.
				// The current values start equal to the base values.
				data[i][0] = abData[subject][position][i*4+0]*pRatio;
				data[i][1] = abData[subject][position][i*4+1]*pRatio;
				data[i][4] = data[i][2] = abData[subject][position][i*4+2]*pRatio*1.1f;
				data[i][5] = data[i][3] = abData[subject][position][i*4+3];
				data[i][6] = 0;
				data[i][7] = 0;
			}
		} else {
			// The file lists the slot count on one line, then four lines per slot: x, y, size and
			// angle, used without pRatio.
			try {
				BufferedReader br;
				String txt;

				br = new BufferedReader(new FileReader(filePath));
				txt = br.readLine(); // the number of faces
				int len = Integer.parseInt(txt);
				faceBm = new Bitmap[len];
				grayBm = new Bitmap[len];
				for(int i=0; i < len; i++) {
					faceBm[i] = null;
					grayBm[i] = null;
				}
				data = new float[len][8];
				status = new boolean[len][4];
				for(int i=0; i < data.length; i++) {
					data[i][0] = Float.parseFloat(br.readLine()); // x
					data[i][1] = Float.parseFloat(br.readLine()); // y
					// The size is divided by 128, the slot's base edge. Example: 256 gives 2 × 1.1
					// = 2.2.
					data[i][4] = data[i][2] = Float.parseFloat(br.readLine())/128f*1.1f; // scale
					data[i][6] = 0;
					data[i][5] = data[i][3] = Float.parseFloat(br.readLine()); // rotate
					data[i][7] = 0;
				}
				br.close();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				// Without its layout the template cannot be filled: nothing is drawn and the screen
				// closes.
				pRatio = 0;
				activity.finish();
			} catch(IOException e) {
				e.printStackTrace();
				pRatio = 0;
				activity.finish();
			}
		}
	}

	/**
	 * The selected parameter is the slot index; it shadows the field, which stays as the touch set
	 * it.
	 */
	public void setFace(int type, int selected, String uri) {
		// The old face and its gray copy are released before the new one is loaded.
		if(faceBm[selected] != null) {
			faceBm[selected].recycle();
			faceBm[selected] = null;
			if(grayBm[selected] != null) {
				grayBm[selected].recycle();
				grayBm[selected] = null;
			}
		}
		// Types below 6 load a bundled asset and use no offset.
		if(type < 6) {//face0.png ~ face5.png
			AssetManager am = getResources().getAssets();
			try {
				InputStream inputStream = am.open("data/face" + type + ".png");
				faceBm[selected] = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			data[selected][7]=0;
		} else {
			// Otherwise the face is decoded from the file, and the file's last byte is read as a
			// signed offset from −128 to 127.
			faceBm[selected] = BitmapFactory.decodeFile(uri);
			try {
				// the last byte of the file holds the offset value
				FileInputStream fis = new FileInputStream(uri);
				// available() serves as the file length here, so the skip lands on the final byte.
				int size = fis.available();
				fis.skip(size-1);
				byte rot = (byte)fis.read();
				data[selected][7] = rot;
				fis.close();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				data[selected][7]=0;
			} catch(IOException e) {
				e.printStackTrace();
				data[selected][7]=0;
			}

		}
		// A new face starts at the slot's base scale and angle with all toggles off, and the
		// controls are reset to match.
		data[selected][4] = data[selected][2];
		data[selected][5] = data[selected][3];
		status[selected][0] = status[selected][1] = status[selected][2] = status[selected][3] = false;
		grayBm[selected] = bitmapToGray(faceBm[selected]);

		menu.setVisibility(View.VISIBLE);
		// Per setScale, progress 50 gives (50 + 50)/100 = 1× the base scale.
		scaleBar.setProgress(50); // 100%
		rotateBar.setProgress(180-(int)data[selected][3]);
		flipXBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
		flipXBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
		flipYBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
		flipYBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
		grayBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
		grayBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
		lineBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
		lineBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
		invalidate();
	}

	/**
	 * Toggles the selected slot's horizontal flip and the button's pressed look. The redraw
	 * happens even with nothing selected.
	 */
	public void setFlipX() {
		if(selected > -1) {
			if(!status[selected][0]) {
				status[selected][0] = true;
				flipXBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
				flipXBtn.setTextColor(Color.WHITE);
			} else {
				status[selected][0] = false;
				flipXBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
				flipXBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
			}
		}
		invalidate();
	}

	/**
	 * Same toggle for the vertical flip.
	 */
	public void setFlipY() {
		if(selected > -1) {
			if(!status[selected][1]) {
				status[selected][1] = true;
				flipYBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
				flipYBtn.setTextColor(Color.WHITE);
			} else {
				status[selected][1] = false;
				flipYBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
				flipYBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
			}
		}
		invalidate();
	}

	/**
	 * Same toggle for grayscale; onDraw then draws grayBm instead of faceBm.
	 */
	public void setGray() {
		if(selected > -1) {
			if(!status[selected][2]) {
				status[selected][2] = true;
				grayBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
				grayBtn.setTextColor(Color.WHITE);
			} else {
				status[selected][2] = false;
				grayBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
				grayBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
			}
		}
		invalidate();
	}

	/**
	 * Same toggle for line mode, which draws the dark border.
	 */
	public void setLine() {
		if(selected > -1) {
			if(!status[selected][3]) {
				status[selected][3] = true;
				lineBtn.setBackgroundResource(R.drawable.buttonstroke_pressed);
				lineBtn.setTextColor(Color.WHITE);
			} else {
				status[selected][3] = false;
				lineBtn.setBackgroundResource(R.drawable.buttonstroke_normal);
				lineBtn.setTextColor(MyUtils.getColor(activity, R.color.brown_color));
			}
		}
		invalidate();
	}

	public void setScale(int progress) {
		if(selected > -1) {
			// Progress 0 gives 0.5×, 50 gives 1× and 100 gives 1.5× the base scale.
			data[selected][4] = ((progress+50)/100f)*data[selected][2];
			invalidate();
		}
	}

	public void setRotate(int progress) {
		if(selected > -1) {
			// Progress 180 gives 0°, 90 gives 90° and 270 gives −90°.
			data[selected][5] = 180-progress;
			invalidate();
		}
	}

	/**
	 * Returns true only when every slot has a face, and also when there are no slots.
	 */
	public boolean isSavePhoto() {
		for(int i=0; i < faceBm.length; i++) {
			if(faceBm[i] == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds a same-size grayscale copy with weights 0.3/0.59/0.11 and keeps each pixel's alpha.
	 * Example: (200, 100, 50) gives 60 + 59 + 5.5 = 124.5, which becomes 124. Falls back to
	 * ARGB_4444 when the source has no config.
	 */
	private Bitmap bitmapToGray(Bitmap src) {
		Bitmap.Config config = src.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_4444;
		}

		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
		int gray;
		int pixel;
		float r, g, b;
		int pixelAlpha;

		for(int x = 0; x < src.getWidth(); x++)	{
			for(int y = 0; y < src.getHeight(); y++) {
				pixel = src.getPixel(x, y);
				pixelAlpha = Color.alpha(pixel);
				r = 0.3f * Color.red(pixel);
				g = 0.59f * Color.green(pixel);
				b = 0.11f * Color.blue(pixel);
				gray = (int) (r + g + b);
				pixel = Color.argb(pixelAlpha, gray, gray, gray);

				dest.setPixel(x, y, pixel);
			}
		}

		return dest;
	}

	/**
	 * Each color row computes c·channel + brightness·alpha + bright, with c = contrast + 1. The
	 * offset keeps mid-gray fixed: contrast 1 gives c = 2 and bright = −127.5, so 127.5 stays put
	 * and 200 becomes 272.5, clamped to 255.
	 */
	private void setContrastBrightness(ColorMatrix cm, float contrast, float brightness) {
		contrast += 1;
		float bright = (-0.5f * contrast + 0.5f) * 255;

		cm.set(new float[]{
				contrast, 0, 0, brightness, bright,
				0, contrast, 0, brightness, bright,
				0, 0, contrast, brightness, bright,
				0, 0, 0, 1, 0
		});
	}
}
