/*
 * Shows two lists of messages: received ones fetched from a server each time the screen resumes,
 * and sent ones read from a local SQLite table, with three buttons that switch lists or open a
 * compose screen. getActiconData fetches and parses on a worker thread and posts message 0 to
 * handler, which replaces receiveData, rereads the local table through queryData and refreshes
 * both adapters. Tapping a received row sends a confirm request (message 1) that marks it read and
 * opens a detail screen; long taps delete through the server (message 2) or, for sent rows, from
 * the local table. menuType and selectedIdx are shared between the listeners, handler and
 * onActivityResult, and message 100 reports any failure.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyDBHelper;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Vector;

import org.json.JSONArray;

public class ActiconMainActivity extends BaseActivity {
	
	/**
	 * Application object supplying imageLoader, infoUrl, seq and the analytics call used below.
	 */
	private MyApp app;
	/**
	 * Index into buttonId of the highlighted tab: 0 for received, 1 for sent. It starts at the int
	 * default 0, matching the first button drawn brown in onCreate, and is never 2 because tag 2
	 * only starts another activity.
	 */
	private int menuType;
	/**
	 * Order matters: each button's index here is also its tag and the menuType value it selects.
	 */
	private final int[] buttonId = { R.id.receive_box_btn, R.id.send_box_btn, R.id.send_actimsg };
	private ListView receiveList;
	/**
	 * Replaced and mutated only inside handler on the main thread; worker threads read it through
	 * selectedIdx.
	 */
	private Vector<DBdata> receiveData = new Vector<DBdata>();
	private ReceiveAdapter receiveAdapter;
	/**
	 * Row chosen by the last tap or long tap; handler cases 1 and 2 and onActivityResult read it
	 * later, so it must still name the same row when they run.
	 */
	private int selectedIdx;
	private ListView sendList;
	/**
	 * Rebuilt from the local table by queryData and trimmed by the long-click delete and
	 * onActivityResult.
	 */
	private Vector<DBdata> sendData = new Vector<DBdata>();
	private SendAdapter sendAdapter;
	private DisplayImageOptions options;
	private MyDBHelper mDBHelper;
	/**
	 * Opened by createDatabase, which runs from the SendAdapter constructor.
	 */
	private SQLiteDatabase db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acticon_main);
		
		app.sendAnalasticJni("main_menu", "acticon", null);

		// Failed loads show the noimage drawable; images are cached in memory only, and RGB_565
		// uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(null)
		.showImageForEmptyUri(null)
		.showImageOnFail(R.drawable.noimage)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Resets the isActiconArrived flag each time the screen is created; commit writes it
		// synchronously.
		SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor edt = pref.edit();
		edt.putBoolean("isActiconArrived", false);
		edt.commit();
		
		receiveList = (ListView) findViewById(R.id.re_acticon_list);

		sendList = (ListView) findViewById(R.id.se_acticon_list);
		// The constructor of SendAdapter opens the database, so db is set from here on;
		// queryData in the handler relies on this.
		sendAdapter = new SendAdapter();
		sendList.setAdapter(sendAdapter);
		
		receiveAdapter = new ReceiveAdapter();
		receiveList.setAdapter(receiveAdapter);
       
		// The first button starts highlighted to match menuType 0, and the others start dark; the
		// tag stores the index the click listener reads back.
		for (int rIdx = 0; rIdx < 3; rIdx++) {
			final RTextView button = (RTextView)findViewById(buttonId[rIdx]);
			if(rIdx == 0){
				button.setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			}else{
				button.setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
			}
			button.setTag(new Integer(rIdx));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tag 2 opens the compose screen without changing menuType; tags 0 and 1 only
					// act when they differ from the current tab.
					if((Integer)v.getTag() == 2){
						startActivity(new Intent(ActiconMainActivity.this,ActiconActivity.class));
					}else if(menuType != (Integer)v.getTag()) {
						// 前回の選択を解除
						((RTextView)findViewById(buttonId[menuType]))
						.setBackgroundColor(MyUtils.getColor(ActiconMainActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(buttonId[menuType]))
						.setTextColor(MyUtils.getColor(ActiconMainActivity.this, R.color.darkgray_color));
					
						// Set after the old button is reset, since that reset looks the old button
						// up through the previous menuType.
						menuType = (Integer)v.getTag();

						// 選択したボタンを色変え
						v.setBackgroundColor(MyUtils.getColor(ActiconMainActivity.this, R.color.brown_color));
						((RTextView)v).setTextColor(Color.WHITE);
						// 受信
						if(menuType == 0){
							// One empty-state label serves both lists, so it is rewritten on every
							// switch.
							if(receiveData.size() == 0){
								((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.receive_empty));
							}else{
								((TextView)findViewById(R.id.gift_empty_txt)).setText("");
							}
							receiveList.setVisibility(View.VISIBLE);
							sendList.setVisibility(View.GONE);
							receiveAdapter.notifyDataSetChanged();
						// 送信
						}else if(menuType == 1){
							if(sendData.size() == 0){
								((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.send_empty));
							}else{
								((TextView)findViewById(R.id.gift_empty_txt)).setText("");
							}
							sendList.setVisibility(View.VISIBLE);
							receiveList.setVisibility(View.GONE);
							sendAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
		
		((RTextView)findViewById(buttonId[2])).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(MyUtils.getColor(ActiconMainActivity.this, R.color.brown_color));
					((RTextView)v).setTextColor(Color.WHITE);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundColor(MyUtils.getColor(ActiconMainActivity.this, R.color.darkbrown_color));
					((RTextView)v).setTextColor(MyUtils.getColor(ActiconMainActivity.this, R.color.darkgray_color));
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the press colors change.
				return false;
			}
		});
	}

	/**
	 * Opens mylist.db at schema version 1 through MyDBHelper; getWritableDatabase lets the helper
	 * create or upgrade the file first.
	 */
	private void createDatabase(){
		mDBHelper = new MyDBHelper(this, "mylist.db", null, 1);
		db = mDBHelper.getWritableDatabase();
	}
	
	/**
	 * Rebuilds sendData from the list table, newest time first, relying on column order seq, name,
	 * msg, subject, position, color, align, time. The time text is split so that for a
	 * 19-character value time1 takes characters 0–9, index 10 is skipped and time2 takes 11–18; a
	 * value shorter than 11 characters makes subSequence throw.
	 */
	private void queryData(){
		Cursor cursor = db.rawQuery("SELECT * FROM list ORDER BY time DESC", null);
		// Cleared before the cursor check, so a null cursor leaves the sent list empty.
		sendData.clear();
		if(cursor != null) {
			for(int cnt = 0 ; cnt < cursor.getCount() ; cnt ++){
				DBdata tmpV = new DBdata();
				// A fresh cursor sits before the first row, so it must be advanced before each
				// read.
				cursor.moveToNext();
				tmpV.seq = Integer.toString(cursor.getInt(0));
				tmpV.name = cursor.getString(1);
				tmpV.msg = cursor.getString(2);
				tmpV.subject = cursor.getInt(3);
				tmpV.position = cursor.getInt(4);
				tmpV.color = cursor.getInt(5);
				tmpV.align = cursor.getInt(6);
				String time = cursor.getString(7);
				tmpV.time1 = (String) time.subSequence(0, 10);
				tmpV.time2 = (String) time.subSequence(11, time.length());
				sendData.add(tmpV);
			}
			cursor.close();
		}
	}
	
	/**
	 * Rows for the server-supplied messages; getItem and getItemId both return the position itself
	 * rather than the row data.
	 */
	public class ReceiveAdapter extends BaseAdapter {

		public ReceiveAdapter() {
		}

		public int getCount() {
			return receiveData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled view when given one; only a newly inflated row needs the global font
		 * applied.
		 */
		public View getView(final int position, View v, ViewGroup parent) {
			final View view;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_acticon, null);
				BaseActivity.setGlobalFont(ActiconMainActivity.this, (ViewGroup)view);
			}else{
				view = v;
			}
	
			ImageView user_charic = (ImageView)view.findViewById(R.id.row_img);
			
			TextView send_nick = (TextView) view.findViewById(R.id.send_nick);
			TextView send_time1 = (TextView) view.findViewById(R.id.send_time1);
			TextView send_time2 = (TextView) view.findViewById(R.id.send_time2);

			TextView receive_msg = (TextView) view.findViewById(R.id.receive_msg);
			TextView readMsg = (TextView)view.findViewById(R.id.read_txt);
			
			DBdata values = receiveData.get(position);
		
			send_nick.setText(values.name);
			send_time1.setText(values.time1);
			send_time2.setText(values.time2);

			receive_msg.setText(values.msg);
			// sw 0 shows the read label, any other value the unread one; handler case 1 sets sw to
			// 0 after a confirm.
			if(values.sw == 0){
				readMsg.setTextColor(MyUtils.getColor(ActiconMainActivity.this, R.color.gray_color));
				readMsg.setText(getResources().getString(R.string.read_already));
			}else{
				readMsg.setTextColor(MyUtils.getColor(ActiconMainActivity.this, R.color.pink_color));
				readMsg.setText(getResources().getString(R.string.read_notyet));
			}
			
			// ユーザーアイコンを取得して表示
			user_charic.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The icon URL is infoUrl + "acticon/" + face + ".png".
			app.imageLoader.displayImage(app.infoUrl + "acticon/" + values.face + ".png",user_charic, options);
			
			ImageButton selectBn = (ImageButton) view.findViewById(R.id.select_btn);
			selectBn.setBackgroundResource(R.drawable.buttonshape_normal);
			// Swaps the drawable only while pressed and returns false so the click and long-click
			// listeners still run.
			selectBn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
					} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						v.setBackgroundResource(R.drawable.buttonshape_normal);
					}
					return false;
				}
			});
			// Rewritten on every getView because rows are recycled, so the tag always matches the
			// position currently shown.
			selectBn.setTag(new Integer(position));
			selectBn.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					// Stored before the thread starts; handler case 1 uses it to mark the row read
					// and fill the detail intent.
					selectedIdx = (Integer)v.getTag();
					LoadingDialog.show(ActiconMainActivity.this, 0);
					// The network call runs off the main thread, and its result reaches the UI
					// only as a handler message: an empty response gives 100, anything else gives
					// 1 without the body being examined.
					new Thread() {
						public void run() {
							RequestParams params = new RequestParams();
							params.put("seq", receiveData.get(selectedIdx).seq);	

							// リクエスト
							String data = HTTPConnector.send(app.infoUrl+"confirm_acticon_list.php", params);

							if(data.length() == 0){
								handler.sendEmptyMessage(100);
							}else{
								handler.sendEmptyMessage(1);
							}
						}
					}.start();

				}
			});
			selectBn.setOnLongClickListener(new View.OnLongClickListener() {

				// Returning true consumes the long press so the plain click does not also fire.
				public boolean onLongClick(final View v) {
					selectedIdx = (Integer)v.getTag();
					new AlertDialog.Builder(ActiconMainActivity.this)
					.setMessage(getStr(R.string.delete_question))
					.setPositiveButton(getStr(R.string.confirm),       
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								public void run() {
									// Any exception here, including an index no longer in
									// receiveData, is reported as message 100.
									try{
										RequestParams params = new RequestParams();
										params.put("seq", receiveData.get(selectedIdx).seq);	
										params.put("face", receiveData.get(selectedIdx).face);	

										// リクエスト
										String data = HTTPConnector.send(app.infoUrl+"remove_acticon_list.php", params);

										if(data.length() == 0){
											handler.sendEmptyMessage(100);
										}else{
											handler.sendEmptyMessage(2);
										}
										
									}catch (Exception exception) {
										handler.sendEmptyMessage(100);
									}
								}
							}.start();
						}
					}).setNegativeButton(getStr(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
					}).show();
					return true;
				}
			});
			return view;
		}
	}

	/**
	 * Rows for locally stored sent messages; building it opens the database used by queryData and
	 * the delete below.
	 */
	public class SendAdapter extends BaseAdapter {

		public SendAdapter() {
			createDatabase();
		}

		public int getCount() {
			return sendData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View v, ViewGroup parent) {
			final View view;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_acticon, null);
				BaseActivity.setGlobalFont(ActiconMainActivity.this, (ViewGroup)view);
			}else{
				view = v;
			}
	
			ImageView user_charic = (ImageView)view.findViewById(R.id.row_img);
			
			TextView send_nick = (TextView) view.findViewById(R.id.send_nick);
			TextView send_time1 = (TextView) view.findViewById(R.id.send_time1);
			TextView send_time2 = (TextView) view.findViewById(R.id.send_time2);

			TextView receive_msg = (TextView) view.findViewById(R.id.receive_msg);
			
			send_nick.setSelected(true);
			user_charic.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The row's seq is used as the icon name here and is passed as face to the detail
			// screen as well.
			app.imageLoader.displayImage(app.infoUrl + "acticon/" + sendData.get(position).seq + ".png",user_charic, options);
			
			DBdata values = sendData.get(position);			
			send_nick.setText(values.name);
			send_time1.setText(values.time1);
			send_time2.setText(values.time2);
			receive_msg.setText(values.msg);
			
			ImageButton selectBn = (ImageButton) view.findViewById(R.id.select_btn);
			selectBn.setBackgroundResource(R.drawable.buttonshape_normal);
			selectBn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
					} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						v.setBackgroundResource(R.drawable.buttonshape_normal);
					}
					return false;
				}
			});
			selectBn.setTag(new Integer(position));
			selectBn.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					selectedIdx = (Integer)v.getTag();
					// Sent rows open the detail screen with isReceive false and empty seq and
					// fseq, since those come only with server rows.
					Intent intent = new Intent(ActiconMainActivity.this, ActiconViewActivity.class);
					intent.putExtra("isReceive",false);
					intent.putExtra("name", sendData.get(selectedIdx).name);
					
					intent.putExtra("seq", "");
					intent.putExtra("fseq", "");

					intent.putExtra("face", sendData.get(selectedIdx).seq);

					intent.putExtra("subject", sendData.get(selectedIdx).subject);
					intent.putExtra("position", sendData.get(selectedIdx).position);
					intent.putExtra("msg", sendData.get(selectedIdx).msg);

					intent.putExtra("color", sendData.get(selectedIdx).color);
					intent.putExtra("align", sendData.get(selectedIdx).align);
					// Shares request code 1 with the received detail screen; onActivityResult
					// tells the two apart by menuType.
					startActivityForResult(intent, 1);
				}
			});
			selectBn.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(final View v) {
					selectedIdx = (Integer)v.getTag();
					new AlertDialog.Builder(ActiconMainActivity.this)
					.setMessage(getStr(R.string.delete_question))
					.setPositiveButton(getStr(R.string.confirm),       
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes only locally, without a server call; seq is the integer read
							// from column 0, turned into text.
							db.execSQL("DELETE FROM list WHERE seq="+sendData.get(selectedIdx).seq+"");
							// selectedIdx is an int, so this calls Vector.remove(int) and removes
							// by index, not by value.
							sendData.remove(selectedIdx);
							sendAdapter.notifyDataSetChanged();
							if(sendData.size() == 0){
								((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.send_empty));
							}
							Toast.makeText(ActiconMainActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(getStr(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
					}).show();
					return true;
				}
			});
			return view;
		}
	}
	
	private String getStr(int val){
		return getResources().getString(val);
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the main
	 * thread and every list change happens here. Each message dismisses the loading dialog, even
	 * ones sent without showing it.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages arriving after the activity starts finishing are dropped, so no views or
			// dialogs are touched.
			if (isFinishing()) {return;}
			LoadingDialog.dismiss();
			switch (msg.what) {
			case 0:
				receiveData.clear();
				// msg.obj is the Vector built in getActiconData; the list is copied into
				// receiveData rather than replacing the reference the adapter reads.
				receiveData.addAll((Vector<DBdata>) msg.obj);
				receiveAdapter.notifyDataSetChanged();
				// Rereading the local table here refreshes the sent list on every resume as well.
				queryData();
				sendAdapter.notifyDataSetChanged();
				
				if(menuType == 0){
					if(receiveData.size() == 0){
						((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.receive_empty));
					}else{
						((TextView)findViewById(R.id.gift_empty_txt)).setText("");
					}
				}else{
					if(sendData.size() > 0){
						((TextView)findViewById(R.id.gift_empty_txt)).setText("");
					}
				}
				break;
			case 1:
				// Marks the row read locally instead of fetching the list again.
				receiveData.get(selectedIdx).sw = 0;
				receiveAdapter.notifyDataSetChanged();
				
				// 受け取り情報表示
				try{
					Intent intent = new Intent(ActiconMainActivity.this, ActiconViewActivity.class);
					intent.putExtra("isReceive",true);
					intent.putExtra("name", receiveData.get(selectedIdx).name);
					intent.putExtra("subject", receiveData.get(selectedIdx).subject);
					intent.putExtra("position", receiveData.get(selectedIdx).position);
					intent.putExtra("msg", receiveData.get(selectedIdx).msg);
					intent.putExtra("seq", receiveData.get(selectedIdx).seq);
					intent.putExtra("fseq", receiveData.get(selectedIdx).fseq);
					intent.putExtra("face", receiveData.get(selectedIdx).face);
					intent.putExtra("color", receiveData.get(selectedIdx).color);
					intent.putExtra("align", receiveData.get(selectedIdx).align);
					startActivityForResult(intent, 1);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case 2:
				// Removes by index, as in the sent-list delete.
				receiveData.remove(selectedIdx);
				receiveAdapter.notifyDataSetChanged();
				
				if(receiveData.size() == 0){
					((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.receive_empty));
				}
				Toast.makeText(ActiconMainActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
				break;
			case 100:
				// The local send list does not wait for the server.
				queryData();
				sendAdapter.notifyDataSetChanged();
				Toast.makeText(ActiconMainActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Only delegates; onResume, which follows, fetches the list again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * Posts app.seq to acticon_list.php and expects a JSON array of 11-element arrays in the order
	 * seq, fseq, name, subject, position, msg, face, sw, time, color, align. An empty response or
	 * any parse error posts 100; the loading dialog shown here is dismissed by handler.
	 */
	private void getActiconData(){
		LoadingDialog.show(ActiconMainActivity.this, 0);
		new Thread() {
			public void run() {
				RequestParams params = new RequestParams();
				params.put("seq", app.seq);	
				
				// リクエスト
				String data = HTTPConnector.send(app.infoUrl + "acticon_list.php", params);

				if(data.length() == 0){
					handler.sendEmptyMessage(100);
				}else{
					// JSONパース
					try {
						JSONArray jsonArr = new JSONArray(data);
						// Filled here and handed to the main thread, which the list reads on.
						Vector<DBdata> list = new Vector<DBdata>();
						DBdata tmpV;
						for(int jLen = 0 ; jLen < jsonArr.length(); jLen ++){
							tmpV = new DBdata();
							// Numeric ids are stored as strings, matching how seq is read from the
							// local table.
							tmpV.seq = Integer.toString(jsonArr.getJSONArray(jLen).getInt(0));
							tmpV.fseq = Integer.toString(jsonArr.getJSONArray(jLen).getInt(1));
							tmpV.name = jsonArr.getJSONArray(jLen).getString(2);
							tmpV.subject = jsonArr.getJSONArray(jLen).getInt(3);
							tmpV.position = jsonArr.getJSONArray(jLen).getInt(4);
							tmpV.msg = jsonArr.getJSONArray(jLen).getString(5);
							tmpV.face = Integer.toString(jsonArr.getJSONArray(jLen).getInt(6));
							tmpV.sw = jsonArr.getJSONArray(jLen).getInt(7);
							String time = jsonArr.getJSONArray(jLen).getString(8);
							// Same split as queryData: characters 0–9, then everything from index
							// 11.
							tmpV.time1 = (String) time.subSequence(0, 10);
							tmpV.time2 = (String) time.subSequence(11, time.length());
							tmpV.color = jsonArr.getJSONArray(jLen).getInt(9);
							tmpV.align = jsonArr.getJSONArray(jLen).getInt(10);
							list.add(tmpV);
						}
						// obtainMessage carries the finished list as msg.obj to handler case 0.
						handler.obtainMessage(0, list).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(100);
					}
				}
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		// Fetching on every resume also refreshes both lists after a detail or compose screen
		// closes.
		getActiconData();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Closing the helper closes the database it opened in createDatabase.
		if(mDBHelper != null){
			mDBHelper.close();
		}
		super.onDestroy();
	}
	
	/**
	 * Only request code 1 with RESULT_OK is handled; a missing isReply extra defaults to true and
	 * takes the reply branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case 1:
					if(data.getBooleanExtra("isReply", true)){
						Intent intent = new Intent(ActiconMainActivity.this, ActiconActivity.class);
						// FLAG_ACTIVITY_NO_HISTORY keeps the compose screen out of the back stack
						// once the user leaves it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						// The reply branch takes fseq and name from receiveData at selectedIdx.
						intent.putExtra("id",receiveData.get(selectedIdx).fseq);
						intent.putExtra("name", receiveData.get(selectedIdx).name);
						startActivity(intent);
					}else{
						// Removes the row from the in-memory list that menuType shows, then
						// updates the empty label and shows the done toast.
						if(menuType == 0){
							receiveData.remove(selectedIdx);
							receiveAdapter.notifyDataSetChanged();
							if(receiveData.size() == 0){
								((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.receive_empty));
							}
							Toast.makeText(ActiconMainActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
						}else{
							sendData.remove(selectedIdx);
							sendAdapter.notifyDataSetChanged();
							if(sendData.size() == 0){
								((TextView)findViewById(R.id.gift_empty_txt)).setText(getResources().getString(R.string.send_empty));
							}
							Toast.makeText(ActiconMainActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
						}
					}
				
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * One row of either list; received rows fill every field, while sent rows from queryData leave
	 * fseq, face and sw unset. Fields are package-private and assigned directly by the parsers.
	 */
	public class DBdata {
		String seq;
		String fseq;
		String name;
		int subject;
		int position;
		String msg;
		String face;
		/**
		 * 0 means read, any other value unread, as getView shows it.
		 */
		int sw;
		/**
		 * time1 holds the first ten characters of the time text and time2 the text after index 10.
		 */
		String time1;
		String time2;
		int color;
		int align;
	}
}
