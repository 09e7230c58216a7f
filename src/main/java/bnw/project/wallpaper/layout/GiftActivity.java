/*
 * Lists the gifts the signed-in user has received, lets the user claim each one, and lets the user
 * send carrots to a character picked in another screen. Every server call runs on a worker thread
 * that shows the loading dialog first and then posts a code to handler, which runs on the main
 * thread and updates the views. A claim or send changes app.carrot, saves it under the "carrot"
 * preference and sets isCarrot, which the back key turns into a RESULT_OK result.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftActivity extends BaseActivity {

	private MyApp app;
	
	// Loading된 회원 List 정보를 JSON 배열로 보유
	private JSONArray dataArray;
	
	// 선택된 회원의 Seq
	private String selectedSeq;
	/** The seqs of the gifts received while the list is shown. */
	private List<String> receivedSeq = new ArrayList<String>();
	
	// 선택된 당근버튼
	private Button selectedButton;
	
	// 선물이미지를 보여주기 위한 Configuration
	private DisplayImageOptions opt;
	
	// 선물당근이 성공되었다면 이를 보여주기위해 성공여부 변수 저장
	private boolean isCarrot;
	
	// 당근선물할 때 보여주기 위한 정보(id, name, carrot)
	private String giftId, giftName; private int giftCarrot;
	
	private MyListAdapter myListAdapter;
	
	/**
	 * Message codes: 0 means dataArray is loaded, 1 means a gift was claimed, 2 means carrots were
	 * sent, and 100 means a failed or unreadable response. Each branch dismisses the loading
	 * dialog first, because every worker thread shows it before it starts.
	 */
	final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			LoadingDialog.dismiss();
			switch(msg.what) { 
				case 0: 	// 회원List Loading 완료
					ListView lv = (ListView)findViewById(R.id.listview_gift);
					myListAdapter = new MyListAdapter();
					lv.setAdapter(myListAdapter);
					
					// The adapter is bound even when the list is empty (getCount is then 0); only
					// the empty-state text is added.
					if(dataArray.length() == 0){
						((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.gift_empty));
					}
					break;
				case 1: 	// 당근선물받기
						((TextView)findViewById(R.id.carrot_have)).setText(app.carrot+"");
						// Adding the seq to receivedSeq keeps the button hidden when this row view
						// is rebound later, because getView checks receivedSeq for every row.
						selectedButton.setVisibility(Button.GONE);
						receivedSeq.add(selectedSeq);
						isCarrot = true;
						break;
				case 2: 	// 당근선물보내기
						((TextView)findViewById(R.id.carrot_have)).setText(app.carrot+"");
						isCarrot = true;
						LoadingDialog.showAlert(GiftActivity.this, R.string.gift_success);
						break;
				case 100:
					LoadingDialog.showAlert(GiftActivity.this, R.string.failed_server);
					break;
			}
		}
	};
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gift_main);
        
        // Images that fail to load show the noimage drawable; they are cached in memory only and
        // decoded as RGB_565.
        opt = new DisplayImageOptions.Builder()
			.showImageOnLoading(null)
			.showImageForEmptyUri(null)
			.showImageOnFail(R.drawable.noimage)
			.cacheInMemory(true)
			.cacheOnDisc(false)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
        
        ((TextView)findViewById(R.id.carrot_have)).setText(app.carrot+"");
        ((TextView)findViewById(R.id.star_have)).setText((app.star[1]^0x998d1)+"");
        
        ((Button)findViewById(R.id.button_gift)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result comes back to onActivityResult under request code 1, which reads the
				// "id" and "name" extras of the chosen character.
				Intent intent = new Intent(GiftActivity.this, CharActivity.class);
				intent.putExtra("sort", 2);
				intent.putExtra("mode", 1);
				startActivityForResult(intent, 1);
			} 
		 }); 
		
		((Button)findViewById(R.id.button_gift)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
			    if (event.getAction() == MotionEvent.ACTION_DOWN){ 
			        v.setBackgroundResource(R.drawable.buttonshape_pressed);
			        ((Button)v).setTextColor(Color.WHITE);
			    }else if (event.getAction() == MotionEvent.ACTION_UP){ 
				    v.setBackgroundResource(R.drawable.buttonshape_normal);
				    ((Button)v).setTextColor(MyUtils.getColor(GiftActivity.this, R.color.brown_color));
			    }
			    // Returning false lets the event carry on, so the click listener above still fires
			    // after the colour change.
			    return false; 
			} 
		});
		
		// 선물 리스트 로딩
		LoadingDialog.show(this, 0);
		new Thread() {	
			public void run() { 
				RequestParams params = new RequestParams("seq", app.seq);
				String response = HTTPConnector.send(app.infoUrl+"gift_list.php", params); 
				// An empty response and JSON without a "list" array both end in code 100; the
				// return in the catch keeps code 0 from being sent once 100 has been sent.
				if(response.length() == 0){
					handler.sendEmptyMessage(100);
				}else{
					try {
						JSONObject jObject = new JSONObject(response);
						dataArray = jObject.getJSONArray("list");
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(100);
						return;
					}
					handler.sendEmptyMessage(0);
				}
			} 
		}.start(); 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { 
			// After any claim or send has succeeded, back finishes with RESULT_OK so the caller
			// learns that the carrot count changed; otherwise the default back handling runs.
			if(isCarrot) {
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode) {
				case 1:
					giftId = data.getStringExtra("id");
					giftName = data.getStringExtra("name");
					new AlertDialog.Builder(GiftActivity.this)
						.setView(createGiftCarrotView())
						.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface which, int id) {
								// giftCarrot is 0 only when the user had no carrots when the popup
								// opened, so confirm then sends nothing.
								if(giftCarrot > 0) {
									LoadingDialog.show(GiftActivity.this, 0);
									new Thread() {
					                	public void run() {
					                		RequestParams params = new RequestParams("seq", app.seq);
					                		params.put("target", giftId);
											params.put("carrot", Integer.toString(giftCarrot));
											String response = HTTPConnector.send(app.infoUrl+"send_carrot_gift.php", params);
											// The reply must be a plain integer, and that number
											// is subtracted, not giftCarrot; for example,
											// app.carrot 10 and reply "3" leave 7, which is then
											// saved.
											if(response.length() == 0 || !response.matches("-?\\d+")){
												handler.sendEmptyMessage(100);
											}else{
												// 보낸 당근 수만큼 기존 값에서 뺀다
												app.carrot -= Integer.parseInt(response);
												
												// 당근정보 Preference에 저장. carrot정보만 갱신
												SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
												SharedPreferences.Editor editor = pref.edit();
												editor.putInt("carrot", app.carrot);
												editor.commit();
												
												handler.sendEmptyMessage(2);
											}
					                	}
					                }.start();
								}
							} 
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) 
							{  } 
						}).show();
					break;
					
			}
		}
	}
	
	/**
	 * Builds the send popup and sets giftCarrot to 1, or to 0 when app.carrot is 0. The buttons
	 * keep it between 1 and app.carrot: with 3 carrots it starts at 1, up goes to 2 and then 3 and
	 * stops, and down stops at 1. With 0 carrots neither button changes it.
	 */
	private View createGiftCarrotView() {
		View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_gift_carrot, null);
		setGlobalFont(this, (ViewGroup)v);
		
		TextView carrotText = (TextView)v.findViewById(R.id.gift_text_carrot);
		TextView idText = (TextView)v.findViewById(R.id.gift_text_id);
		idText.setText("To. "+giftName);
		
		if(app.carrot == 0){
			giftCarrot = 0;
			carrotText.setText("0");
		}else{
			giftCarrot = 1;
			carrotText.setText("1");
		}
		
		((Button)v.findViewById(R.id.gift_button_down)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// The count text is found through the clicked button's parent, so the buttons and
				// gift_text_carrot must share one parent in popup_gift_carrot.
				if(giftCarrot > 1) {
					giftCarrot--;
					((TextView)((View)view.getParent()).findViewById(R.id.gift_text_carrot)).setText(Integer.toString(giftCarrot));
				}
			}
		});
		
		((Button)v.findViewById(R.id.gift_button_up)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// Stops once the count equals the carrots the user holds.
				if(giftCarrot != app.carrot) {
					giftCarrot++;
					((TextView)((View)view.getParent()).findViewById(R.id.gift_text_carrot)).setText(Integer.toString(giftCarrot));
				}
			}
		});
		return v;
	}
	
	/**
	 * Each entry of dataArray is itself a JSON array. Index 0 is the gift seq sent to
	 * receive_gift.php, index 1 goes into the face image URL, index 2 is the sender's nick and
	 * index 3 is the carrot text.
	 */
	public class MyListAdapter extends BaseAdapter {
		private List<WeakReference<View>> mRecycleList;
		
		public MyListAdapter() {
			mRecycleList = new ArrayList<WeakReference<View>>();
		}

		public int getCount() {
			return dataArray.length();
		}

		/**
		 * Rows are read from dataArray by position, so no item object or id is given.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Passes every row view that is still referenced to RecycleUtils.recursiveRecycle; a
		 * reference that has been cleared yields null.
		 */
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Only newly inflated rows get the global font; reused rows already have it.
				v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_gift, null);
				setGlobalFont(GiftActivity.this, (ViewGroup)v);
			}
			TextView carrotText = (TextView)v.findViewById(R.id.row_carrot);
			TextView msgText = (TextView)v.findViewById(R.id.row_msg);
			ImageView imgView = (ImageView)v.findViewById(R.id.row_img);
			try {
				carrotText.setText(dataArray.getJSONArray(position).getString(3));
				String nick = dataArray.getJSONArray(position).getString(2);
				msgText.setText(getResources().getString(R.string.gift_message1)+"["+nick+"]"+getResources().getString(R.string.gift_message2));
				
				// The image URL is infoUrl + "face/" + field 1 + "s.png".
				app.imageLoader.displayImage(app.infoUrl+"face/"+dataArray.getJSONArray(position).getString(1)+"s.png", imgView, opt);
			} catch (JSONException e) {
				e.printStackTrace();
			} 

			Button selectBn = ((Button)v.findViewById(R.id.row_button_gift));
			// The tag stores the row position so the click reads the index bound last, because
			// convertView rows are reused for other positions; so is the button's visibility.
			selectBn.setTag(new Integer(position));
			selectBn.setVisibility(receivedSeq.contains(dataArray.optJSONArray(position).optString(0)) ? Button.GONE : Button.VISIBLE);
			
			selectBn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int idx = (Integer)v.getTag();
					// Kept so that handler case 1 can hide this button once the claim succeeds.
					selectedButton = (Button)v;
					try {
						selectedSeq = dataArray.getJSONArray(idx).getString(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LoadingDialog.show(GiftActivity.this, 0);
					new Thread() {
	                	public void run() {
	                		// The gift's own seq is sent as "seq" here, while the list and send
	                		// requests send the user's app.seq.
	                		RequestParams params = new RequestParams("seq", selectedSeq);
	        				String response = HTTPConnector.send(app.infoUrl+"receive_gift.php", params);
	        				if(response.length() == 0 || !response.matches("-?\\d+")){
	        					handler.sendEmptyMessage(100);
	        				}else{
	        					// The reply is the number of carrots gained; for example, 5 held
	        					// and a reply of "2" give 7, which is saved before code 1 is
	        					// posted.
	        					app.carrot += Integer.parseInt(response);
	        					getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putInt("carrot", app.carrot).commit();
	        					handler.sendEmptyMessage(1);
	        				}
	                	}
	                }.start();
				}
			});
			// Weak references let recycle reach the row views without keeping them alive.
			mRecycleList.add(new WeakReference<View>(v));
			return v;
		}
	}
}
