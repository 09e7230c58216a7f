/*
 * Shows the saved characters as a grid or a list and, depending on the "mode" extra, manages them
 * (mode 0), hands a picked entry back to the caller (modes 1, 2 and 4), or sends an acticon to
 * chosen recipients (any other mode). refreshSaveData copies the entries that pass the current
 * filter from app.saveAddr into the local saveAddr vector, which both adapters draw; each copy
 * keeps idx, the position of its source in app.saveAddr, so edits made here are written back there
 * before app.saveCharData persists them. Uploads and sends run on worker threads or async HTTP
 * callbacks and report through numeric codes to handler, which dismisses the loading dialog and
 * updates the UI. Switching between list and grid is a two-stage 3D flip: applyRotation turns the
 * container away, then SwapViews swaps which view is visible and turns it back.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.Rotation;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyDBHelper;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class CharActivity extends BaseActivity {
	private MyGridAdapter myGridAdapter;
	private MyListAdapter myListAdapter;
	private ListView listView;
	private GridView gridView;
	/**
	 * Index of the sort spinner entry; passed to refreshSaveData as its filter code. It starts
	 * from the "sort" extra.
	 */
	private int viewPosition;
	/**
	 * Position of the tapped cell, read by sendCharDetailView. A value equal to saveAddr.size()
	 * means the trailing "add" cell.
	 */
	private int selected;
	/**
	 * The container that the list/grid flip rotates; its current size gives the pivot of each
	 * rotation.
	 */
	private ViewGroup mContainer;
	private MyApp app;
	private String targetId;
	/**
	 * 0 is character management, 1 picks a gift recipient, 2 and 4 pick a character, and any other
	 * value selects acticon recipients.
	 */
	private int mode;
	/**
	 * Number of entries that passed the current filter, set by refreshSaveData. The adapters treat
	 * position == MAX_CHARACTER as the extra "add" cell.
	 */
	private int MAX_CHARACTER;
	/**
	 * Index into the local saveAddr of the entry that deleteCharacter removes; it must be set
	 * before deleteCharacter runs, which is why each delete dialog stores it first.
	 */
	private int deleteIdx;
	/**
	 * Chooses between grid and list in mode 0; read from and written to the "isCharGrid"
	 * preference, with grid as the default.
	 */
	private boolean isCharGrid;
	/**
	 * Page of the two-page tutorial overlay in mode 0: 0 shows the first image, 1 the second.
	 */
	private int tutoIdx;
	/**
	 * The acticon fields from here to actiMsg are copied from the intent in onCreate and posted
	 * unchanged with every send_acticon.php request and history row.
	 */
	private int actiSubject;
	private int actiPosition;
	private int actiFace;
	private int actiColor;
	private int actiAlign;
	
	private String actiMsg;
	/**
	 * Name stored in the sent-history row: the single target's name, or the text setName builds
	 * from the selected entries.
	 */
	private String recordName;	
	/**
	 * Number of recipients currently selected. Each successful send decrements it, so it reaching
	 * zero means every recipient was served; it also drives the star cost (200 per recipient).
	 */
	private int sendCnt;
	/**
	 * Number of send requests that returned an empty result since the last press of the send
	 * button.
	 */
	private int failedSendCnt;
	/**
	 * Server id of the uploaded face image, -1 until sendActiconFace gets one. It is returned to
	 * the caller as "faceSeq" on back or failure, so a later send started with that extra skips
	 * the upload.
	 */
	private int faceSeq;
	private String targetName;

	private DisplayImageOptions opt;
	private SharedPreferences common;
	private Vector<SaveAddr> saveAddr = new Vector<SaveAddr>();
	/**
	 * Maps a member number to the last byte of its member<n>.fpg file; numbers 0 to 5 map to 0
	 * without reading any file.
	 */
	private HashMap<Integer,Integer> faceInfo = new HashMap<Integer,Integer>();
	/**
	 * Recipients collected by setName from the entries marked isSelected.
	 */
	private Vector<SendList> inList;
	/**
	 * A send target: key carries the recipient's id sent as "tseq", and idx is its position in the
	 * local saveAddr so its selection can be cleared after a successful send.
	 */
	private class SendList{
		String key;
		int idx;
		public SendList(String key,int idx){
			this.key=key;
			this.idx=idx;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app=(MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_main);
		
		// Private preferences named after the package; they hold tutorial flags, the nickname, the
		// layout choice, friend names and the carrot count.
		common=getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		
		// Setup Image Loader
		opt = new DisplayImageOptions.Builder()
			.showImageOnLoading(null)
			.showImageForEmptyUri(null)
			.showImageOnFail(R.drawable.noimage)
			.cacheInMemory(true)
			.cacheOnDisc(false)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		// 얼굴 정보 가져오기
		for (int i=0; i<1006; i++){
			// Numbers 0 to 5 get 0 directly; from 6 to 1005 the loop reads the file only if it
			// exists, so numbers without a file get no map entry at all.
			if (i<6){
				faceInfo.put(i, 0);
			} else if (i>5){
				String filePath = app.THEME_PREF+"/member"+i+".fpg";
				File file = new File(filePath);
				if (file.exists()){
					try {
						FileInputStream fis = new FileInputStream(filePath);
						// available() serves as the file length and skip(len-1) moves to the final
						// byte. The cast to byte makes values above 127 negative, for example 0xF0
						// is stored as -16.
						int len = fis.available();
						fis.skip(len-1);
						int faceByte = (byte) fis.read();
						faceInfo.put(i, faceByte);
						fis.close();
					} catch(FileNotFoundException e){
						faceInfo.put(i, 0);
						e.printStackTrace();
					} catch(IOException ioe){
						faceInfo.put(i, 0);
						ioe.printStackTrace();
					}
				}
			}
		}

		viewPosition = getIntent().getIntExtra("sort", 0);
		mode = getIntent().getIntExtra("mode", 0);		
		mContainer = (ViewGroup) findViewById(R.id.container);
		listView=(ListView)findViewById(R.id.friendlist);
		gridView=(GridView)findViewById(R.id.friendgrid);
		myListAdapter=new MyListAdapter();
		listView.setAdapter(myListAdapter);
		myGridAdapter=new MyGridAdapter();
		gridView.setAdapter(myGridAdapter);

		// Must run after both adapters are attached, because refreshSaveData notifies them and
		// writes the slot counter text.
		refreshSaveData(viewPosition);

		RTextView btnHelp = (RTextView) findViewById(R.id.button_help);
		// Only swaps the help button's colours while it is pressed; returning false lets the click
		// listener set below still fire.
		btnHelp.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.buttonshape_pressed);
					((RTextView)v).setTextColor(Color.WHITE);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.buttonshape_normal);
					((RTextView)v).setTextColor(MyUtils.getColor(CharActivity.this, R.color.brown_color));
				}						
				return false;
			}			
		});

		// Every picker or sender mode uses the grid only, so the list, the layout toggle and the
		// slot counter are hidden.
		if (mode > 0){
			listView.setVisibility(View.GONE);
			((Button)findViewById(R.id.button_list)).setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.slot_layout)).setVisibility(View.GONE);

			// Gift recipient picker: tapping a cell returns its id and name to the caller.
			if (mode == 1){ // 선물용
				findViewById(R.id.layout_acticon).setVisibility(View.GONE);
				((TextView)findViewById(R.id.top_text)).setText(getStr(R.string.who_gift));
				btnHelp.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The overlay is a full Button added on top of main_layout; tapping it
						// removes it. Opening it from help does not set the Tutorial5 flag.
						final Button tutoGift = new Button(CharActivity.this);
						tutoGift.setBackgroundResource(R.drawable.tuto_gift);
						((FrameLayout) findViewById(R.id.main_layout)).addView(tutoGift);
						tutoGift.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								((ViewManager)(v.getParent())).removeView(v);
							}
						});
					}				
				});

				// Shown automatically until it is dismissed once, which stores Tutorial5 so later
				// visits skip it.
				if (!common.getBoolean("Tutorial5", false)){
					final Button tutoGift = new Button(this);
					tutoGift.setBackgroundResource(R.drawable.tuto_gift);
					((FrameLayout) findViewById(R.id.main_layout)).addView(tutoGift);
					tutoGift.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Editor editor=common.edit();
							editor.putBoolean("Tutorial5", true);
							editor.commit();
							((ViewManager)(v.getParent())).removeView(v);
						}
					});
				}
			} else if (mode == 2 || mode == 4){ // 캐릭터 선택
				btnHelp.setVisibility(View.GONE);
				findViewById(R.id.layout_acticon).setVisibility(View.GONE);

				if (mode == 2){
					((TextView)findViewById(R.id.top_text)).setText(getStr(R.string.who_game));							
				} else {
					targetName = getIntent().getStringExtra("name");
					((TextView)findViewById(R.id.top_text)).setText(getStr(R.string.acticon_add1)+"["+targetName+"]"+getStr(R.string.acticon_add2));
				}
				if (saveAddr.size() == 0) 
					((TextView)findViewById(R.id.gift_empty_txt)).setText(getStr(R.string.char_empty));
			} else { // 액티콘								
				refreshStarCost();
				if (saveAddr.size() == 0) 
					((TextView)findViewById(R.id.gift_empty_txt)).setText(getStr(R.string.link_empty));

				btnHelp.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						final Button tutoForward = new Button(CharActivity.this);
						tutoForward.setBackgroundResource(R.drawable.tuto_acti);
						((FrameLayout) findViewById(R.id.main_layout)).addView(tutoForward);
						tutoForward.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Editor editor=common.edit();
								editor.putBoolean("Tutorial3", true);
								editor.commit();
								((ViewManager)(v.getParent())).removeView(v);
							}
						});
					}				
				});

				if (!common.getBoolean("Tutorial3", false)){
					final Button tutoForward = new Button(this);
					tutoForward.setBackgroundResource(R.drawable.tuto_acti);
					((FrameLayout) findViewById(R.id.main_layout)).addView(tutoForward);
					tutoForward.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Editor editor=common.edit();
							editor.putBoolean("Tutorial3", true);
							editor.commit();
							((ViewManager)(v.getParent())).removeView(v);
						}
					});
				}

				actiMsg=getIntent().getStringExtra("msg");
				actiSubject=getIntent().getIntExtra("subject", 0);
				actiPosition=getIntent().getIntExtra("position", 0);
				actiFace=getIntent().getIntExtra("face", 0);
				actiColor=getIntent().getIntExtra("color", 0);
				actiAlign=getIntent().getIntExtra("align", 0);
				targetId=getIntent().getStringExtra("id");
				targetName=getIntent().getStringExtra("name");
				faceSeq=getIntent().getIntExtra("faceSeq", -1);
				// A "id" extra means a single known recipient: the send starts at once on a worker
				// thread, with no selection and no send button needed.
				if (targetId != null){
					recordName = targetName;
					LoadingDialog.show(CharActivity.this,0);
					new Thread(){
						public void run(){
							try{
								// 전송하려는 얼굴정보를 파일 읽기
								if (faceSeq==-1)
									sendActiconFace();
								if (faceSeq > -1) {				        			
									RequestParams params = new RequestParams();
									params.put("seq",app.seq);
									params.put("nick", common.getString("Nick", ""));
									params.put("tseq", targetId);
									params.put("subject", Integer.toString(actiSubject));
									params.put("pos", Integer.toString(actiPosition));
									params.put("face", Integer.toString(faceSeq));
									params.put("msg", actiMsg);
									params.put("color", Integer.toString(actiColor));
									params.put("align", Integer.toString(actiAlign));									
									String result = HTTPConnector.send(app.infoUrl+"send_acticon.php", params);
									// An empty reply counts as a failure. Both branches post code
									// 3, which finishes the screen and picks success or failure
									// from failedSendCnt.
									if (result.length() == 0) {
										failedSendCnt++;
										handler.sendEmptyMessage(3);
									} else {
										handler.sendEmptyMessage(3);
									}
								} else {
									faceSeq = -1;
									handler.sendEmptyMessage(100);
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(101);
							}
						}
					}.start();
				}

				((TextView)findViewById(R.id.top_text)).setText(getStr(R.string.who_acticon));

				// Colours here are the reverse of the help button: the "normal" shape is shown
				// while pressed and the "pressed" shape at rest.
				findViewById(R.id.button_send).setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN){
							v.setBackgroundResource(R.drawable.buttonshape_normal);
							((Button)v).setTextColor(MyUtils.getColor(CharActivity.this, R.color.brown_color));
						} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
							v.setBackgroundResource(R.drawable.buttonshape_pressed);
							((Button)v).setTextColor(Color.WHITE);
						}						
						return false;
					}					
				});
				findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The balance is app.star[1] XORed with the same constant used in
						// refreshStarCost and must cover 200 stars per recipient; for example 3
						// selected recipients need 600. A shortfall offers InAppActivity with
						// request 4, whose result refreshes the cost line.
						if ((app.star[1]^0x998D1) < sendCnt * 200){ // 스타 부족
							new AlertDialog.Builder(CharActivity.this)
							.setMessage(getStr(R.string.star_need))
							.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivityForResult(new Intent(CharActivity.this, InAppActivity.class),4);
								}									
							})
							.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {							
								}
							})
							.show();
						} else {
							// Stars for every selected recipient are deducted before any request
							// is made, and the failure count is reset for this round.
							failedSendCnt = 0;
							app.saveGameData(-sendCnt * 200);
							LoadingDialog.show(CharActivity.this,0);				        				
							new Thread(){
								public void run(){
									// Runs on the worker thread and rebuilds inList and recordName
									// from the current isSelected flags.
									CharActivity.this.setName();
									try{
										if (inList.size() > 0) {				        			
											// 전송하려는 얼굴정보를 파일 읽기
											if (faceSeq==-1)
												sendActiconFace();
											if (faceSeq > -1) {				        			
												// Each recipient gets its own request. A success
												// clears that entry's selection and decrements
												// sendCnt; every result posts code 4, whose handler
												// compares sendCnt with failedSendCnt. Example: 3
												// selected and the third fails gives sendCnt 1 and
												// failedSendCnt 1, so code 3 follows and shows the
												// failure alert.
												for(int i=0; i<inList.size(); i++){
													RequestParams params = new RequestParams();
													params.put("seq",app.seq);
													params.put("nick",common.getString("Nick", ""));
													params.put("tseq", inList.get(i).key);
													params.put("subject", Integer.toString(actiSubject));
													params.put("pos", Integer.toString(actiPosition));
													params.put("face", Integer.toString(faceSeq));
													params.put("msg", actiMsg);
													params.put("color", Integer.toString(actiColor));
													params.put("align", Integer.toString(actiAlign));									
													String result = HTTPConnector.send(app.infoUrl+"send_acticon.php", params);									
													if (result.length() == 0) {
														failedSendCnt++;
														handler.sendEmptyMessage(4);
													} else {
														saveAddr.get(inList.get(i).idx).isSelected=false;
														sendCnt--;
														handler.sendEmptyMessage(4);
													}
												}
											} else {
												faceSeq = -1;
												handler.sendEmptyMessage(100);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(101);
									}
								}
							}.start();
						}
					}					
				});
			}			
		} else {
			// Management mode: logs the screen, then sets up the two-page tutorial and the saved
			// layout choice.
			app.sendAnalasticJni("main_menu", "char", null);
			btnHelp.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					final Button tutoChar = new Button(CharActivity.this);
					tutoChar.setBackgroundResource(R.drawable.tuto_3);
					((FrameLayout) findViewById(R.id.main_layout)).addView(tutoChar);
					tutoChar.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The first tap turns the overlay to its second page; the second tap
							// stores Tutorial2, removes it and resets tutoIdx so help starts again
							// on page one.
							if (tutoIdx == 0){
								tutoIdx++; 
								v.setBackgroundResource(R.drawable.tuto_4);
							} else {
								tutoIdx=0;
								Editor editor=common.edit();
								editor.putBoolean("Tutorial2", true);
								editor.commit();
								((ViewManager)(v.getParent())).removeView(v);
							}
						}
					});
				}				
			});
			if (!common.getBoolean("Tutorial2", false)){
				final Button tutoChar = new Button(this);
				tutoChar.setBackgroundResource(R.drawable.tuto_3);
				((FrameLayout) findViewById(R.id.main_layout)).addView(tutoChar);
				tutoChar.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (tutoIdx == 0){
							tutoIdx++; 
							v.setBackgroundResource(R.drawable.tuto_4);
						} else {
							tutoIdx=0;
							Editor editor=common.edit();
							editor.putBoolean("Tutorial2", true);
							editor.commit();
							((ViewManager)(v.getParent())).removeView(v);
						}
					}
				});
			}
			findViewById(R.id.layout_acticon).setVisibility(View.GONE);
			// Only the chosen view stays visible; the toggle button shows the icon of the current
			// layout.
			isCharGrid = common.getBoolean("isCharGrid", true);
			if (!isCharGrid){ // 리스트형
				app.sendAnalasticJni("main_menu", "char", "list");
				gridView.setVisibility(View.GONE);
				((Button)findViewById(R.id.button_list)).setBackgroundResource(R.drawable.shape_slot);
			} else { // 그리드형
				app.sendAnalasticJni("main_menu", "char", "grid");
				listView.setVisibility(View.GONE);
				((Button)findViewById(R.id.button_list)).setBackgroundResource(R.drawable.shape_grid);
			}			
		}
		((Button)findViewById(R.id.button_list)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Editor editor=common.edit();
				if (!isCharGrid){
					isCharGrid=true;
					((Button)findViewById(R.id.button_list)).setBackgroundResource(R.drawable.shape_grid);
					applyRotation(0, 0, -90);
				} else {
					isCharGrid=false;
					((Button)findViewById(R.id.button_list)).setBackgroundResource(R.drawable.shape_slot);
					applyRotation(-1, 0, 90);
				}
				editor.putBoolean("isCharGrid", isCharGrid);
				editor.commit();
			}			
		});
		
		// The sort filter exists only in mode 0. setSelection(0,false) sets the first entry
		// without animating, and each later choice re-filters with its position as the filter
		// code.
		Spinner spinner = (Spinner)findViewById(R.id.button_sort);
		if (mode > 0)
			spinner.setVisibility(View.GONE);
		else {
			ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.sort_list, R.layout.spinnerlayout);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(0,false);		
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					viewPosition = position;
					refreshSaveData(viewPosition);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				
				}				
			});
		}

	}
	
	private String getStr(int id){
		return getResources().getString(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 별 업데이트
		if (requestCode == 4){
			refreshStarCost();				
		}

		if (resultCode == RESULT_OK) {			
			switch (requestCode){
			// A friend was added on the plus friend screen, so the filtered copy is rebuilt from
			// app.saveAddr.
			case 5: // 추가 요청
				refreshSaveData(viewPosition);
				break;
			case 3: // 캐릭 수정
				// The detail screen names the character it showed by its key: its save may have
				// re-sorted the list since the cell was opened.
				if (data.getExtras().getBoolean("isDelete")){ // 삭제
					// Filter 0 keeps every entry, so the search covers the whole list; the last
					// entry whose key matches and whose name is not empty becomes deleteIdx, and
					// deleteCharacter re-filters with viewPosition afterwards.
					refreshSaveData(0);
					for (int i = 0; i < saveAddr.size(); i++) {
						if (saveAddr.get(i).key == data.getIntExtra("key", -1) && saveAddr.get(i).name.length() > 0) deleteIdx = i;
					}
					deleteCharacter();
				} else {
					// On a face change faceInfo is rebuilt from the files; after this rebuild
					// numbers 0 to 5 have no entry, unlike after onCreate.
					boolean isFace = data.getExtras().getBoolean("changeFace");
					if (isFace){
						// 얼굴 정보 가져오기
						faceInfo.clear();
						for (int i=0; i<1006; i++){
							if (i>5){
								String filePath = app.THEME_PREF+"/member"+i+".fpg";
								File file = new File(filePath);
								if (file.exists()){
									try {
										FileInputStream fis = new FileInputStream(filePath);
										int len = fis.available();
										fis.skip(len-1);
										int faceByte = (byte) fis.read();
										faceInfo.put(i, faceByte);
										fis.close();
									} catch(FileNotFoundException e){
										faceInfo.put(i, 0);
										e.printStackTrace();
									} catch(IOException ioe){
										faceInfo.put(i, 0);
										ioe.printStackTrace();
									}
								}
							}
						}
					}
					if (isFace || data.getExtras().getBoolean("changeList")){
						refreshSaveData(viewPosition);
						myListAdapter.notifyDataSetChanged();
						myGridAdapter.notifyDataSetChanged();
					}

					((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
				}
				break;
			case 1: // 이미지 선택한 후 처리
				// The picked image starts a new character in CharDetailActivity with zero face and
				// body and screen 1; its result arrives again as request 3.
				Intent intent=new Intent(CharActivity.this, CharDetailActivity.class);
				intent.putExtra("data", data.getData());
				intent.putExtra("email", "");
				intent.putExtra("id", "");
				intent.putExtra("face", 0);
				intent.putExtra("body", 0);
				intent.putExtra("sbody", 0);
				intent.putExtra("screen", 1);			
				startActivityForResult(intent, 3);
				break;
			}
		}
	}
	
	/**
	 * Filter codes: 1 keeps only body == 10, 2 only entries with an id, 3 only body below 10, 4
	 * only body below 10 with an id, 5 only entries without an id; 0 and any other value keep all.
	 * Example: body 12 with an empty id is dropped by 3, 4 and 2 and kept by 5.
	 */
	private void refreshSaveData(int filter){
		saveAddr.clear();
		for (int i=0; i<app.saveAddr.size(); i++){
			SaveAddr rr = app.saveAddr.get(i);
			if ((filter == 1 && rr.body != 10) 
					|| (filter == 2 && rr.id.length() == 0)
					|| (filter == 3 && rr.body >= 10)
					|| (filter == 4 && (rr.body >= 10 || rr.id.length() == 0))
					|| (filter == 5 && rr.id.length() > 0))
				continue;
			
			// Each kept entry is a new SaveAddr, so edits to the local list do not reach
			// app.saveAddr; write-backs go through idx. isSelected is not copied, so a refresh
			// rebuilds selections from SaveAddr's own initial value.
			SaveAddr r = new SaveAddr();
			r.key = rr.key;
	    	r.idx = rr.idx;
	    	r.name = rr.name;
	    	r.phone = rr.phone;
	    	r.email = rr.email;
	    	r.id = rr.id;
	    	r.face = rr.face;
	    	r.body = rr.body;
	    	r.sbody = rr.sbody;
	    	r.screen = rr.screen;
	    	r.isSlot = rr.isSlot;
	    	saveAddr.add(r);
		}
		
		// Drives both adapters' counts, so it has to be set before they are notified.
		MAX_CHARACTER=saveAddr.size();
		((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
		myListAdapter.notifyDataSetChanged();
		myGridAdapter.notifyDataSetChanged();
	}

	/**
	 * First half of the flip: the container turns from start to end around its centre; fillAfter
	 * keeps it at the end angle until DisplayNextView posts the second half.
	 */
	private void applyRotation(int position, float start, float end) {
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		Rotation rotation = new Rotation(start, end, centerX, centerY, 310.0f, true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		mContainer.startAnimation(rotation);
	}

	/**
	 * Posting SwapViews to the container's queue runs the swap after the finished animation's
	 * frame rather than inside the callback.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;
		
		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			mContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		/**
		 * Swaps visibility, then turns the container from plus or minus 90 degrees back to 0 with
		 * deceleration, so the new view seems to finish the turn the old one began.
		 */
		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotation rotation=null;
			if (mPosition > -1){
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.requestFocus();
				rotation = new Rotation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.requestFocus();
				rotation = new Rotation(-90, 0, centerX, centerY, 310.0f, false);
			}
			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * Created in a field initializer, so it runs on the thread that builds the activity. Messages
	 * are ignored once the activity is finishing; every handled code first dismisses the loading
	 * dialog.
	 */
	final Handler handler = new Handler(){
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg){
			if(!isFinishing()){
				LoadingDialog.dismiss();
				switch(msg.what){
				case 0://선택된 항목 애니메이션
					View tmpView=listView.getSelectedView();
					tmpView.startAnimation(AnimationUtils.loadAnimation(CharActivity.this, android.R.anim.slide_in_left));
					break;
				// The server granted a slot: both counts grow by one, 5 carrots are taken locally
				// and stored with the new slot total, and CharDetailActivity opens with idx -1 to
				// fill the new slot.
				case 1://캐릭 추가 성공
					app.CUR_CHAR++;
					app.MAX_SLOT++;
					((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
					app.carrot-=5;
					Editor editor=common.edit();
					editor.putInt("carrot", app.carrot);
					editor.putInt("char_slot", app.MAX_SLOT);
					editor.commit();
					Intent intent = new Intent(CharActivity.this, CharDetailActivity.class);
					intent.putExtra("idx", -1);							
					startActivityForResult(intent, 3);
					break;
				case 2://캐럿 부족시
					new AlertDialog.Builder(CharActivity.this)
					.setMessage(getStr(R.string.carrot_need))
					.setPositiveButton(getStr(R.string.carrotok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(CharActivity.this, InAppActivity.class));						
						}
					})
					.setNegativeButton(getStr(R.string.cancel),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {							
						}
					})
					.show();
					break;
				// Posted once per recipient result; code 3 follows once every selected recipient
				// either succeeded or failed.
				case 4:
					if ((sendCnt - failedSendCnt) == 0)
						handler.sendEmptyMessage(3);
					break;
				// With a single target the screen always finishes: a failure returns faceSeq with
				// RESULT_CANCELED so a retry can skip the upload, and a success stores a history
				// row in the list table of mylist.db and charges 200 stars here, since that path
				// took none earlier.
				case 3:
					if (targetId != null){
						if (failedSendCnt > 0){
							Toast.makeText(CharActivity.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
							Intent retIntent = getIntent();
							retIntent.putExtra("faceSeq", faceSeq);
							setResult(RESULT_CANCELED, retIntent);
						} else {
							// 보낸 기록 저장
							MyDBHelper mDBHelper = new MyDBHelper(CharActivity.this, "mylist.db", null, 1);
							SQLiteDatabase dbWrite=mDBHelper.getWritableDatabase();
							Calendar cal = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							dbWrite.execSQL("INSERT INTO list(seq, name, msg, subject, position, color, align, time) values(?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[]{faceSeq, recordName, actiMsg, actiSubject, actiPosition, actiColor, actiAlign, df.format(cal.getTime())});
							mDBHelper.close();
							Toast.makeText(CharActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
							Intent retIntent = getIntent();
							setResult(RESULT_OK, retIntent);
							app.saveGameData(-200);
						}
						finish();
					} else {
						// With several recipients success means sendCnt reached zero. Otherwise
						// the grid is redrawn to show the recipients still selected and an alert
						// is shown.
						if (sendCnt == 0){
							// 보낸 기록 저장
							MyDBHelper mDBHelper = new MyDBHelper(CharActivity.this, "mylist.db", null, 1);
							SQLiteDatabase dbWrite=mDBHelper.getWritableDatabase();
							Calendar cal = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							dbWrite.execSQL("INSERT INTO list(seq, name, msg, subject, position, color, align, time) values(?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[]{faceSeq, recordName, actiMsg, actiSubject, actiPosition, actiColor, actiAlign, df.format(cal.getTime())});
							mDBHelper.close();
							Toast.makeText(CharActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
							Intent retIntent = getIntent();
							setResult(RESULT_OK, retIntent);
							finish();
						} else {
							myGridAdapter.notifyDataSetChanged();
							LoadingDialog.showAlert(CharActivity.this, R.string.failed_acticon);
						}
					}
					break;
				case 100: // 서버 접속 실패
					Toast.makeText(CharActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
					break;
				// Worker exceptions land here and are shown with the no-sdcard message.
				case 101:
					Toast.makeText(CharActivity.this, getStr(R.string.txt_no_sdcard), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};	
	
	/**
	 * Confirms buying a character slot. Under 5 carrots goes straight to code 2; otherwise the
	 * user seq is posted to send_add_slot.php, a reply of 1 gives code 1, any other number code 2,
	 * and an empty reply or a transport failure code 100.
	 */
	private void showWarningChar(){
		new AlertDialog.Builder(this)
		.setMessage(getStr(R.string.warning_char))
		.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (app.carrot < 5) handler.sendEmptyMessage(2);
				else {
					LoadingDialog.show(CharActivity.this,0);
					RequestParams params = new RequestParams("seq",app.seq);
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(app.infoUrl+"send_add_slot.php", params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							String result = HTTPConnector.convertToString(new String(responseBody));
							if (result.length() == 0) {
								handler.sendEmptyMessage(100);
							} else {
								int ans=Integer.parseInt(result);		
								if(ans == 1) handler.sendEmptyMessage(1);
								else handler.sendEmptyMessage(2);
							}		      				        			
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							error.printStackTrace();
							handler.sendEmptyMessage(100);
						}});
				}
			}
		})
		.setNegativeButton(getStr(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {							
			}
		})
		.show();
	}

	//캐릭 상세정보 보여주는 함수
	private void sendCharDetailView(){
		// The trailing cell adds a character: below 30 slots a menu offers a new slot (which=0) or
		// a plus friend (which=1); at 30 an alert says no more are allowed.
		if (selected == saveAddr.size()){
			//새 캐릭터 생성시 슬롯과 플러스친구 추가 확인
			if (app.MAX_SLOT < 30){ // 최대 슬롯 개수 확인
				new AlertDialog.Builder(this)
				.setItems(R.array.slot_menu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0){ // 슬롯 추가
							showWarningChar();
						} else if (which == 1){ // 플러스 친구 추가
							startActivityForResult(new Intent(CharActivity.this, PlusFriendActivity.class), 5);
						}						
					}
				})
				.show();
			} else {
				LoadingDialog.showAlert(CharActivity.this, R.string.warning_char_no);
			}
		} else {
			// 캐릭터 정보 수정
			Intent intent=null;
			// Regular characters (body below 10) open CharDetailActivity and plus friends
			// PlusFriendActivity, each given the entry's position in app.saveAddr and answering
			// with request 3.
			if (saveAddr.get(selected).body < 10)
				intent = new Intent(CharActivity.this, CharDetailActivity.class);
			else
				intent = new Intent(CharActivity.this, PlusFriendActivity.class);
			intent.putExtra("idx", saveAddr.get(selected).idx);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Picks the face file to upload: actiFace -1 uses myface.fpg, 0 to 5 re-encode the bundled
	 * face<n>.png into tmpacticonface.dat with one zero byte appended, and anything else uses
	 * member<n>.fpg. A non-empty reply is parsed into faceSeq; any exception is printed and leaves
	 * faceSeq unchanged, which callers see as -1.
	 */
	private void sendActiconFace() {
		FileOutputStream fos;
		try {
			//이미지 파일 전송하기
			RequestParams params = new RequestParams();
			if (actiFace == -1){
				File file = new File(app.THEME_PREF+"/myface.fpg");
				params.put("uploadedfile",file);
			} else {
				if (actiFace<6){ // 기본 얼굴 파일 복사해주기
					fos = new FileOutputStream(app.THEME_PREF+"/tmpacticonface.dat");
					InputStream is=getResources().getAssets().open("data/face"+actiFace+".png");
					Bitmap bm = BitmapFactory.decodeStream(is);
					is.close();
					bm.compress(Bitmap.CompressFormat.PNG, 50, fos);
					fos.write(0);
					fos.close();
					bm.recycle();
					File file = new File(app.THEME_PREF+"/tmpacticonface.dat");
					params.put("uploadedfile",file);
				} else {																					
					File file = new File(app.THEME_PREF+"/member"+actiFace+".fpg");
					params.put("uploadedfile",file);
				}
			}
			String result=HTTPConnector.send(app.infoUrl+"acticon/send_acticon_face.php", params);
			if (result.length() > 0)
				faceSeq = Integer.parseInt(result);
		} catch (Exception e1){
			e1.printStackTrace();
		}
	}
	
	// 액티콘 받을 대상 목록과 기록용 이름 설정
	private void setName() {
		String name;
		inList = new Vector<SendList>();
		int tmpIdx = 0;
		boolean isFirst = false;
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<saveAddr.size(); i++){
			SaveAddr r=saveAddr.get(i);
			if (r.isSelected){
				inList.add(new SendList(r.id, i));
				if (!isFirst){
					isFirst=true;
					sb.append(r.name);
				} else tmpIdx++;
			}
		}
		if (tmpIdx > 0)
			sb.append("외 "+tmpIdx+"명");
		recordName=sb.toString();
	}

	/**
	 * Back returns faceSeq with RESULT_CANCELED so the caller keeps the uploaded face id; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue=false;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent retIntent = getIntent();
			retIntent.putExtra("faceSeq", faceSeq);
			setResult(RESULT_CANCELED, retIntent);
			finish();
		} else returnValue = super.onKeyDown(keyCode, event);
		return returnValue;
	}

	/**
	 * Reloads characters into the app only when its list is empty, so the index-based writes that
	 * follow have entries to work on.
	 */
	private void refreshAllData() {
		// 캐릭터 데이터 새로 불러옴
		if (app.saveAddr.size() == 0){
			app.loadCharData();
			((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
		}
	}

	/**
	 * Plus friends (body 10 and above) lose their three plusfriend<seq> files, with seq taken from
	 * face, and are removed from app.saveAddr. Regular characters are blanked in place so their
	 * slot keeps its place, and an entry in use gives back one count of CUR_CHAR.
	 */
	private void deleteCharacter() {
		// 리스트 삭제
		refreshAllData();			
		if (saveAddr.get(deleteIdx).body >= 10){
			int seq = saveAddr.get(deleteIdx).face;							
			File file = new File(app.THEME_PREF+"/plusfriend"+seq+".tda");
			file.delete();
			file = new File(app.THEME_PREF+"/plusfriend"+seq+".fpg");
			file.delete();
			file = new File(app.THEME_PREF+"/plusfriend"+seq+".png");
			file.delete();
			app.saveAddr.remove(saveAddr.get(deleteIdx).idx);
		} else {
			if (saveAddr.get(deleteIdx).isSlot == 1){
				app.CUR_CHAR--;
				((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
			}
			SaveAddr rr = app.saveAddr.get(saveAddr.get(deleteIdx).idx);
			rr.name="";
			rr.phone="";
			rr.email="";
			rr.id="";
			rr.isSelected=false;
			rr.face=0;
			rr.body=0;
			rr.sbody=0;
			rr.screen=0;
			rr.x=0;
			rr.y=0;
			rr.isFixed=0;
			rr.isSlot=0;
		}

		// 리스트팩 삭제
		File file = new File(app.SD_PATH+"/list"+saveAddr.get(deleteIdx).key+".pdt");
		file.delete();					

		app.saveCharData(CharActivity.this);
		// Both flags are set together with every saveCharData in this class.
		app.refreshMode=true;
		app.refreshChar=true;

		refreshSaveData(viewPosition);
		myListAdapter.notifyDataSetChanged();
		myGridAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the cost of the current selection next to the balance; for example 2 selected
	 * recipients show 400.
	 */
	private void refreshStarCost() {
		((TextView)findViewById(R.id.txt_acticon_cost)).setText(getStr(R.string.star_consume_1)+""+(sendCnt * 200)+getStr(R.string.star_consume_2)+""+(app.star[1]^0x998D1)+")");
	}

	/**
	 * Empty entries and plus friends are ignored. An unused character while every slot is taken
	 * offers a slot purchase below 30 slots and does nothing at 30; otherwise a single-choice
	 * dialog of nine items opens.
	 */
	private void changeScreen(final int pos){
		// 빈 슬롯일경우, 플러스 친구일경우 취소
		if (saveAddr.get(pos).name.length() == 0 || saveAddr.get(pos).body >= 10) return;
		// 변경하려는 캐릭터가 미사용일 경우, 슬롯을 모두 사용했다면 에러 메시지
		if (saveAddr.get(pos).isSlot == 0 && app.CUR_CHAR >= app.MAX_SLOT){
			if (app.MAX_SLOT < 30) showWarningChar();
		} else {
			// Item 0 frees the slot, item 1 means all screens, and items 2 to 8 are screen1 to
			// screen7. The stored screen is which-1, so all screens is 0 and screen n is n; an
			// entry on screen 3 opens with item 4 checked.
			String[] cs = new String[9];
			cs[0] = getStr(R.string.not_showing);
			cs[1] = getStr(R.string.all_screen);
			int screenCount=7;
			for (int i=1; i<=screenCount; i++){
				int id = getResources().getIdentifier("screen"+i, "string", getPackageName());
				cs[i+1] = getStr(id);
			}
			int checkedItem = 0;
			if (saveAddr.get(pos).isSlot != 0)
				checkedItem = saveAddr.get(pos).screen + 1;
			new AlertDialog.Builder(this).setSingleChoiceItems(cs, checkedItem, new DialogInterface.OnClickListener() {
				// 슬롯 삭제
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Freeing a slot only applies to an entry in use; it clears isSlot in
					// app.saveAddr, returns one count of CUR_CHAR, saves and re-filters.
					if (which == 0){
						if (saveAddr.get(pos).isSlot == 1){
							refreshAllData();
							app.saveAddr.get(saveAddr.get(pos).idx).isSlot = 0;
							app.CUR_CHAR--;								
							((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
							app.saveCharData(CharActivity.this);
							app.refreshMode=true;
							app.refreshChar=true;

							refreshSaveData(viewPosition);
							myListAdapter.notifyDataSetChanged();
							myGridAdapter.notifyDataSetChanged();
						}						
					} else {
						// Choosing a screen for an unused entry first takes a slot, refused once
						// MAX_SLOT is 30 or more; then the screen is written to the app entry,
						// saved and the list re-filtered.
						if (saveAddr.get(pos).isSlot == 0){
							if (app.MAX_SLOT >= 30){
								LoadingDialog.showAlert(CharActivity.this, R.string.warning_char_no);
								dialog.dismiss();
								return;
							}
							refreshAllData();
							app.saveAddr.get(saveAddr.get(pos).idx).isSlot = 1;
							app.CUR_CHAR++;
						}
						app.saveAddr.get(saveAddr.get(pos).idx).screen = which - 1;
						((TextView)findViewById(R.id.text_selected_slot)).setText(getStr(R.string.char_num)+" "+app.CUR_CHAR+"/"+app.MAX_SLOT);
						app.saveCharData(CharActivity.this);
						app.refreshMode=true;
						app.refreshChar=true;
						refreshSaveData(viewPosition);
						myListAdapter.notifyDataSetChanged();
						myGridAdapter.notifyDataSetChanged();						
					}
					dialog.dismiss();
					
					// Choosing a single screen (which above 1) shows a notice until the user picks
					// "never show", which stores charWarning1.
					if (which > 1 && !common.getBoolean("charWarning1", false)){
						new AlertDialog.Builder(CharActivity.this)
						.setTitle(getStr(R.string.warning_back_title))
						.setMessage(getStr(R.string.warning_back))
						.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
						.setNegativeButton(getStr(R.string.never_show), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Editor editor=common.edit();
								editor.putBoolean("charWarning1", true);
								editor.commit();
							}
						})
						.show();
					}
				}
			}).show();
		}
	}

	/*-------------------그리드 관련-------------------*/

	public class MyGridAdapter extends BaseAdapter{
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		
		@Override
		public int getCount() {
			// Management mode adds the trailing "add" cell; picker and sender modes show only
			// entries.
			return (mode == 0) ? MAX_CHARACTER+1 : MAX_CHARACTER;
		}

		@Override
		public Object getItem(int position) {		
			return null;
		}

		@Override
		public long getItemId(int position) {		
			return 0;
		}
		
		/**
		 * Passes every view still held by its weak reference to RecycleUtils.recursiveRecycle; the
		 * list holds one reference per getView call, including repeated ones for reused views.
		 */
		public void recycle(){
			for (WeakReference<View> ref : mRecycleList) {
		        RecycleUtils.recursiveRecycle(ref.get());
		    }
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A view is inflated and given the app font only when none is offered for reuse;
			// everything below is reset on each bind because a reused view carries the previous
			// position's state and listeners.
			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.row_save_grid, null);			
				setGlobalFont(CharActivity.this,(ViewGroup)v);
			}

			Button selectBn = (Button)v.findViewById(R.id.select_btn);
			// Shapes named "_pressed" are the resting look of real cells here, while the add cell
			// rests on "_normal".
			if (position != MAX_CHARACTER) selectBn.setBackgroundResource(R.drawable.buttonstroke_pressed);
			else selectBn.setBackgroundResource(R.drawable.buttonstroke_normal);
			selectBn.setTag(new Integer(position));
			selectBn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected = (Integer)v.getTag();
					// Picker modes return one field and finish: id and name for mode 1, key for
					// mode 4, face for mode 2. Other modes greater than 0 toggle the entry as a
					// recipient, showing the send bar when the count goes from 0 to 1 and hiding
					// it from 1 to 0; mode 0 opens details or the add menu.
					if (mode > 0){
						if (mode == 1){
							Intent intent = getIntent();
							intent.putExtra("id", saveAddr.get(selected).id);
							intent.putExtra("name", saveAddr.get(selected).name);
							setResult(RESULT_OK, intent);
							finish();
						} else if (mode == 4){
							Intent intent = getIntent();
							intent.putExtra("key", saveAddr.get(selected).key);
							setResult(RESULT_OK, intent);
							finish();
						} else if (mode == 2){
							Intent intent = getIntent();
							intent.putExtra("face", saveAddr.get(selected).face);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							if (!saveAddr.get(selected).isSelected){
								if (sendCnt == 0)
									findViewById(R.id.layout_send).setVisibility(View.VISIBLE);
								sendCnt++;
							} else {
								if (sendCnt == 1)
									findViewById(R.id.layout_send).setVisibility(View.GONE);
								sendCnt--;
							}
							refreshStarCost();
							saveAddr.get(selected).isSelected = !saveAddr.get(selected).isSelected;
							myGridAdapter.notifyDataSetChanged();
						}
					} else {
						sendCharDetailView(); 
					}
				}
			});
			// Only a real, non-empty entry offers deletion; returning true then consumes the long
			// press so no click follows, while other cells return false.
			selectBn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int pos=(Integer)v.getTag();
					boolean longValue=false;
					if (pos < MAX_CHARACTER && saveAddr.get(pos).name.length() > 0){						
						longValue=true;
						deleteIdx = pos;
						new AlertDialog.Builder(CharActivity.this)
						.setMessage(R.string.delete_question)
						.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {										
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteCharacter();
							}
						})
						.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {											
							@Override
							public void onClick(DialogInterface dialog, int which) {											
							}
						})
						.show();
					}
					return longValue;
				}
			});
			
			FrameLayout layout = (FrameLayout)v.findViewById(R.id.layout);
			

			if (position<MAX_CHARACTER){				
				layout.setVisibility(View.VISIBLE);
				final ImageView faceiv=(ImageView)v.findViewById(R.id.rowimg);
				faceiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView screenImage = (ImageView) v.findViewById(R.id.screen_image);
				RTextView tv1=(RTextView)v.findViewById(R.id.listlabel1);
				TextView tv2=(TextView)v.findViewById(R.id.listlabel2);
				ImageView checkBn=(ImageView)v.findViewById(R.id.check_btn);
				SaveAddr r=saveAddr.get(position);
				if (r.name.length() > 0){
					tv1.setText(r.name);
					tv2.setText(r.phone);
					
					// Management mode shows the screen badge and the link picture: the server's
					// small face for linked entries, nothing for plus friends, an unlink icon
					// otherwise. Other modes show only the selection mark.
					if (mode == 0){
						if (r.screen == 0)
							screenImage.setImageResource(R.drawable.display_all);
						else {
							int id = getResources().getIdentifier("display_"+r.screen, "drawable", getPackageName());
							screenImage.setImageResource(id);
						}
						
						if (r.id != null && r.id.length() != 0)
							app.imageLoader.displayImage(app.infoUrl+"face/"+r.id+"s.png", ((ImageView)v.findViewById(R.id.link_image)), opt);
						else if (r.body >= 10)
							((ImageView)v.findViewById(R.id.link_image)).setImageBitmap(null);
						else
							((ImageView)v.findViewById(R.id.link_image)).setImageResource(R.drawable.unlink);
					} else {
						if (r.isSelected)
							((ImageView)v.findViewById(R.id.selected_image)).setVisibility(View.VISIBLE);
						else
							((ImageView)v.findViewById(R.id.selected_image)).setVisibility(View.GONE);
					}
					
					try{
						// decodeFile returns null when the preview file is missing, which clears
						// the image; the catch covers exceptions thrown while decoding.
						faceiv.setImageBitmap(BitmapFactory.decodeFile(app.SD_PATH+"/list"+r.key+".pdt"));	
					} catch(Exception e){
						faceiv.setImageDrawable(null);
					}
				} else {		
					faceiv.setImageDrawable(null);
					screenImage.setImageDrawable(null);
					((ImageView)v.findViewById(R.id.link_image)).setImageBitmap(null);
					tv1.setText("");
					tv2.setText("");								
				}
				// An entry in use is blue for a plus friend and pink for a character, otherwise
				// stroked; each branch sets a matching touch listener that swaps the two shapes
				// while pressed.
				if (r.isSlot == 1){
					if (r.body >= 10){ // 플러스친구일경우
						tv2.setSelected(true);								
						checkBn.setImageResource(R.drawable.slot_check_2);
						selectBn.setBackgroundResource(R.drawable.buttonblue_pressed);
						selectBn.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									v.setBackgroundResource(R.drawable.buttonblue_normal);
								else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
									v.setBackgroundResource(R.drawable.buttonblue_pressed);
								return false;
							}					
						});
					} else {
						tv2.setSelected(false);
						checkBn.setImageResource(R.drawable.slot_check);
						selectBn.setBackgroundResource(R.drawable.buttonpink_pressed);
						selectBn.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									v.setBackgroundResource(R.drawable.buttonpink_normal);
								else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
									v.setBackgroundResource(R.drawable.buttonpink_pressed);
								return false;
							}					
						});
					}
				} else {
					checkBn.setImageResource(R.drawable.slot_uncheck);
					selectBn.setBackgroundResource(R.drawable.buttonstroke_pressed);
					selectBn.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								v.setBackgroundResource(R.drawable.buttonstroke_normal);
							else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
								v.setBackgroundResource(R.drawable.buttonstroke_pressed);
							return false;
						}					
					});
				}
				
				// Picker and sender modes hide the slot toggle, so changeScreen is reached only in
				// management mode.
				if (mode > 0)
					checkBn.setVisibility(View.GONE);
				checkBn.setTag(new Integer(position));
				checkBn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeScreen((Integer)v.getTag());		
					}
				});
			} else {
				// The add cell hides its content layout, leaving only the button with its own
				// pressed and resting shapes.
				layout.setVisibility(View.INVISIBLE);
				selectBn.setBackgroundResource(R.drawable.buttonstroke_normal);
				selectBn.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundResource(R.drawable.buttonstroke_pressed);
						else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
							v.setBackgroundResource(R.drawable.buttonstroke_normal);
						return false;
					}					
				});				
			}

			mRecycleList.add(new WeakReference<View>(v));
			
			return v;
		}		
	}

	/*-------------------리스트 관련-------------------*/
	public class MyListAdapter extends BaseAdapter{
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
	
		@Override
		public int getCount() {		
			// Always one extra row for "add"; the list is shown only in management mode.
			return MAX_CHARACTER+1;
		}

		@Override
		public Object getItem(int position) {		
			return null;
		}

		@Override
		public long getItemId(int position) {		
			return 0;
		}

		public void recycle(){
			for (WeakReference<View> ref : mRecycleList) {
		        RecycleUtils.recursiveRecycle(ref.get());
		    }
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.row_save_list, null);			
				setGlobalFont(CharActivity.this,(ViewGroup)v);
			}
			
			// The plus icon marks the trailing add row.
			ImageView plusImage = (ImageView) v.findViewById(R.id.plus_image);
			if (position == MAX_CHARACTER)
				plusImage.setVisibility(View.VISIBLE);
			else
				plusImage.setVisibility(View.INVISIBLE);

			Button selectBn = (Button)v.findViewById(R.id.select_btn);
			selectBn.setTag(new Integer(position));
			// Every tap goes to sendCharDetailView, which either edits the entry or opens the add
			// menu for the trailing row.
			selectBn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected = (Integer)v.getTag();
					sendCharDetailView();
				}
			});
			selectBn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int pos=(Integer)v.getTag();
					boolean longValue=false;
					if (pos < MAX_CHARACTER && saveAddr.get(pos).name.length() > 0){						
						longValue=true;
						deleteIdx = pos;
						new AlertDialog.Builder(CharActivity.this)
						.setMessage(R.string.delete_question)
						.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {										
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteCharacter();
							}
						})
						.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {											
							@Override
							public void onClick(DialogInterface dialog, int which) {											
							}
						})
						.show();
					}
					return longValue;
				}
			});
			
			FrameLayout layout = (FrameLayout)v.findViewById(R.id.layout);
			
			if (position<MAX_CHARACTER){
				layout.setVisibility(View.VISIBLE);
				ImageView faceiv=(ImageView)v.findViewById(R.id.rowimg);
				faceiv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView screenImage = (ImageView) v.findViewById(R.id.screen_image);
				TextView tv1=(TextView)v.findViewById(R.id.listlabel1);
				TextView tv2=(TextView)v.findViewById(R.id.listlabel2);
				TextView tv3=(TextView)v.findViewById(R.id.listlabel3);
				TextView tv4=(TextView)v.findViewById(R.id.listlabel4);
				Button deleteBn=(Button)v.findViewById(R.id.delete_btn);
				ImageView checkBn=(ImageView)v.findViewById(R.id.check_btn);
				SaveAddr r=saveAddr.get(position);
				if (r.name.length() > 0){
					tv2.setText(r.phone);
					tv1.setText(r.name);
					
					if (r.screen == 0)
						screenImage.setImageResource(R.drawable.display_all);
					else {
						int id = getResources().getIdentifier("display_"+r.screen, "drawable", getPackageName());
						screenImage.setImageResource(id);
					}
					
					// Linked entries show the friend name stored under "friend_"+id in the
					// preferences and the server's small face; unlinked plus friends show nothing,
					// other unlinked characters an "unlink" label and icon.
					if (r.id != null && r.id.length() != 0){
						tv4.setText(common.getString("friend_"+r.id, ""));
						app.imageLoader.displayImage(app.infoUrl+"face/"+r.id+"s.png", ((ImageView)v.findViewById(R.id.link_image)), opt);
					} else {
						if (r.body >= 10){
							tv4.setText("");
							((ImageView)v.findViewById(R.id.link_image)).setImageBitmap(null);
						} else {
							tv4.setText(getStr(R.string.unlink));
							((ImageView)v.findViewById(R.id.link_image)).setImageResource(R.drawable.unlink);
						}
					}
					// Screen 0 shows the all-screens label; screen n looks up the string resource
					// named screen<n>.
					if (r.screen == 0)
						tv3.setText(getStr(R.string.all_screen2));
					else {
						int id = getResources().getIdentifier("screen"+r.screen, "string", getPackageName());
						tv3.setText(getStr(id));
					}
					
					try{
						faceiv.setImageBitmap(BitmapFactory.decodeFile(app.SD_PATH+"/list"+r.key+".pdt"));
					} catch (Exception e){
						faceiv.setImageDrawable(null);
					}					
				} else {		
					screenImage.setImageDrawable(null);
					faceiv.setImageDrawable(null);
					((ImageView)v.findViewById(R.id.link_image)).setImageBitmap(null);
					tv4.setText("");
					tv3.setText("");
					tv2.setText("");
					tv1.setText("");	
				}
				// 캐릭 삭제
				deleteBn.setTag(new Integer(position));
				deleteBn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes only entries with a name; the position comes from the button's
						// tag because the row may have been reused for another position.
						if (saveAddr.get((Integer)v.getTag()).name.length() > 0){
							deleteIdx = (Integer)v.getTag();
							new AlertDialog.Builder(CharActivity.this)
							.setMessage(R.string.delete_question)
							.setPositiveButton(getStr(R.string.confirm),new DialogInterface.OnClickListener() {										
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteCharacter();								
								}
							})
							.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {											
								@Override
								public void onClick(DialogInterface dialog, int which) {							
								}
							})
							.show();
						}
					}
				});
				if (r.isSlot == 1){
					if (r.body >= 10){ // 플러스친구일경우								
						tv2.setSelected(true);
						checkBn.setImageResource(R.drawable.slot_check_2);
						selectBn.setBackgroundResource(R.drawable.buttonblue_pressed);
						selectBn.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									v.setBackgroundResource(R.drawable.buttonblue_normal);
								else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
									v.setBackgroundResource(R.drawable.buttonblue_pressed);
								return false;
							}					
						});
					} else {
						tv2.setSelected(false);
						checkBn.setImageResource(R.drawable.slot_check);
						selectBn.setBackgroundResource(R.drawable.buttonpink_pressed);
						selectBn.setOnTouchListener(new View.OnTouchListener(){
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									v.setBackgroundResource(R.drawable.buttonpink_normal);
								else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
									v.setBackgroundResource(R.drawable.buttonpink_pressed);
								return false;
							}					
						});
					}
				} else {
					checkBn.setImageResource(R.drawable.slot_uncheck);
					selectBn.setBackgroundResource(R.drawable.buttonstroke_pressed);
					selectBn.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN)
								v.setBackgroundResource(R.drawable.buttonstroke_normal);
							else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
								v.setBackgroundResource(R.drawable.buttonstroke_pressed);
							return false;
						}					
					});
				}
				checkBn.setTag(new Integer(position));
				checkBn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeScreen((Integer)v.getTag());								
					}
				});

			} else {
				// As in the grid, the add row hides its content and keeps only the button.
				layout.setVisibility(View.INVISIBLE);
				selectBn.setBackgroundResource(R.drawable.buttonstroke_normal);
				selectBn.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.setBackgroundResource(R.drawable.buttonstroke_pressed);
						else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
							v.setBackgroundResource(R.drawable.buttonstroke_normal);
						return false;
					}					
				});				
			}
			
			mRecycleList.add(new WeakReference<View>(v));
			
			return v;
		}
	}
}
