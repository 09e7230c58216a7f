/*
 * Lets the user mark a region of a picked picture and saves it as a background image. onCreate
 * loads the picture from the "picuri" extra, first by copying the content stream and then by
 * resolving a file path. It shrinks the picture to a size bound chosen by screenType, GL ES 2
 * support and screen width, then hosts a BackMakeView. Buttons switch between screen-ratio and
 * free-ratio boxes, rotate the picture, and save. Saving runs on a worker thread that takes the
 * view's cropped bitmap, writes it as JPEG under THEME_PREF, copies it to SD_PATH, and reports 0
 * (success) or 1 (failure) to handler, which closes the progress dialog and returns RESULT_OK only
 * on success.
 */
package bnw.project.wallpaper.layout;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackMakeActivity extends BaseActivity 
{
	private MyApp app;
	private BackMakeView cv;
	private SharedPreferences common;
	private Bitmap clipBm;
	private Bitmap selBm;	
	
	/**
	 * Active box mode: 0 keeps the screen aspect ratio, 1 lets width and height change
	 * independently; clicking the already active mode does nothing.
	 */
	private int curPosition; //back : 0, multi back : 1	
	/**
	 * Read from the intent; 1 switches the output name to multiback<n>.bdt and blocks free-ratio
	 * mode.
	 */
	private int screenType; //back : 0, multi back : 1
	private int multiType; //multi back number
	/**
	 * Set when a save starts and cleared by handler on either outcome, so only one save thread
	 * runs at a time.
	 */
	private boolean isPressed;
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		app = (MyApp) getApplicationContext();		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.back_make);
		super.onCreate(savedInstanceState);
		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		findViewById(R.id.back_btn1).getBackground().setAlpha(255);
		findViewById(R.id.back_btn2).getBackground().setAlpha(100);
		// The intent must carry extras, otherwise getExtras() returns null and this line throws.
		screenType = getIntent().getExtras().getInt("screenType"); 
		multiType = getIntent().getExtras().getInt("multiType");
		Uri uri = (Uri) getIntent().getExtras().get("picuri");
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.backlayout);
		// Scale 1 means full resolution; decodeFile halves it on each OutOfMemoryError. If the
		// content copy fails, the path fallback is tried; a null path throws inside decodeFile and
		// yields null.
		selBm = decodeFile(uri, 1);
		if(selBm == null)
			selBm = decodeFile(PathUtils.getPath(this,uri), 1);	
		if(selBm == null)
		{
			Toast.makeText(this, getStr(R.string.pic_error), Toast.LENGTH_SHORT).show();
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			// finish() does not return from onCreate; the else branch is what keeps the view setup
			// from running.
			finish();		
		}
		else
		{	
			ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = manager.getDeviceConfigurationInfo();
			// reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means ES 2.0
			// or later.
			boolean supportES2 = info.reqGlEsVersion >= 0x20000;	
			// Large output (2048x1024) needs screenType 0, ES 2 and a screen wider than 540 px;
			// every other case uses the 1024x512 bound.
			if(screenType == 0 && supportES2 && getResources().getDisplayMetrics().widthPixels > 540) 
			{
				if(selBm.getWidth() > selBm.getHeight() && selBm.getWidth() > 2048 && selBm.getHeight() > 1024)
				{
					float widthScale = 2048.f/selBm.getWidth();
		        	float heightScale = 1024.f/selBm.getHeight();
		        	// The larger ratio is used, so the side closest to its bound lands exactly on
		        	// it and the other side stays above its bound. For example, 4000x1500 gives
		        	// 0.512 and about 0.683, which picks 0.683 and yields about 2730x1024. A
		        	// picture exceeding only one bound is not scaled.
		        	float scaleVal = widthScale > heightScale ? widthScale : heightScale;		         	
		        	Bitmap bm = Bitmap.createScaledBitmap(selBm,(int)(selBm.getWidth()*scaleVal),(int)(selBm.getHeight()*scaleVal),true);
					selBm.recycle();
				    selBm = bm;
				}
				else if(selBm.getWidth() < selBm.getHeight() && selBm.getWidth() > 1024 && selBm.getHeight() > 2048)
				{				
					float widthScale = 1024.f/selBm.getWidth();
		        	float heightScale = 2048.f/selBm.getHeight();
		        	float scaleVal = widthScale > heightScale ? widthScale : heightScale;		         	
		        	Bitmap bm = Bitmap.createScaledBitmap(selBm,(int)(selBm.getWidth()*scaleVal),(int)(selBm.getHeight()*scaleVal),true);
					selBm.recycle();
				    selBm = bm;
				}				
				// Type 0 makes the view scale the saved crop to 2048x1024 or 1024x2048.
				cv = new BackMakeView(this,selBm,0);
				backLayout.addView(cv);
			}
			else
			{				
				if(selBm.getWidth() > selBm.getHeight() && selBm.getWidth() > 1024 && selBm.getHeight() > 512)
				{
					float widthScale = 1024.f/selBm.getWidth();
		        	float heightScale = 512.f/selBm.getHeight();
		        	float scaleVal = widthScale > heightScale ? widthScale : heightScale;		         	
		        	Bitmap bm = Bitmap.createScaledBitmap(selBm,(int)(selBm.getWidth()*scaleVal),(int)(selBm.getHeight()*scaleVal),true);
					selBm.recycle();
				    selBm = bm;
				}
				else if(selBm.getWidth() < selBm.getHeight() && selBm.getWidth() > 512 && selBm.getHeight() > 1024)
				{				
					float widthScale = 512.f/selBm.getWidth();
		        	float heightScale = 1024.f/selBm.getHeight();
		        	float scaleVal = widthScale > heightScale ? widthScale : heightScale;		         	
		        	Bitmap bm = Bitmap.createScaledBitmap(selBm,(int)(selBm.getWidth()*scaleVal),(int)(selBm.getHeight()*scaleVal),true);
					selBm.recycle();
				    selBm = bm;
				}				
				// Type 1 makes the view scale the saved crop to 1024x512 or 512x1024.
				cv = new BackMakeView(this,selBm,1);
				backLayout.addView(cv);
			}
			findViewById(R.id.back_btn1).setOnClickListener(new OnClickListener() 
		    {
            	@Override
            	public void onClick(View v) 
            	{   
            		if(curPosition != 0)
            		{
            			curPosition = 0;
            			findViewById(R.id.back_btn1).getBackground().setAlpha(255);
            			findViewById(R.id.back_btn2).getBackground().setAlpha(100);
            			// setMode also recentres and resets the box, which is why it is skipped
            			// when the mode is unchanged.
            			cv.setMode(false);
            		}
            	}            	
		     });
			findViewById(R.id.back_btn2).setOnClickListener(new OnClickListener() 
		    {
            	@Override
            	public void onClick(View v) 
            	{   
            		if(screenType == 1)
            			Toast.makeText(BackMakeActivity.this,getStr(R.string.cannot_multi_screen), Toast.LENGTH_SHORT).show();		 
            		else
            		{
            			if(curPosition != 1)
                		{
                			curPosition = 1;
                			findViewById(R.id.back_btn1).getBackground().setAlpha(100);
                			findViewById(R.id.back_btn2).getBackground().setAlpha(255);
                			cv.setMode(true);                
                    		// The warning appears each time free mode is entered, until the user
                    		// picks never_show, which stores backWarning2.
                    		if(!common.getBoolean("backWarning2", false))
    		        		{
    		        			new AlertDialog.Builder(BackMakeActivity.this)
    		        			.setTitle(getStr(R.string.warning_back_title))
    		        			.setMessage(getStr(R.string.warning_back))
    		        			.setPositiveButton(getStr(R.string.confirm),
    		    	    			new DialogInterface.OnClickListener() 
    		    	    			{
    		    	    				@Override
    		    	    				public void onClick(DialogInterface dialog,
    		    	    						int which) 
    		    	    				{				
    		    	    				}
    		    	    			}).setNegativeButton(getStr(R.string.never_show),
    		    	    			new DialogInterface.OnClickListener() 
    		    	    			{
    		    	    				@Override
    		    	    				public void onClick(DialogInterface dialog,
    		    	    						int which) 
    		    	    				{
    		    	    					Editor ed = common.edit();
    		                    				ed.putBoolean("backWarning2", true);
    		                    				ed.commit();
    		    	    				}
    		    	    			}).show();
    		        		}
                		}		 
            		}                 		            		
            	}            	
		     });
			findViewById(R.id.back_btn3).setOnClickListener(new OnClickListener() 
		    {
            	@Override
            	public void onClick(View v) 
            	{   
            		if(!isPressed)
            		{
            			isPressed = true;
            			// The dialog cannot be cancelled, so it stays up until handler dismisses
            			// it.
            			pd = ProgressDialog.show(BackMakeActivity.this, "Please wait...", getResources().getString(R.string.txt_face_editor_loading), true, false);
    		      	  	new Thread() 
    		      	  	{
    		      	  		public void run() 
    		      	  		{
    		      	  			// This runs off the UI thread. A non-null result means the view
    		      	  			// has recycled its own picture.
    		      	  			clipBm = cv.getFaceBitmap();    	
    						    if(clipBm != null)
    						    {
    						    	try
    						    	{
    						    		String path = "/back.bdt";
    									if(screenType == 1)
    										path = "/multiback"+multiType+".bdt";
    						    		// mkdir creates only the last directory, so the parent of
    						    		// THEME_PREF must already exist.
    						    		File theme = new File(app.THEME_PREF);
    						    		if(!theme.exists())
    						    			theme.mkdir();      		
    			        				FileOutputStream out = new FileOutputStream(app.THEME_PREF+path);
    					                // The JPEG is written at quality 50, and the crop bitmap
    					                // is freed once it is written.
    					                clipBm.compress(Bitmap.CompressFormat.JPEG, 50, out);
    					                out.close();   		                
    					                clipBm.recycle();
    					                // The SD copy runs only after the local file is closed;
    					                // any exception up to this point reports failure.
    					                app.fileCopy(app.THEME_PREF+ path,app.SD_PATH+ path);
    					                // handler was created on the UI thread, so the dialog and
    					                // finish() calls happen there.
    					                handler.sendEmptyMessage(0);
    						    	}
    						    	catch(Exception e)
    						    	{
    						    		handler.sendEmptyMessage(1);
    						    	}		    		
    						    }
    						    else
    						    {
    						    	handler.sendEmptyMessage(1);
    						    }		      	  			
    		      	  		}
    		      	  	}.start();
            		}	             		            		
            	}     	
		     });
			// Removing the padding while pressed gives visual press feedback. Returning false lets
			// the click listener still receive the tap.
			findViewById(R.id.back_btn3).setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if(event.getAction() == MotionEvent.ACTION_DOWN) 
					{
						v.setPadding(0, 0, 0, 0);
					} 
					else if(event.getAction() == MotionEvent.ACTION_UP)
					{
						v.setPadding(5, 5, 5, 5);
					}
					return false;
				}
            });
			findViewById(R.id.back_btn4).setOnClickListener(new OnClickListener() 
		    {
            	@Override
            	public void onClick(View v) 
            	{   
            		cv.onCCW();	             		            		
            	}            	
		     });
			findViewById(R.id.back_btn5).setOnClickListener(new OnClickListener() 
		    {
            	@Override
            	public void onClick(View v) 
            	{   
            		cv.onCW();	             		            		
            	}            	
		     });   
		}		   
	}	
	/**
	 * On message 1, the dialog closes and isPressed clears, but the activity stays open so the
	 * user can try again.
	 */
	public Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Dismiss errors are swallowed, and pd is nulled either way so a second message cannot
			// dismiss it twice.
			if(pd != null && pd.isShowing())
			{
				try
				{
					pd.dismiss();
				}
				catch(Exception e)
				{					
				}
				finally
				{
					pd = null;				
				}
			}
			isPressed = false;
			if(msg.what == 0)
			{			
				Intent intent = getIntent();		
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	  super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy() 
	{		
		if(selBm != null)
			selBm.recycle();
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}	
	private String getStr(int res)
	{
		return getResources().getString(res);	
	}
	/**
	 * Paths starting with "http" are streamed over HttpURLConnection; all other paths are decoded
	 * from disk. On OutOfMemoryError it retries with inSampleSize doubled (1, 2, 4…), each step
	 * halving both dimensions. Any other exception returns null.
	 */
	private Bitmap decodeFile(String imagePath, int scale) 
	{	
		Bitmap bm = null;
	    try 
	    {	    	
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inSampleSize = scale;
	        o.inDither = true;
	        if(imagePath.startsWith("http"))
	        {
		    	URL url = new URL(imagePath);
		    	HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		    	connection.setDoInput(true);
		    	connection.connect();
		    	InputStream input = connection.getInputStream();
		    	bm = BitmapFactory.decodeStream(input, null, o);
		    	input.close();
	        }
	        else
	        	bm = BitmapFactory.decodeFile(imagePath, o);
	    }
	    catch (OutOfMemoryError e) 
	    {
	    	bm = decodeFile(imagePath,scale*2);
        } 
	    catch (Exception e) 
	    {
	    }
	    return bm;
	}
	/**
	 * Copies the content stream in 4 KB chunks to THEME_PREF/tmp_album.jpg, then decodes that
	 * file. If THEME_PREF does not exist, opening the output throws, the error is printed and null
	 * is returned. An OutOfMemoryError repeats the whole copy with a doubled sample size.
	 */
	private Bitmap decodeFile(Uri data, int scale) 
	{	
		Bitmap bm = null;
	    try 
	    {	    	
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inSampleSize = scale;	        
	        ContentResolver resolver = getContentResolver();
			InputStream cropped = resolver.openInputStream(data);
			OutputStream output = new FileOutputStream(new File(app.THEME_PREF+"/tmp_album.jpg"));
			byte[] buffer = new byte[4096];
			int len;
			while ((len = cropped.read(buffer)) != -1) 
			{
				output.write(buffer, 0, len);
			}
			output.close();
			cropped.close();
			bm = BitmapFactory.decodeFile(app.THEME_PREF+"/tmp_album.jpg", o);
	    }
	    catch (OutOfMemoryError e) 
	    {
	    	bm = decodeFile(data,scale*2);
        } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    return bm;
	}	
}
