/*
 * Draws a live preview of a wallpaper layout: a stretched background, a character's body and face,
 * an optional name, a menu bar of slots holding option icons, and either a green screen-range
 * rectangle (menuType 0) or red slot frames (menuType 1). Positions come from a 480x800 reference
 * layout multiplied by xDip and yDip, and the slot geometry formula appears in both onDraw and
 * onTouchEvent, so the two must change together. The owning DisplayActivity pushes settings
 * through the setters and reads them back through the getters. Touches go to activity.handler:
 * message 0 with a "position" bundle when a slot is released, and message 1 when a custom-range
 * drag ends.
 */
package bnw.project.wallpaper.layout;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import bnw.project.wallpaper.buddycons.R;

import java.io.IOException;
import java.io.InputStream;

public class DisplayView extends View {

	private DisplayActivity activity;

	// paint
	private Paint paint;
	private Paint namePaint;
	private Paint slotFramePaint;
	private Paint selectedSlotPaint;
	private Paint greenPaint;
	private Paint greenStrokePaint;

	private Bitmap faceBm;
	private Bitmap bodyBm;
	private Bitmap barBm;

	private Bitmap[] menuBm;
	private Bitmap backBm;
	private boolean isName;
	private int menuType;
	private int menuCnt;
	private int screenMode;
	/**
	 * Six slots, each an index into menuBm or -1 for empty; they start at 0, so every slot shows
	 * option0 until set.
	 */
	private int[] slots = new int[6];
	/**
	 * One of 1, 1.2 or 1.5, chosen by setBarSize; it multiplies the bar's width and height.
	 */
	private float barSize = 1;
	/**
	 * Index of the slot pressed in menu mode, or -1 when none.
	 */
	private int selected = -1;
	private boolean isTouched;

	/**
	 * Pixels per reference unit, e.g. a 720-pixel-wide screen gives 720/480 = 1.5.
	 */
	private float xDip;
	private float yDip;

	/**
	 * Width and height in pixels of the custom range rectangle centred on selX/selY; a drag can
	 * only keep them above 300.
	 */
	private int backScale;
	private int beforeScale;
	private int startX;
	private int startY;
	private int selX;
	private int selY;
	private int beforeX;
	private int beforeY;
	/**
	 * A fifth of the canvas on each axis, the margin left around the view when it is shrunk to
	 * 0.6; touches are shifted by it.
	 */
	private int gapX;
	private int gapY;
	private int beforeScaleY;
	private int backScaleY;
	private int canvasH;
	private int canvasW;
	/**
	 * Chosen on ACTION_DOWN: 1 moves the custom rectangle, 0 resizes it.
	 */
	private int mode;

	public DisplayView(DisplayActivity context) {
		super(context);
		setClickable(true);
		this.activity = context;
	
		
		try{
			AssetManager am = context.getAssets();
	        InputStream is;
	         is = am.open("data/back1_0.jpg");
	         backBm = BitmapFactory.decodeStream(is);
	         is.close();
	        
	         is = am.open("data/menuwindow.png");
	         barBm = BitmapFactory.decodeStream(is);
	         is.close();
	         
	         // Eight option icons, indexed by the values stored in slots.
	         menuBm = new Bitmap[8];
	         for(int i=0;i<8;i++){
	        	 is = am.open("data/option" + i + ".png");
	        	 menuBm[i] = BitmapFactory.decodeStream(is);
	        	 is.close();
	         }

	         InputStream face = am.open("data/face0.png");
	         faceBm =BitmapFactory.decodeStream(face);
	         face.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		bodyBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.sbody0_0);
		
 

		xDip = context.getResources().getDisplayMetrics().widthPixels / 480f;
		yDip = context.getResources().getDisplayMetrics().heightPixels / 800f;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		namePaint.setTextSize(25 * xDip);
		namePaint.setTextAlign(Paint.Align.CENTER);
		namePaint.setFakeBoldText(true);
		slotFramePaint = new Paint();
		slotFramePaint.setStyle(Style.STROKE);
		slotFramePaint.setColor(Color.RED);
		slotFramePaint.setStrokeWidth(5);

		selectedSlotPaint = new Paint();
		selectedSlotPaint.setColor(Color.BLACK);
		selectedSlotPaint.setAlpha(100);

		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setAlpha(80);

		greenStrokePaint = new Paint();
		greenStrokePaint.setColor(Color.GREEN);
		greenStrokePaint.setStyle(Style.STROKE);
		greenStrokePaint.setStrokeWidth(5);

		// The custom rectangle starts at 300x300 pixels, centred once the size is known.
		backScale = 300;
		backScaleY = 300;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// background
		canvas.drawBitmap(backBm, new Rect(0, 0, backBm.getWidth(), backBm.getHeight()), new Rect(0, 0,
				canvasW, canvasH), paint);

		if (menuType == 0) {

			// Mode 0 covers a 200-unit band just above the bottom 118 units, mode 1 runs from 50
			// units below the top down to that line, and any other value draws the custom
			// rectangle.
			if (screenMode == 0) {
				canvas.drawRect(
						new Rect(0, canvasH - (int) (118 * yDip), canvasW, canvasH - (int) (318 * yDip)),
						greenPaint);
				canvas.drawRect(new Rect(2, canvasH - (int) (118 * yDip), canvasW - 2, canvasH
						- (int) (318 * yDip)), greenStrokePaint);
			} else if (screenMode == 1) {
				canvas.drawRect(new Rect(0, canvasH - (int) (118 * yDip), canvasW, (int) (50 * yDip)),
						greenPaint);
				canvas.drawRect(new Rect(2, canvasH - (int) (118 * yDip), canvasW - 2, (int) (50 * yDip)),
						greenStrokePaint);
			} else {
				// custom range
				canvas.drawRect(
						new Rect(selX - backScale / 2, selY - backScaleY / 2, selX + backScale / 2, selY
								+ backScaleY / 2), greenPaint);
				canvas.drawRect(new Rect(selX - backScale / 2 + 2, selY - backScaleY / 2, selX + backScale
						/ 2 - 2, selY + backScaleY / 2), greenStrokePaint);
			}
		}

		// body
		canvas.drawBitmap(bodyBm, new Rect(0, 0, bodyBm.getWidth(), bodyBm.getHeight()), new Rect(canvasW / 2
				- (int) (39 * xDip), canvasH - (int) (258 * yDip), canvasW / 2 + (int) (39 * xDip), canvasH
				- (int) (180 * yDip)), paint);
		// face
		canvas.drawBitmap(faceBm, new Rect(0, 0, faceBm.getWidth(), faceBm.getHeight()), new Rect(
				canvasW / 2 - (int) (53 * xDip),
				canvasH - (int) (346 * yDip),
				canvasW / 2 + (int) (53 * xDip),
				canvasH	- (int) (240 * yDip)),
				paint);

		// The name is drawn centred, 360 units above the bottom.
		if (isName)
			canvas.drawText(activity.getResources().getString(R.string.buddycon), canvasW / 2, canvasH - 360 * yDip,
					namePaint);

		// menu bar
		canvas.drawBitmap(barBm, new Rect(0, 0, barBm.getWidth(), barBm.getHeight()), new Rect(
				canvasW / 2 - (int) ((318 - (6 - menuCnt) * 53) / 2 * barSize * xDip),
				canvasH - (int) ((400 + barSize * 55) * yDip),
				canvasW / 2 + (int) ((318 - (6 - menuCnt) * 53) / 2 * barSize * xDip), canvasH - (int) (400 * yDip)),
				paint);

		// The bar is 318 units (six 53-unit slots) minus 53 per unused slot; with menuCnt 4, the
		// half-width is (318-106)/2 = 106 units, slot i starts at centre-(106-i*53) units, and
		// each icon is inset 1.5 units per side from a 64x64 source area.
		for (int i = 0; i < menuCnt; i++) {
			if (slots[i] != -1) {
				canvas.drawBitmap(menuBm[slots[i]], new Rect(0, 0, 64, 64), new Rect(canvasW
						/ 2
						- (int) ((((318 - (6 - menuCnt) * 53) / 2 - i * 53) - 1.5f) * barSize * xDip),
						canvasH - (int) ((402 + 50 * barSize) * yDip), canvasW
								/ 2
								- (int) ((((318 - (6 - menuCnt) * 53) / 2 - i * 53) - 51.5f) * barSize
										* xDip), canvasH - (int) (402 * yDip)), paint);
			}
		}

		// In menu mode, the pressed slot is darkened and every slot gets a red frame, using the
		// same edges as the touch test.
		if (menuType == 1) {
			if (isTouched && selected > -1) {
				canvas.drawRect(new Rect(canvasW / 2
						- (int) (((318 - (6 - menuCnt) * 53) / 2 - selected * 53) * barSize * xDip),
						canvasH - (int) ((400 + barSize * 55) * yDip),
						canvasW
								/ 2
								- (int) (((318 - (6 - menuCnt) * 53) / 2 - (selected + 1) * 53) * barSize
										* xDip), canvasH - (int) (400 * yDip)), selectedSlotPaint);
			}
			for (int i = 0; i < menuCnt; i++) {
				canvas.drawRect(new Rect(canvasW / 2
						- (int) (((318 - (6 - menuCnt) * 53) / 2 - i * 53) * barSize * xDip),
						canvasH - (int) ((400 + barSize * 55) * yDip),
						canvasW
								/ 2
								- (int) (((318 - (6 - menuCnt) * 53) / 2 - (i + 1) * 53) * barSize * xDip),
						canvasH - (int) (400 * yDip)), slotFramePaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		canvasH = h;
		canvasW = w;
		// The centre is seeded only while selX is still 0, so a range set earlier through
		// setCustomRange survives the first layout.
		if (selX == 0) {
			selX = canvasW / 2;
			selY = canvasH / 2;
		}
		gapX = (int) (canvasW * 0.2f);
		gapY = (int) (canvasH * 0.2f);
		invalidate();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setColor(int color) {
		namePaint.setColor(color);
		invalidate();
	}

	public void setIsName(boolean val) {
		isName = val;
		invalidate();
	}

	/**
	 * 0 maps to 1, 1 to 1.2, and any other value to 1.5.
	 */
	public void setBarSize(int val) {
		if (val == 0) {
			barSize = 1;
		} else if (val == 1) {
			barSize = 1.2f;
		} else {
			barSize = 1.5f;
		}
		invalidate();
	}

	public void setMenuCnt(int val) {
		menuCnt = val;
		invalidate();
	}

	public void setSlots(int position, int val) {
		// Values of 8 or more become 6, which keeps the index inside menuBm's eight icons; -1
		// passes through as empty, and position must be 0 to 5.
		if (val >= 8)
			val = 6;
		slots[position] = val;
		invalidate();
	}

	public void setMenuType(int val) {
		// The animation runs only when switching between 0 and a non-zero type; fillAfter keeps
		// the view at 1 or 0.6 scale around its centre once the 200 ms end.
		if (val >= 1 && menuType == 0) {
			ScaleAnimation r = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration(200);
			r.setFillAfter(true);
			startAnimation(r);
		} else if (val == 0 && menuType >= 1) {
			ScaleAnimation r = new ScaleAnimation(1f, 0.6f, 1f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			r.setDuration(200);
			r.setFillAfter(true);
			startAnimation(r);
		}
		menuType = val;
		invalidate();
	}

	public int getScreenRange() {
		return screenMode;
	}

	public void setScreenRange(int val) {
		screenMode = val;
		invalidate();
	}

	/**
	 * Converts stored values into view pixels: the centre moves 14 up, the width becomes
	 * (scaleX+45)*2 and the height (scaleY+146)*2, e.g. scaleX 100 gives 290. Nothing changes when
	 * scaleX is not positive, and no redraw is requested.
	 */
	public void setCustomRange(int x, int y, int scaleX, int scaleY) {
		if (scaleX > 0) {
			selX = x;
			selY = y - 14;
			backScale = (scaleX + 45) * 2;
			backScaleY = (scaleY + 146) * 2;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		if (menuType == 1) {
			// isTouched blocks a second selection until ACTION_UP clears it.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !isTouched) {
				for (int i = 0; i < menuCnt; i++) {
					if (x > canvasW
							/ 2
							- (int) (((318 - (6 - menuCnt) * 53) / 2 - i * 53) * barSize * xDip)
							&& x < canvasW
									/ 2
									- (int) (((318 - (6 - menuCnt) * 53) / 2 - (i + 1) * 53)
											* barSize * xDip) && y > canvasH - (int) ((400 + 55 * barSize) * yDip)
							&& y < canvasH - (int) (400 * yDip)) {
						selected = i;
						isTouched = true;
						invalidate();
						break;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && selected > -1) {
				isTouched = false;
				Bundle data = new Bundle();
				data.putInt("position", selected);
				Message msg = activity.handler.obtainMessage(0);
				msg.setData(data);
				activity.handler.sendMessage(msg);
				selected = -1;
				invalidate();
			}
		} else if (menuType == 0 && screenMode == 2) {
			// Undoes the 0.6 scale applied when menuType is 0: with canvasW 480, gapX is 96, so a
			// touch at 240 maps to (240-96)*1.666 = 239, near the centre.
			x = (int) (1.666f * (x - gapX));
			y = (int) (1.666f * (y - gapY));
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				// Size and position are saved at touch-down, so each move applies the total drag
				// distance to those values.
				beforeScale = backScale;
				beforeScaleY = backScaleY;
				beforeX = selX;
				beforeY = selY;
				if (startX > selX - backScale / 2 && startX < selX + backScale / 2
						&& startY > selY - backScaleY / 2 && startY < selY + backScaleY / 2) {
					mode = 1;
				} else {
					mode = 0;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				int tmp = 0;
				int tmpy = 0;
				if (mode == 0) {
					tmp = beforeScale + (x - startX);
					tmpy = beforeScaleY + (y - startY);
					// If either side would shrink to 300 or less, the move is ignored. The height
					// is capped at the canvas height minus 168 units, which are the 50-unit top
					// and 118-unit bottom margins. A width beyond the canvas becomes the full
					// canvas width only while the height stays under that cap.
					if (tmp <= 300 || tmpy <= 300) {
						break;
					}  else {
						int limitHeight = canvasH - (int) (168 * yDip);
						if (tmp <= canvasW) {
							if (tmpy >= limitHeight) {
								backScale = tmp;
								backScaleY = limitHeight;
							} else {
								backScale = tmp;
								backScaleY = tmpy;
							}
						} else if (tmpy < limitHeight) {
							backScale = canvasW;
							backScaleY = tmpy;
						}
					}
				} else if (mode == 1) {
					selX = beforeX + (x - startX);
					selY = beforeY + (y - startY);
				}

				// The centre is pushed back so the rectangle stays between those 50-unit and
				// 118-unit margins and inside the left and right edges.
				if (selY - backScaleY / 2 < 50 * yDip) {
					selY = backScaleY / 2 + (int) (50 * yDip);
				} else if (selY + backScaleY / 2 > canvasH - 118 * yDip) {
					selY = canvasH - (int) (118 * yDip) - backScaleY / 2;
				}
				if (selX - backScale / 2 < 0) {
					selX = backScale / 2;
				} else if (selX + backScale / 2 > canvasW) {
					selX = canvasW - backScale / 2;
				}
				break;

			case MotionEvent.ACTION_UP:
				activity.handler.sendEmptyMessage(1);
				break;
			}
			invalidate();
		}
		// setClickable(true) makes the superclass consume the events, so MOVE and UP keep arriving
		// after DOWN.
		return super.onTouchEvent(event);
	}

	public int[] getSlots() {
		return slots;
	}

	public int getMenuCnt() {
		return menuCnt;
	}

	public Rect getCustomRange() {
		// The Rect only carries four values, not edges: the centre x, the centre y with the 14
		// restored, and the scaleX and scaleY that setCustomRange would turn back into the same
		// size.
		return new Rect(selX, selY + 14, (backScale - 90) / 2, (backScaleY - 292) / 2);
	}

	/**
	 * All bitmaps are recycled and set to null, so the view must not be drawn after this call.
	 */
	public void destroy(){
		backBm.recycle();
	    backBm = null;
	    faceBm.recycle();
	    faceBm = null;
	    bodyBm.recycle();
	    bodyBm = null;
	    barBm.recycle();
	    barBm = null;
	    for(int i=0;i<8;i++){
	    	menuBm[i].recycle();
	    	menuBm[i] = null;
	    }
	}
}
