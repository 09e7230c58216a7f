/*
 * Draws a picture fitted to the view and a translucent red box over it, and turns touch drags into
 * moving or resizing that box. The picture is scaled so its longer side spans the view width minus
 * 80 px, centred, and rotated in 90-degree steps. The box is always clamped inside the backW x
 * backH area of the rotated picture. getFaceBitmap maps the box back to source pixels, renders
 * that part of the rotated picture and scales it to a fixed output size. onSizeChanged must run
 * before drawing or cropping, since it sets every size the other methods use.
 */
package bnw.project.wallpaper.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class BackMakeView extends View
{
	private Bitmap selBm;	//pic
    private Context mContext;
    private Paint paint;
    private int canvasW, canvasH;	//canvas
    /**
     * rangeW/rangeH stay as the unrotated drawn size; backW/backH are swapped on each rotation.
     */
    private int rangeW, rangeH; //selbm size in canvas 
    private float aspectRatio;	//screen h/w
    private float beforeX, beforeY; //before select pos
    private float selX, selY;	//select pos
    private float beforeScale, beforeScaleY; //before scale
    private float backScale, backScaleY; //scale
    private float startX, startY;	//start touch
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture.
     */
    private int mode;	//0:resize, 1:move
    /**
     * Always 0, 90, 180 or 270.
     */
    private int rotateValue;    
    private int screenType; //0 : large output, 1 : small output    
    private int backW, backH; //back size
    /**
     * When true, box width and height are set independently; when false, height follows width
     * times aspectRatio.
     */
    private boolean backMode;
	
	public BackMakeView(Context context, Bitmap bm, int type) 
	{
		super(context);
		setClickable(true);
		screenType = type;
		selBm = bm;
		mContext = context;
		aspectRatio = (float) getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().widthPixels;
		paint = new Paint();		
	    paint.setColor(Color.RED);
	    paint.setAlpha(100); 
	}
	@Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);      
        try
        {
        	canvas.save();
        	// Only the picture is rotated; the box is drawn after restore, so it stays
        	// axis-aligned.
        	canvas.rotate(rotateValue, canvasW/2, canvasH/2);
            canvas.drawBitmap(selBm, new Rect(0, 0, selBm.getWidth(), selBm.getHeight()), new Rect((canvasW - rangeW)/2, (canvasH - rangeH)/2, rangeW+(canvasW - rangeW)/2, rangeH+(canvasH - rangeH)/2), null);
            canvas.restore();
            canvas.drawRect(new Rect((int)(selX - backScale/2.f),(int)(selY - backScaleY/2.f),(int)(selX + backScale/2.f),(int)(selY + backScaleY/2.f)),paint);
        }
        catch(RuntimeException e)
        {
        }
	}
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() ) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				startX = x;
				startY = y;
				beforeScale = backScale;
				beforeScaleY = backScaleY;
				beforeX = selX;
				beforeY = selY;
				// A press strictly inside the box moves it; anywhere else starts a resize measured
				// from this point.
				if(startX > selX - backScale/2.f && startX < selX + backScale/2.f && startY > selY - backScaleY/2.f && startY < selY + backScaleY/2.f)				
					mode = 1;
				else
					mode = 0;
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{					
				if(mode == 0)
				{					
					if(!backMode)
					{
						// The width grows by the horizontal drag, and a result of 0 or less is
						// ignored. If the derived height would pass backH, the height is pinned to
						// backH and the width derived from it. For example, with ratio 1.78, backW
						// 1000 and backH 560, tmp 400 gives 560 high by about 315 wide. Past
						// backW, the width snaps to backW only if that height still fits.
						float tmp = beforeScale + (x - startX);
						if(tmp <= 0) break;
						else if(tmp <= backW)
						{
							if(tmp*aspectRatio > backH)
							{
								backScaleY = backH;
								backScale = backScaleY*(1/aspectRatio);
							}
							else
							{
								backScale = tmp;
								backScaleY = backScale*aspectRatio;
							}
						}						
						else if(tmp*aspectRatio < backH)
						{
							backScale = backW;
							backScaleY = backScale*aspectRatio;							
						}
					}
					else
					{
						float tmp = beforeScale + (x - startX);
						float tmpy = beforeScaleY + (y - startY);
						if(tmp <= 0 || tmpy <= 0) break;
						else if(tmp <= backW)
						{
							// At or over backH, only the height is pinned and the width keeps its
							// previous value.
							if(tmpy >= backH)
							{
								backScaleY = backH;
							}
							else
							{
								backScale = tmp;
								backScaleY = tmpy;
							}
						}						
						else if(tmpy < backH)
						{
							backScale = backW;							
						}						
					}					
				}
				else if(mode == 1)
				{
					selX = beforeX + (x - startX);
					selY = beforeY + (y - startY);					
					
				}
				// gapX/gapY are the offsets of the centred picture area. The box centre is pushed
				// back so each edge stays inside that area.
				int gapX = (canvasW - backW)/2;
				int gapY = (canvasH - backH)/2;
				if(selX + backScale/2.f > backW+gapX)
					selX = backW+gapX - backScale/2.f;
				else if(selX - backScale/2.f < gapX)
					selX = gapX + backScale/2.f;
				if(selY + backScaleY/2.f > backH+gapY)
					selY = backH+gapY - backScaleY/2.f;
				else if(selY - backScaleY/2.f < gapY)
					selY = gapY + backScaleY/2.f;
			}
			break;
		}		
		invalidate();
		return super.onTouchEvent(event);		
	}
	public Bitmap getFaceBitmap()
	{
		Bitmap convertBm = null;
		try
		{
			float actualScale;
			if(selBm.getWidth() > selBm.getHeight())
				actualScale = 1/((float)(canvasW - 80) / selBm.getWidth());
			else
				actualScale = 1/((float)(canvasW - 80) / selBm.getHeight());
			float gapX = (canvasW - backW)/2.f;
			float gapY = (canvasH - backH)/2.f;			 
			int x = (int)((selX - backScale/2.f - gapX)*actualScale);
			int y = (int)((selY - backScaleY/2.f - gapY)*actualScale);			
			int width = (int)(backScale*actualScale);
			int height = (int)(backScaleY*actualScale);
			// A box of zero width or height after scaling returns null.
			if(width > 0 && height > 0) // for unexpected value
			{
				SharedPreferences common = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
				Editor ed = common.edit();
				// The source-pixel crop size is stored under "Width" and "Height" in the shared
				// preferences.
				ed.putInt("Width", width);
		        ed.putInt("Height", height);
		        ed.commit();
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setFilterBitmap(true);
				mPaint.setDither(true);
				Bitmap bm = null;
				try
				{
					bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);			
				}
				catch(OutOfMemoryError e)
				{					
					return null;
				}				
				Canvas canvas = new Canvas(bm);
				Matrix m = new Matrix();					
				// Each translation places the crop region of the rotated picture at the bitmap
				// origin after the canvas rotates about the crop's centre.
				if(rotateValue == 0)
					m.preTranslate(-x,-y);	
				else if(rotateValue == 90)
					m.preTranslate(-y-(height-width)/2.f,-(selBm.getHeight()-width-x)+(height-width)/2.f);
				else if(rotateValue == 180) 
					m.preTranslate(-(selBm.getWidth()-width - x),-(selBm.getHeight()-height - y));	
				else if(rotateValue == 270)
					m.preTranslate(-(selBm.getWidth()-height-y)-(height-width)/2.f,-x+(height-width)/2.f);
				canvas.rotate(rotateValue,width/2.f , height/2.f);	
				canvas.drawBitmap(selBm, m, mPaint);
				// After a successful crop the view no longer holds a picture, so cropping or
				// redrawing again cannot work.
				selBm.recycle();
				selBm = null;
				// The output size is fixed whatever the box shape; a square crop takes the
				// portrait size.
				if(screenType == 0)
				{
					if(bm.getWidth() > bm.getHeight())
						convertBm = Bitmap.createScaledBitmap(bm, 2048, 1024, true);
					else
						convertBm = Bitmap.createScaledBitmap(bm, 1024, 2048, true);
				}
				else
				{
					if(bm.getWidth() > bm.getHeight())
						convertBm = Bitmap.createScaledBitmap(bm, 1024, 512, true);
					else
						convertBm = Bitmap.createScaledBitmap(bm, 512, 1024, true);				
				}
				// createScaledBitmap can return the same object when the size already matches, so
				// only a distinct bitmap is freed.
				if(convertBm != bm)
					bm.recycle();
			}			
		}	
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		catch(OutOfMemoryError e)
		{
			return null;
		}
		return convertBm;
	}
	/**
	 * Recentres the box and resets it to 100x100 in free mode, or 100 wide by 100·aspectRatio high
	 * otherwise.
	 */
	public void setMode(boolean mode)
	{		
		selX = canvasW/2;
		selY = canvasH/2;
		if(mode)
		{
			backMode = true;
			backScale = 100;
			backScaleY = 100;
		}
		else
		{
			backMode = false;
			backScale = 100;
			backScaleY = backScale*aspectRatio;
		}
		invalidate();
	}
	public void onCW()
	{
		rotateValue += 90;
		if(rotateValue >= 360) rotateValue = 0;
		// The rotated picture's area swaps its sides, and the box is reset to fit the new area.
		int oldW = backW;
		backW = backH;
		backH = oldW;
		setMode(backMode);
		invalidate();
	}
	public void onCCW()
	{
		rotateValue -= 90;
		// Wraps the angle, so 0 − 90 becomes 270.
		if(rotateValue < 0) rotateValue += 360;
		int oldW = backW;
		backW = backH;
		backH = oldW;
		setMode(backMode);
		invalidate();
	}	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		canvasW = w;
		canvasH = h; 
		
		float actualScale;
		if(selBm.getWidth() > selBm.getHeight()) //adjust screen
		{
			// Wide pictures fit their width, and tall ones fit their height, to canvasW − 80. For
			// example, a 1000x2000 picture on a 1080 canvas becomes 500x1000.
			actualScale = (float) (canvasW - 80) / selBm.getWidth();
			rangeW = backW = (int) (selBm.getWidth()*actualScale);
			rangeH = backH = (int) (selBm.getHeight()*actualScale);
		}
		else
		{
			actualScale = (float) (canvasW - 80) / selBm.getHeight();
			rangeW = backW = (int) (selBm.getWidth()*actualScale);
			rangeH = backH = (int) (selBm.getHeight()*actualScale);
		}
		// Runs once sizes are known, so the box starts centred in the new canvas.
		setMode(backMode);
	}



}
