/*
 * The activity runs in one of two modes, chosen by the "idx" intent extra. With an index, it edits
 * a character already saved in app.saveAddr: it shows the picture, switches body between 10 and
 * 11, picks a screen from 0 to 7, and can ask the caller to delete the entry. Without an index, it
 * loads a list from the server on a background thread, shows it in a horizontal list, and previews
 * the selected row. On confirm it downloads that row's files into app.THEME_PREF and appends a new
 * SaveAddr. Worker threads report back only through handler codes: 0 list loaded, 1 download done,
 * 20 finish, 100 failure, 101 preview ready.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.HorizontalListView;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlusFriendActivity extends BaseActivity{
	
	private MyApp app;
	
	/**
	 * Id of the row being added, copied from column 0 of the selected row before the download
	 * thread starts. downloadFromURL and handler cases 1 and 20 read it to name files and the time
	 * key.
	 */
	private int seq;
	
	/**
	 * Order matters: indexes 0 and 1 are used only when adding, and index 2 only when editing. The
	 * loop in onCreate and later lookups by index rely on this order.
	 */
	private final int[] buttonId = {
			R.id.button_help, R.id.button_plus_ok, R.id.button_plus_screen };
	
	/**
	 * Each element is itself a JSONArray. The code reads column 0 as the id, columns 1 to 3 into
	 * name, phone and email, and column 4 as the "new" badge flag.
	 */
	private JSONArray friendList;	
	/**
	 * Position of the selected row. It starts at 0, so the first row is selected before any tap.
	 */
	private int tmpFriendStatus;
	private MyFriendAdapter myFriendAdapter;
	private DisplayImageOptions options;
	/**
	 * One flag per row of friendList, set in handler case 0. A flag is false when a saved entry
	 * with body 10 or above already uses that row's id as its face.
	 */
	private boolean[] isPossible;
	
	/**
	 * When editing, this is the object held in app.saveAddr, so field writes change the app's list
	 * directly. When adding, handler case 1 replaces it with a new entry.
	 */
	private SaveAddr saveAddr = null;
	/**
	 * Set once something is saved. It decides whether the back key returns RESULT_OK with extras.
	 */
	private boolean changeList;
	/**
	 * Written by network callback threads and shown, swapped and recycled on the main thread in
	 * handler case 101 and in onDestroy.
	 */
	private Bitmap previewBm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plus_main);
		
		// Images are cached in memory only, never on disk. RGB_565 uses two bytes per pixel
		// instead of four.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(null).showImageForEmptyUri(null)
		.showImageOnFail(null).cacheInMemory(true)
		.cacheOnDisc(false).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		boolean isStatus = true;
		
		// The default of -1 marks add mode. Any other value indexes app.saveAddr and must be in
		// range.
		int idx = getIntent().getIntExtra("idx", -1);

		if(idx == -1)
			isStatus = false;
		else 
			saveAddr = app.saveAddr.get(idx);

		for(int i=0;i<buttonId.length;i++){

			// In add mode index 2 is skipped; in edit mode indexes 0 and 1 are skipped. Only
			// buttons that stay visible get the press feedback.
			if( (isStatus == false && i == 2) || (isStatus == true && i < 2))
				continue;
	
			Button button = (Button)findViewById(buttonId[i]);
			button.setOnTouchListener(new OnTouchListener() {
	
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundResource(R.drawable.buttonshape_pressed);
						((Button)v).setTextColor(Color.WHITE);
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						v.setBackgroundResource(R.drawable.buttonshape_normal);
						((Button)v).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.brown_color));
					}
					// Returning false leaves the event unconsumed, so the click listeners set
					// below still fire.
					return false;
				}
			});		
		}

		
		if(isStatus){
			ImageView imgView = (ImageView)findViewById(R.id.plus_imgview);
			app.imageLoader.displayImage(app.dataUrl + "plus/" + saveAddr.face + "_kr.jpg", imgView, options);
	
			// Body 10 highlights the "off" button; any other value highlights "on".
			if(saveAddr.body==10){
				findViewById(R.id.button_plus_popup_off).setBackgroundResource(R.drawable.buttonshape_pressed);
				((Button)findViewById(R.id.button_plus_popup_off)).setTextColor(Color.WHITE);
			}else{
				findViewById(R.id.button_plus_popup_on).setBackgroundResource(R.drawable.buttonshape_pressed);
				((Button)findViewById(R.id.button_plus_popup_on)).setTextColor(Color.WHITE);
			}

			

			// Screen 0 shows the all-screens label. Other values look up a string resource by name
			// at runtime; for example, screen 3 resolves to the string named "screen3".
			if(saveAddr.screen == 0) ((TextView)findViewById(buttonId[2])).setText(getStr(R.string.all_screen));
			else{
				int resId = getResources().getIdentifier("screen"+saveAddr.screen, "string", getPackageName());
				((TextView)findViewById(buttonId[2])).setText(getStr(resId));							
			}
			
			((TextView)findViewById(R.id.title_txt)).setText(saveAddr.name);
			
			// Hides the add-mode list and buttons and shows the status and delete panels instead.
			findViewById(R.id.plus_face).setVisibility(View.GONE); 
			findViewById(buttonId[0]).setVisibility(View.GONE); 
			findViewById(buttonId[1]).setVisibility(View.GONE);
			
			findViewById(R.id.plus_status).setVisibility(View.VISIBLE);
			findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);

			((RTextView)findViewById(R.id.delete_btn)).setOnTouchListener(new OnTouchListener() {
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundColor(Color.WHITE);
						((RTextView)v).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.pink_color));
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						v.setBackgroundColor(MyUtils.getColor(PlusFriendActivity.this, R.color.pink_color));
						((RTextView)v).setTextColor(Color.WHITE);						
					}
					return false;
				}
			});		
			
			
			((RTextView)findViewById(R.id.delete_btn)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(PlusFriendActivity.this)
					.setMessage(R.string.delete_question)				 
					.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							app.sendAnalasticJni("ui_action", "button_plus", "name");
							
							// The launching intent is reused as the result. The entry is not
							// removed here; the caller receives isDelete=true and the key and must
							// remove it itself.
							Intent intent = getIntent();
							intent.putExtra("isDelete", true);
							intent.putExtra("key", saveAddr.key);
							setResult(RESULT_OK, intent);

							finish();
						}
		
						
					}).setNegativeButton(getStr(R.string.cancel),new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0,
								int arg1) {
						}
					}).show();					
				}
				
			});
			
			((Button)findViewById(buttonId[2])).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Seven numbered screens plus "all" make eight choices. A choice's index is
					// the same number stored in saveAddr.screen.
					int tmpScreen = 7;
					
					final String[] list = new String[tmpScreen+1];
					list[0] = getStr(R.string.all_screen);
					
					for(int i=1;i<=tmpScreen;i++){
						int resId = getResources().getIdentifier("screen"+i, "string", getPackageName());
						list[i] = getStr(resId);						
					}
					
					new AlertDialog.Builder(PlusFriendActivity.this)
					.setTitle(getStr(R.string.select_screen))
					.setSingleChoiceItems(list, saveAddr.screen, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each pick is saved at once and the app refresh flags are raised. The
							// label is then rebuilt the same way as in the setup above.
							saveAddr.screen = which;
							changeList = true;
							app.saveCharData(PlusFriendActivity.this);
							app.refreshChar = true;
							app.refreshMode = true;							

							if(saveAddr.screen == 0) ((TextView)findViewById(buttonId[2])).setText(getStr(R.string.all_screen));
							else{
								int resId = getResources().getIdentifier("screen"+saveAddr.screen, "string", getPackageName());
								((TextView)findViewById(buttonId[2])).setText(getStr(resId));							
							}
							
							dialog.dismiss();
						}
					})
					.show();
				}
			});
			

			((Button)findViewById(R.id.button_plus_popup_on)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The guard skips saving and restyling when body is already 11. Tapping the
					// active button does nothing.
					if(saveAddr.body != 11){
					saveAddr.body = 11;
					app.saveCharData(PlusFriendActivity.this);
					app.refreshChar = true;
					app.refreshMode = true;
					
					findViewById(R.id.button_plus_popup_on).setBackgroundResource(R.drawable.buttonshape_pressed);
					((Button)findViewById(R.id.button_plus_popup_on)).setTextColor(Color.WHITE);
	
					findViewById(R.id.button_plus_popup_off).setBackgroundResource(R.drawable.buttonshape_normal);
					((Button)findViewById(R.id.button_plus_popup_off)).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.gray_color));
					}
				}
			});
			
			((Button)findViewById(R.id.button_plus_popup_off)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mirrors the "on" button: it sets body to 10 and swaps which button looks
					// pressed.
					if(saveAddr.body != 10){
	
					saveAddr.body = 10;
					app.saveCharData(PlusFriendActivity.this);
					app.refreshChar = true;
					app.refreshMode = true;
					
					findViewById(R.id.button_plus_popup_off).setBackgroundResource(R.drawable.buttonshape_pressed);
					((Button)findViewById(R.id.button_plus_popup_off)).setTextColor(Color.WHITE);
	
					findViewById(R.id.button_plus_popup_on).setBackgroundResource(R.drawable.buttonshape_normal);
					((Button)findViewById(R.id.button_plus_popup_on)).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.gray_color));
				}
				}
			});
			
		}else{
			app.sendAnalasticJni("main_menu", "plusfriend", null);

			final SharedPreferences common = getSharedPreferences(
					getPackageName(), Activity.MODE_PRIVATE);

			// The tutorial overlay shows on first visit. Tapping it stores Tutorial6=true, so it
			// never appears automatically again.
			if(!common.getBoolean("Tutorial6", false)){
				final Button view = new Button(this);
				view.setBackgroundResource(R.drawable.tuto_plus);
				((FrameLayout)findViewById(R.id.main_layout)).addView(view);
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
			            SharedPreferences.Editor editor = common.edit();
			            editor.putBoolean("Tutorial6", true);
			            editor.commit();
						((ViewManager)v.getParent()).removeView(v);						
					}
				});
			}
			
			((Button)findViewById(buttonId[0])).setOnClickListener(new OnClickListener() {
	
					
				// The help button shows the same overlay but does not touch the Tutorial6 flag.
				@Override
				public void onClick(View v) {
					final Button view = new Button(PlusFriendActivity.this);
					view.setBackgroundResource(R.drawable.tuto_plus);
					((FrameLayout)findViewById(R.id.main_layout)).addView(view);
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((ViewManager)v.getParent()).removeView(v);						
						}
					});				
				}
			});
			
			((Button)findViewById(buttonId[1])).setOnClickListener(new OnClickListener(){
			
				@Override
				public void onClick(View v) {
					try{
						// If friendList has not loaded yet, getting the row throws. The catch then
						// shows the server failure alert through code 100.
						seq = friendList.getJSONArray(tmpFriendStatus).getInt(0);
						LoadingDialog.show(PlusFriendActivity.this, 1);

						// The download runs off the main thread because it does network and file
						// work. Its outcome comes back as code 1 or code 100.
						new Thread(){
							public void run(){
								if(downloadFromURL(app.dataUrl + "plus/", "plus" + seq)){
									handler.sendEmptyMessage(1);								
								}else handler.sendEmptyMessage(100);
							}
						}.start();									
					}catch(Exception e){
						e.printStackTrace();
						handler.sendEmptyMessage(100);								
					}
				}
			
			});
			
			LoadingDialog.show(this, 0);
			new Thread(){
				public void run(){
					String result = HTTPConnector.send(app.infoUrl+"plusfriend_list.php?nation="+getStr(R.string.plus_nation), null);
					// An empty response is treated as a server failure before any JSON parsing is
					// tried.
					if(result.length() == 0){
						handler.sendEmptyMessage(100);
						return;
					}
					try{
						JSONObject storeData = new JSONObject(result);
						friendList = storeData.getJSONArray("list");
						handler.sendEmptyMessage(0);
					}catch(Exception e){
						e.printStackTrace();
						handler.sendEmptyMessage(100);
					}
				}
			}.start();
		}		
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper. Every
	 * case below may touch views.
	 */
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			switch(msg.what){
			// Final step after a successful add. It stores a time twelve hours ahead under
			// "plus"+seq+"Time"; for example, seq 5 uses the key "plus5Time". It then returns
			// changeFace=false and changeList=true.
			case 20:				
				app.refreshChar = true;
				app.refreshMode = true;							
				
				changeList = true;							
				
				Intent intent = getIntent();
				intent.putExtra("changeFace", false);
				intent.putExtra("changeList", changeList);							
				setResult(RESULT_OK, intent);
				
				SharedPreferences common = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = common.edit();
				editor.putLong("plus"+seq+"Time", System.currentTimeMillis()+AlarmManager.INTERVAL_HALF_DAY);
				editor.commit();
				
				finish();
				break;
			// Runs once the list has loaded. It flags rows already taken, previews row 0, and
			// attaches the adapter.
			case 0:
				if(friendList.length() > 0){
					isPossible = new boolean[friendList.length()];
					
					try{
						for(int j=0;j<friendList.length();j++){
							isPossible[j] = true;
							for(int i=0;i<app.saveAddr.size();i++){
								SaveAddr r = app.saveAddr.get(i);
								// Entries with body below 10 are ignored. Only entries set to 10
								// or 11 can block a row.
								if(r.body < 10) continue;
								
								if(friendList.getJSONArray(j).getInt(0) == r.face){ 
									isPossible[j] = false;
									break;
								}
							}					
						}
						
						// Row 0 is selected first, so the confirm button's state is set from its
						// flag.
						if(isPossible[0] == false){
							((Button)findViewById(R.id.button_plus_ok)).setEnabled(false);
							((Button)findViewById(R.id.button_plus_ok)).setText(getStr(R.string.already_friend));
							((Button)findViewById(R.id.button_plus_ok)).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.darkgray_color));														
						}
						
						final String url = app.dataUrl + "plus/" + friendList.getJSONArray(0).getInt(0) + "_" + getStr(R.string.plus_nation)+".jpg";
						new Thread(){
							public void run(){
								final String[] allowedContentTypes = new String[] {
										".*"
								};
								// SyncHttpClient blocks and calls the handler on the calling
								// thread, so it needs its own worker thread here.
								SyncHttpClient client = new SyncHttpClient();
								client.get(url, 
										new BinaryHttpResponseHandler(allowedContentTypes) {
										    @Override
										    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
										    	// Successfully got a response
										    	previewBm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
										    	// previewBm is assigned before code 101 is posted,
										    	// so the main thread finds the new bitmap when it
										    	// runs.
										    	handler.sendEmptyMessage(101);
										    }
										    @Override
										    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
										        // Response failed :(
										    	handler.sendEmptyMessage(100);
											}
										});
							}
						}.start();
					}catch(Exception e){
						e.printStackTrace();
						handler.sendEmptyMessage(100);
					}
				} else {
					// With an empty list no preview is fetched. The adapter is still attached,
					// with zero rows.
					LoadingDialog.dismiss();
				}
				
				myFriendAdapter = new MyFriendAdapter();
				HorizontalListView faceListView = (HorizontalListView)findViewById(R.id.plus_face);
				faceListView.setAdapter(myFriendAdapter);

				faceListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View v, int pos, long id) {
						// Tapping the row already selected does nothing. Otherwise the marker
						// moves, the button state follows isPossible, and a new preview is
						// fetched.
						if(tmpFriendStatus != pos){
							tmpFriendStatus = pos;
							myFriendAdapter.notifyDataSetChanged();
							
							if(isPossible[tmpFriendStatus] == false){
								((Button)findViewById(R.id.button_plus_ok)).setEnabled(false);
								((Button)findViewById(R.id.button_plus_ok)).setText(getStr(R.string.already_friend));
								((Button)findViewById(R.id.button_plus_ok)).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.darkgray_color));														
							}else{
								((Button)findViewById(R.id.button_plus_ok)).setEnabled(true);
								((Button)findViewById(R.id.button_plus_ok)).setText(getStr(R.string.make_friend));
								((Button)findViewById(R.id.button_plus_ok)).setTextColor(MyUtils.getColor(PlusFriendActivity.this, R.color.brown_color));														
							}
							
							LoadingDialog.show(PlusFriendActivity.this, 0);	
							
							new Thread(){
								public void run(){
									try{
								
										final String[] allowedContentTypes = new String[] {
												".*"
										};
										SyncHttpClient client = new SyncHttpClient();
										client.get(app.dataUrl + "plus/" + friendList.getJSONArray(tmpFriendStatus).getInt(0) +"_kr.jpg", 
												new BinaryHttpResponseHandler(allowedContentTypes) {
												    @Override
												    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
												    	// Successfully got a response. The picture shown is recycled
												    	// on the main thread once the new one replaces it.
												    	Message shown = handler.obtainMessage(101, previewBm);
												    	previewBm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
												    	handler.sendMessage(shown);
												    }
												    @Override
												    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
												        // Response failed :(
												    	handler.sendEmptyMessage(100);
													}
												});
									}catch(Exception e){
										handler.sendEmptyMessage(100);
									}
								}		
							}.start();							
						}
					}
				});
				
				break;
			// The download finished. This builds the new saved entry from the selected row.
			case 1:
				LoadingDialog.dismiss();
				
				try{
					saveAddr = new SaveAddr();
					
					// pick the lowest key not yet used by a saved character
					for(int i=0;;i++){
						// Example: with saved keys 0, 1 and 3, the loop finds 0 and 1 taken and
						// stops at 2. The loop always ends, because the list is finite.
						boolean isExist = false;
						for(int j=0;j<app.saveAddr.size();j++){
							if(app.saveAddr.get(j).key == i){
								isExist = true;
								break;
							}
						}
						if(isExist == false){
							saveAddr.key = i;
							break;
						}
					}
					
					// Columns 1, 2 and 3 of the selected row become name, phone and email. A
					// missing column throws, and the entry is not added.
					saveAddr.name = friendList.getJSONArray(tmpFriendStatus).getString(1);
					saveAddr.phone = friendList.getJSONArray(tmpFriendStatus).getString(2);
					saveAddr.email = friendList.getJSONArray(tmpFriendStatus).getString(3);
					saveAddr.face = seq;
					saveAddr.isSlot = 1;
					// Body 10 is the state the edit screen shows as "off".
					saveAddr.body = 10;
					// The entry's own position in app.saveAddr once it is added at the end.
					saveAddr.idx = app.saveAddr.size();
					
					app.setCharImage(PlusFriendActivity.this, false, true, saveAddr.key, saveAddr.face, 0, 0);
					app.saveAddr.add(saveAddr);
					app.saveCharData(PlusFriendActivity.this);
					// Finishing goes through code 20, which sets the result extras and the time
					// stamp.
					handler.sendEmptyMessage(20);
					
				}catch(Exception e){
				
					// On failure the loading dialog is already dismissed and no alert is shown;
					// the activity stays open.
					e.printStackTrace();	
					
				}
				
				break;
			case 100:
				// Every failure path shares this case: close the loading dialog and show the
				// server error alert.
				LoadingDialog.dismiss();
				LoadingDialog.showAlert(PlusFriendActivity.this, R.string.failed_server);		
				break;
			case 101:
				((ImageView)findViewById(R.id.plus_imgview)).setImageBitmap(previewBm);
				// msg.obj carries the bitmap shown before the swap, or null for the first preview.
				// It is recycled only if it differs from the one now displayed.
				if(msg.obj != null && msg.obj != previewBm) ((Bitmap) msg.obj).recycle();
				LoadingDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Runs on the download thread. It reads a list of action ids from the .tda header, fetches
	 * each required action file, then saves the full .tda as plusfriend<seq>.tda with a device-id
	 * prefix and the image as plusfriend<seq>.fpg. It returns false on any exception.
	 */
	private boolean downloadFromURL(String strImageURL,String name) {
		
		int progressTotal = 0;
		int[] idx = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		LoadingDialog.setProgress(progressTotal);
		try {
			// The cipher is set up before any request. If the key bytes are not a valid AES key
			// length, init throws and the method returns false without downloading.
			Key skey = new SecretKeySpec(app.encrypt3.getBytes(), "AES/ECB/PKCS5Padding");
			Cipher cipher = Cipher.getInstance("AES");			 
			cipher.init(Cipher.ENCRYPT_MODE, skey);	
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet request = new HttpGet(strImageURL+name+".tda");
			HttpResponse result = httpclient.execute(request);
			HttpEntity resultEntity = result.getEntity();
			
			// header: number of action ids, then each id as two bytes
			in = new BufferedInputStream(resultEntity.getContent());
			
			// Casting to byte makes header values 128 to 255 negative, so only counts from 1 to
			// 127 read any ids.
			int num = (byte)in.read();
			if(num > 0){
				idx = new int[num];
				
				for(int i=0;i<idx.length;i++){
					// Each id is two bytes, high byte first; for example, bytes 0x01 and 0x2C give
					// 300.
					idx[i] = ((byte)in.read())<<8 & 0xff00;
					idx[i] |= ((byte)in.read())&0xff;
				}
			}
				
			// The header stream is closed here. The same .tda is requested again in full further
			// down.
			in.close();
	
			if(num > 0){
				for(int i=0;i<idx.length;i++){
					// Ids below 5, and 8, 11 and 15, are not downloaded; each one only advances
					// the progress by 10.
					if(idx[i] < 5 || idx[i] == 8 || idx[i] == 11 || idx[i] == 15){
						progressTotal += 10;
						LoadingDialog.setProgress(progressTotal);
						continue;						
					}
					request = new HttpGet(app.dataUrl+"body3_0/action/action"+idx[i]+".dat");
			    	result = httpclient.execute(request);
			    	resultEntity = result.getEntity();
			    	in = new BufferedInputStream(resultEntity.getContent());
		
			    	File outfile = new File(app.THEME_PREF+"/action"+idx[i]+".dat");
			    	out = new BufferedOutputStream(new FileOutputStream(outfile));
			    	long totalByte = resultEntity.getContentLength();
			    	long curSize = 0;
		
			    	byte[] temp_buf = new byte[4096];
			    	int len =0;
			    	// With a known length, reading continues until curSize reaches totalByte.
			    	// Progress is i*10 plus a tenth of the file's share; for example, i=2 with
			    	// 2048 of 4096 bytes gives 20 + 5 = 25.
			    	if( totalByte > -1 ){
						while( totalByte > curSize )
						{
							len = in.read( temp_buf );
		
							curSize += len;
							progressTotal = i*10 + (int)((double)curSize/totalByte*10.0);
							LoadingDialog.setProgress(progressTotal);
							out.write( temp_buf, 0, len );
						}
					}else if( totalByte == -1 ){
		
						len = 0;
						while( ( len = in.read( temp_buf ) ) != -1 )
						{
							curSize += len;
							out.write( temp_buf, 0, len );
						}
						progressTotal = i*10 + 10;
						LoadingDialog.setProgress(progressTotal);
					}
					out.flush();
					out.close();
					in.close();
					LoadingDialog.setProgress(i + 1);
				}
			}else{
				// A header with no ids moves progress straight to 50.
				progressTotal = 50;
				LoadingDialog.setProgress(progressTotal);
			}
			
			
			// The whole .tda is fetched again here, this time to be saved locally.
			request = new HttpGet(strImageURL+name+".tda");
	    	result = httpclient.execute(request);
	    	resultEntity = result.getEntity();
	    	in = new BufferedInputStream(resultEntity.getContent());

	    	File outfile = new File(app.THEME_PREF + "/plusfriend"+seq+".tda");
	    	out = new BufferedOutputStream(new FileOutputStream(outfile));
			
	    	// prefix the file with the encrypted device id and its length
	    	byte[] encrypt = cipher.doFinal(app.getDeviceId(this).getBytes());
	    	// OutputStream.write(int) keeps only the low byte, so the length prefix is one byte.
	    	// For example, a 32-byte ciphertext writes 32 followed by those 32 bytes.
	    	out.write(encrypt.length);
	    	out.write(encrypt);
	    	
	    	long totalByte = resultEntity.getContentLength();
	    	long curSize = 0;

	    	byte[] temp_buf = new byte[4096];
	    	int len =0;
	    	if( totalByte > -1 ){
				while( totalByte > curSize )
				{
					len = in.read( temp_buf );

					curSize += len;
					// This file fills progress from 70 to 90.
					LoadingDialog.setProgress((int)((double)curSize/totalByte*20.0)+70);
					
					out.write( temp_buf, 0, len );
				}
			}else if( totalByte == -1 ){

				len = 0;
				while( ( len = in.read( temp_buf ) ) != -1 )
				{
					curSize += len;
					out.write( temp_buf, 0, len );
				}
				progressTotal = 90;
				LoadingDialog.setProgress(progressTotal);
			}
			out.flush();
			out.close();
			in.close();

			// The "h.png" image is stored under the .fpg name and fills progress from 90 to 100.
			request = new HttpGet(strImageURL+name+"h.png");
			result = httpclient.execute(request);
			resultEntity = result.getEntity();
			totalByte = resultEntity.getContentLength();
			curSize= 0;
			in = new BufferedInputStream(resultEntity.getContent());
			outfile = new File(app.THEME_PREF + "/plusfriend"+seq+".fpg");
			// open a stream to write the image
			out = new BufferedOutputStream(new FileOutputStream(outfile));

			if( totalByte > -1 ){
				while( totalByte > curSize )
				{
					len = in.read( temp_buf );

					curSize += len;
					LoadingDialog.setProgress((int)((double)curSize/totalByte*10.0)+90);

					out.write( temp_buf, 0, len );
				}
			}else if( totalByte == -1 ){

				len = 0;
				while( ( len = in.read( temp_buf ) ) != -1 )
				{
					curSize += len;
					out.write( temp_buf, 0, len );
				}
				progressTotal = 100;
				LoadingDialog.setProgress(progressTotal);
			}
			
			// One zero byte is added after the image data, so the .fpg file ends with an extra 0.
			out.write(0);
			
			out.flush();
			out.close();
			in.close();
			LoadingDialog.setProgress(100);
		}
		catch(Exception exception) {
			// Only the .tda file is deleted on failure. Action files and the .fpg already written
			// stay on disk.
			new File(app.THEME_PREF + "/plusfriend"+seq+".tda").delete();
			exception.printStackTrace();
        	return false;
        }finally{
        	// Streams already closed above are closed again here; closing a closed Java stream is
        	// allowed.
        	try{
        	   if( out != null ) out.close();	
        	   if( in != null ) in.close();
        	}catch(IOException ie){}
        }			
		return true;
		
	}
	private String getStr(int id){
		return getResources().getString(id);
	}
	/**
	 * Reads friendList directly, so it is created only after the list has loaded in handler case
	 * 0.
	 */
	public class MyFriendAdapter extends BaseAdapter{
		
		/**
		 * Holds a weak reference to every view returned by getView. recycle() passes each view
		 * still alive to RecycleUtils.recursiveRecycle.
		 */
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		@Override
		public int getCount() {
			return friendList.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent){
			// Reuses the recycled row view when one is given and inflates a new row only when none
			// is.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_face_plus, null);
			}
			
			ImageView selIv = (ImageView)v.findViewById(R.id.selimg);
			
			// Only the row at tmpFriendStatus shows the selection marker. notifyDataSetChanged
			// redraws the rows after a tap.
			if(tmpFriendStatus == position) selIv.setVisibility(View.VISIBLE);
			else selIv.setVisibility(View.INVISIBLE);
			
			ImageView iv = (ImageView)v.findViewById(R.id.rowimg);	

			try{
				// The thumbnail URL is plus/plus<id>h.png, the same file downloadFromURL saves as
				// the .fpg.
				app.imageLoader.displayImage(app.dataUrl + "plus/plus" + friendList.getJSONArray(position).getInt(0) +"h.png", iv, options);
				ImageView newIv = (ImageView)v.findViewById(R.id.newimg);
				// Column 4 equal to 1 shows the "new" badge; any other value hides it.
				if(friendList.getJSONArray(position).getInt(4) == 1){
					newIv.setVisibility(View.VISIBLE);
				}
				else{
					newIv.setVisibility(View.GONE);
				}

			}catch(Exception e){
				e.printStackTrace();
			}

			mRecycleList.add(new WeakReference<View>(v));	

			return v;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// After a change, back returns RESULT_OK with isDelete=false and changeList so the caller
		// can refresh. Without a change, the default back handling applies.
		if((keyCode == KeyEvent.KEYCODE_BACK) && changeList)
		{
			Intent intent = getIntent();
			intent.putExtra("isDelete", false);
			intent.putExtra("changeList", changeList);							
			setResult(RESULT_OK, intent);
			
			finish();
			
			return false;
		}
		return super.onKeyDown(keyCode, event);	
	}
	
	@Override
	protected void onDestroy() {
		// Frees the preview's pixel memory when the activity is destroyed and drops the reference.
		if(previewBm != null) {
			previewBm.recycle();
			previewBm = null;
		}
		
		super.onDestroy();
	}

}
