/*
 * Runs one short interaction chosen by the integer extra "sw" and then closes itself: a
 * carrot-charge notice, two toasts, a wallpaper-loading spinner, a nickname lookup, an option
 * picker, a contact pick that leads to a call or SMS, or an update prompt. Network work runs on
 * plain threads and reports back through the handler by message code, so dialogs and shared data
 * change only on the main thread. The nickname path and the contact path both find the edited
 * entry by app.detailAddr.get(idx).key and write into app.saveAddr through changeSaveData.
 * changeSaveData must run before app.saveCharData, because when saveAddr is empty it first
 * rebuilds the list from chardata2.dat and sets isClear so the list is emptied again after saving.
 */
package bnw.project.wallpaper.layout;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.BnWLiveWallpaperSettings;
import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.HorizontalListView;
import bnw.project.wallpaper.util.LoadingDialog;

import com.loopj.android.http.RequestParams;
import com.mocoplex.adlib.AdlibActivity;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ToastActivity extends AdlibActivity {
	private MyApp app;
	private SharedPreferences common;
	/**
	 * Mode taken from the "sw" extra; -1 when absent, which matches no case, so the activity stays
	 * open on the toast layout.
	 */
	private int sw;
	/**
	 * Position in app.detailAddr of the entry being edited, read from the "idx" extra (default 0)
	 * in modes 7, 9 and 10.
	 */
	private int idx;
	private ArrayList<String> arr;
	private MyAdapter adapter;
	private int selected;
	/**
	 * Holds the typed nickname until the server answers, then the returned user number as text;
	 * changeSaveData writes it to id in mode 7 and to email in modes 8 and 9.
	 */
	private String connNick = "";
	private String phoneStr = "";
	private String name = "";
	/**
	 * Set by changeSaveData when app.saveAddr was empty and had to be loaded; tells the later
	 * steps to empty the list again once the data is saved.
	 */
	private boolean isClear;
	private String tnkFlag;
	private ImageAdapter imageAdapter;
	private int tmpStar;
	private boolean isAdlibAd;
	private boolean isSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp)getApplicationContext();
		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		setContentView(R.layout.toast);

		sw = getIntent().getIntExtra("sw", -1);
		switch(sw) {
		case 1:
			// The amount comes from the "carrot" extra (0 if absent) and sits between two string
			// resources.
			new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.charge_msg1) + " " + getIntent().getIntExtra("carrot", 0) + getResources().getString(R.string.charge_msg2))
			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).show();
			break;
		case 2:
			Toast.makeText(this, getStr(R.string.cannot_im), Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 3:
			Toast.makeText(this, getStr(R.string.cannot_im_app), Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 5:
			// The spinner stays until the user cancels; cancel resets the engineCnt preference to
			// 0, clears the current wallpaper and closes the activity.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getResources().getString(R.string.loading_wallpaper));
			pd.setCancelable(false);
			pd.setButton(ProgressDialog.BUTTON_NEGATIVE, getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try{
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}catch (Exception e) {}
					// A separate try, so a failure while dismissing the dialog does not skip the
					// reset.
					try{
						Editor e = common.edit();
						e.putInt("engineCnt", 0);
						e.commit();
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(ToastActivity.this);
						wallpaperManager.clear();
						finish();
					}catch (Exception e) { e.printStackTrace(); }
				}
			});
			pd.show();
			break;
		case 6:
			finish();
			break;
		case 7:
			idx = getIntent().getIntExtra("idx", 0);
			final EditText connEt = new EditText(this);
			connEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			connEt.setHint(getStr(R.string.input_nick));
			new AlertDialog.Builder(this).setView(connEt)
			.setTitle(getStr(R.string.input_nick_title))
			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					connNick = connEt.getText().toString().trim();
					// The lower bound counts bytes in the default charset and the upper bound
					// counts chars; under UTF-8 "abc" (3 bytes) is rejected, while a two-character
					// Korean name (6 bytes) passes.
					if(connNick.getBytes().length < 4) {
						Toast.makeText(ToastActivity.this, getStr(R.string.failed_nick_short), Toast.LENGTH_SHORT).show();
					}
					else if(connNick.length() > 30) {
						Toast.makeText(ToastActivity.this, getStr(R.string.failed_nick_max), Toast.LENGTH_SHORT).show();
					}
					else { 
						LoadingDialog.show(ToastActivity.this, 0);
						new Thread() {
							public void run() {
								RequestParams param = new RequestParams("nick", connNick);
								String result = HTTPConnector.send(app.infoUrl + "check_nick.php", param);
								// An empty reply is treated as a connection failure and ends in
								// message 100.
								if(result.length() == 0) {
									handler.sendEmptyMessage(100);
								}
								else {
									// The reply is read as a decimal number: 0 means no such user,
									// any other value is that user's number.
									int re = Integer.parseInt(result);
									if(re == 0) { // 아님..
										handler.sendEmptyMessage(101);
									}
									else {// 유저.. 이때 친구등록..
										// Stores the nickname under friend_<number>, then swaps
										// connNick to the number so message 0 writes the number
										// into the entry's id.
										Editor e = common.edit();
										e.putString("friend_" + re, connNick);
										e.commit();
										connNick = re + "";
										handler.sendEmptyMessage(0);
									}
								}
							}
						}.start();
					}
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setOnCancelListener(new OnCancelListener() { 
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			}).show();
			break;
		case 8:
			final Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.popup_main);
			// Re-adding FLAG_DIM_BEHIND with dimAmount 0 leaves the window behind the dialog
			// undarkened.
			dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.dimAmount = 0f;
			dlg.getWindow().setAttributes(lp);
			dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dlg.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			});
			
			HorizontalListView gridView = (HorizontalListView)dlg.findViewById(R.id.listview);
			// Seven asset icons in a horizontal list; cancelling the dialog finishes the activity.
			imageAdapter = new ImageAdapter(dlg.getContext());
			gridView.setAdapter(imageAdapter);
			dlg.show();
			break;
		case 9:
		case 10:
			// Modes 9 and 10 need READ_CONTACTS on Marshmallow and later; when it has to be
			// requested, showContact runs from onRequestPermissionsResult with request code 1
			// instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	    		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);	
				} else {
					showContact();
				}
	    	}
			else {
				showContact();
			}
			break;
		case 11:
			new AlertDialog.Builder(this).setIcon(R.drawable.icon_1)
			.setTitle(getStr(R.string.app_name))
			.setMessage(getStr(R.string.please_update))
			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Opens this package's store listing, then closes the prompt either way.
					Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
					startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
					finish();
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					finish();
				}
			}).setCancelable(false).show();
			break;
		case 12:
			finish();
			break;
		}
	}
	
	private String getStr(int id) {
		return getResources().getString(id);
	}
	
	/**
	 * Adds to arr the full path of each regular file in mypeople/.profile on external storage
	 * whose extension is .jpg in any case; for example a.JPG and b.jpg are added, c.jpeg is not,
	 * and nothing is added when the folder is missing.
	 */
	private void getFileList(ArrayList<String> arr) {
		File targetPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypeople/.profile/");
		if (targetPath.isDirectory()) {
			String[] fl = targetPath.list();
			for (int i = 0; i < fl.length; i++) {
				File tmpFile = new File(targetPath.getAbsolutePath() + "/" + fl[i]);
				if(!tmpFile.isDirectory()) {
					if(fl[i].lastIndexOf(".") != -1 && fl[i].substring(fl[i].lastIndexOf(".")).toUpperCase().equals(".JPG")) {
						arr.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypeople/.profile/" + fl[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Shows one decoded image per path in arr and keeps a weak reference to every view handed out,
	 * so recycle can pass each of them to RecycleUtils.recursiveRecycle in onDestroy.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		public int getCount() {
			return arr.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_face, null);
			}
			
			ImageView iv = (ImageView) v.findViewById(R.id.rowimg);
			iv.setImageBitmap(BitmapFactory.decodeFile(arr.get(position)));
			
			// A reused convertView is added again, so the list can hold the same view more than
			// once, and a collected view yields null from get().
			mRecycleList.add(new WeakReference<View>(v));
			return v;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both are null-checked because modes that never build them leave them null.
		if(arr != null) {
			arr.clear();
			arr = null;
		}
		if(adapter!=null) {
			adapter.recycle();
			adapter = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread and receives the results posted by worker threads; every message is
	 * ignored once the activity is finishing.
	 */
	private Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			if(!isFinishing()) {
				switch(msg.what) {
				case 0: // 지인 추가..
					// Writes the user number into the edited entry, mirrors it into saveAddr, then
					// starts the face download, which ends in message 1.
					app.detailAddr.get(idx).id = connNick;
					changeSaveData();
					getFaceData();
					break;
				case 1:
					LoadingDialog.dismiss();
					Bundle b = msg.getData();
					int tmpIdx = b.getInt("idx");
					// An index of -1 means the download failed: character data is still saved, but
					// the face is left unchanged and no refresh is flagged.
					if(tmpIdx > -1) {
						for(int i=0;i<app.saveAddr.size();i++) {
							if(app.saveAddr.get(i).key == app.detailAddr.get(idx).key) {
								app.saveAddr.get(i).face = tmpIdx;
							}
						}
						app.setCharImage(ToastActivity.this, false, false, 
								app.detailAddr.get(idx).key, tmpIdx, 
								app.detailAddr.get(idx).body, app.detailAddr.get(idx).sbody);
					}
					app.saveCharData(ToastActivity.this);
					if(tmpIdx > -1) {
						app.refreshChar = true;
						app.refreshMode = true;
					}
					// Entries loaded only for this edit are dropped again after saving.
					if(isClear) {
						app.saveAddr.clear();
					}
					handler.sendEmptyMessageDelayed(3, 500);
					break;
				case 3:
					// CLEAR_TOP brings an existing settings screen forward, and the extras pass
					// along the edited entry's id and name.
					Intent intent = new Intent(ToastActivity.this, BnWLiveWallpaperSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("id", app.detailAddr.get(idx).id);
					intent.putExtra("name", app.detailAddr.get(idx).name);
					startActivity(intent);
					finish();
					break;
				case 4:
					LoadingDialog.dismiss();
					new AlertDialog.Builder(ToastActivity.this).setIcon(R.drawable.gift)
					.setTitle(getResources().getString(R.string.event_title))
					.setMessage(getResources().getString(R.string.carrot_present))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).show();
					break;
				case 5:
					new AlertDialog.Builder(ToastActivity.this).setIcon(R.drawable.gift)
					.setTitle(getResources().getString(R.string.event_title))
					.setMessage(getResources().getString(R.string.get_star1) + tmpStar + getResources().getString(R.string.get_star2))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).show();
					break;
				case 6:
					showVideoDialog();
					break;
				case 7:
					Intent ad = new Intent(ToastActivity.this, BnWLiveWallpaperSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(ad);
					finish();
					break;
				case 100: // 통신실패
					LoadingDialog.dismiss();
					Toast.makeText(ToastActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 101: // 찾는 유저 없음
					LoadingDialog.dismiss();
					Toast.makeText(ToastActivity.this, getStr(R.string.txt_email_error9), Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
			}
		}
	};
	
	/**
	 * Picks the first free slot among member6 to member1005 .fpg under THEME_PREF, downloads
	 * face/<number>.png into it, copies it to SD_PATH and posts message 1 with the slot, or -1 on
	 * failure. If member6 and member7 exist, slot 8 is used; if all 1000 exist, the loop ends
	 * without a break and slot 6 is overwritten.
	 */
	private void getFaceData() {
		LoadingDialog.show(this, 0);
		new Thread() {
			public void run() {
				int faceIdx = 6;
				for(int i=6;i<1006;i++) {
					File file = new File(app.THEME_PREF + "/member" + i + ".fpg");
					if(!file.exists()) {
						faceIdx = i;
						break;
					}
				}
				if(HTTPConnector.download(app.infoUrl + "face/" + connNick + ".png", app.THEME_PREF + "/member" + faceIdx + ".fpg"))  {
					app.fileCopy(app.THEME_PREF + "/member" + faceIdx + ".fpg", app.SD_PATH + "/member" + faceIdx + ".fpg");
					Bundle b = new Bundle();
					b.putInt("idx", faceIdx);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.setData(b);
					handler.sendMessage(msg);
				}
				else {
					Bundle b = new Bundle();
					b.putInt("idx", -1);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as a cancelled contact picker, closes the activity.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 1) {
				final ArrayList<String> phone = new ArrayList<String>();
				Uri uri = data.getData();
				Cursor c = getContentResolver().query(uri, null, null, null, null);
				// Reads the picked contact's id, name and has-phone flag, then collects every
				// phone number stored under that contact id.
				if(c.moveToFirst()) {
					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if(hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
						while(phones.moveToNext()) {
							phone.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
						}
						phones.close();
					}
				}
				c.close();
				if (phone.size() ==  0){
					phoneStr = "";
				} else if (phone.size() == 1){
					phoneStr = phone.get(0);
					setPhoneData();
				} else if (phone.size() > 0){
					// With several numbers the user picks one from a list; cancelling that list
					// closes the activity.
					String[] str = new String[phone.size()];
					for(int i=0; i<phone.size();i++) {
						str[i] = phone.get(i);
					}
					new AlertDialog.Builder(ToastActivity.this)
					.setTitle(getStr(R.string.phone_select))
					.setItems(str, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							phoneStr = phone.get(which);
							setPhoneData();
						}
					}).setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							finish();
						}
					}).show(); 
				}
				// connNick is never set in mode 9, and this reset runs before a number picked from
				// the list is handled, so changeSaveData stores an empty email in both cases.
				connNick = "";
			}
		}
		else {
			ToastActivity.this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Saves the chosen name and number into the entry, persists the character data and flags a
	 * refresh, then starts a call or an SMS composer for phoneStr.
	 */
	private void setPhoneData() {
		changeSaveData();
		app.saveCharData(ToastActivity.this);
		app.refreshMode = true;
		app.refreshChar = true;
		if(isClear) {
			app.saveAddr.clear();
		}
		// A call, or a message when the activity was started for SMS (sw 10).
		if(!isSms){
			// An ActivityNotFoundException from either startActivity skips the call, and the
			// method still reaches finish.
			try{
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+phoneStr));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					// Without CALL_PHONE the call waits for onRequestPermissionsResult with code
					// 2, which dials and finishes; returning here keeps the activity open for that
					// answer.
					if ((checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
						requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 2);	
						return;
					} else {
						startActivity(intent);
					}
				}
				else {
					startActivity(intent);
				}
			}catch(android.content.ActivityNotFoundException e){}
		}
		else{    	  	
			Intent msg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneStr));
			startActivity(msg);
		}	
		finish();
	}
	
	/**
	 * Copies the edit into the first saveAddr entry whose key matches the edited detailAddr entry:
	 * id in mode 7, email in mode 8, and name, phone and email in mode 9.
	 */
	private void changeSaveData() {
		if(app.saveAddr.size() != 0) {
			for(int j=0;j<app.saveAddr.size();j++) {
				if(app.saveAddr.get(j).key==app.detailAddr.get(idx).key) {
					if(sw==7) {
						app.saveAddr.get(j).id = connNick;
					}
					else if(sw==8) {
						app.saveAddr.get(j).email=connNick;
					}
					else if(sw==9) {
						app.saveAddr.get(j).name=name;
						app.saveAddr.get(j).phone=phoneStr;
						app.saveAddr.get(j).email=connNick;
					}
					break;
				}
			}
		}
		else {
			// With an empty list it is rebuilt from chardata2.dat, and the edit is applied to the
			// matching record while loading.
			isClear = true;
			String savePath = app.THEME_PREF + "/chardata2.dat";
			File file=new File(savePath);
			if(file.exists()) {
				try{
					BufferedReader br=new BufferedReader(new FileReader(savePath));
					// Each record is 13 lines in a fixed order: name, phone, email and id, then
					// nine integers ending with key; reading stops when a record's first line is
					// missing.
					while(true) {
						SaveAddr r=new SaveAddr();
						String str = br.readLine();
						if(str == null)
							break;
						r.name = str;
						r.phone=br.readLine();
						r.email=br.readLine();
						r.id=br.readLine();
						r.face=Integer.parseInt(br.readLine());
						r.body=Integer.parseInt(br.readLine());
						r.sbody=Integer.parseInt(br.readLine());
						r.screen=Integer.parseInt(br.readLine());
						r.x=Integer.parseInt(br.readLine());
						r.y=Integer.parseInt(br.readLine());
						r.isFixed=Integer.parseInt(br.readLine());
						r.isSlot=Integer.parseInt(br.readLine());
						r.key=Integer.parseInt(br.readLine());
						if(r.key==app.detailAddr.get(idx).key) {
							if(sw==7) {
								r.id = connNick;
							}
							else if(sw==8) {
								r.email=connNick;
							}
							else if(sw==9) {
								r.name=name;
								r.phone=phoneStr;
								r.email=connNick;
							}
						}
						app.saveAddr.add(r);
					}
					br.close();
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Prepares an interstitial for the placement in tnkFlag. On load it dismisses the loading
	 * dialog, shows an event notice only for "__tnk_ppi__", and shows the ad; closing the ad
	 * finishes the activity, and a failed load does nothing.
	 */
	private void showTNKAd() {
		TnkSession.prepareInterstitialAd(this, tnkFlag, new TnkAdListener() {
			public void onFailure(int err) {
			}

			public void onLoad() {
				LoadingDialog.dismiss();
				if(tnkFlag.equals("__tnk_ppi__")) {
					new AlertDialog.Builder(ToastActivity.this).setIcon(R.drawable.gift)
					.setTitle(getResources().getString(R.string.event_title))
					.setMessage(getResources().getString(R.string.event_detail))
					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setCancelable(false).show();
				}
				TnkSession.showInterstitialAd(ToastActivity.this);
			}

			public void onShow() {
			}

			public void onClose(int type) {
				finish();
			}
		});
	}
	
	/**
	 * Reached through handler message 6: confirm plays the "video1" video ad, and cancel closes
	 * the activity.
	 */
	private void showVideoDialog() {
		LoadingDialog.dismiss();
		new AlertDialog.Builder(ToastActivity.this).setIcon(R.drawable.gift)
		.setTitle(getResources().getString(R.string.event_title))
		.setMessage(getResources().getString(R.string.event_detail))
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TnkSession.showVideoAd(ToastActivity.this, "video1");
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}
	
	private void showContact(){
		// From here on sw is 9 whether the activity was started with 9 or 10, so changeSaveData
		// stores the contact the same way; isSms keeps which of the two was asked for.
		isSms = (sw == 10);
		sw = 9; // 폰북으로 변경
		idx = getIntent().getIntExtra("idx", 0);
		// Opens the contacts picker; if no activity handles that intent, it retries with a pick
		// intent typed by the contacts MIME type. Either way the result arrives in
		// onActivityResult with code 1.
		try {
			startActivityForResult(new Intent(Intent.ACTION_PICK,	ContactsContract.Contacts.CONTENT_URI), 1);
	    } catch (android.content.ActivityNotFoundException ex) {
			Intent ad = new Intent(Intent.ACTION_PICK);
	        ad.setType(ContactsContract.Contacts.CONTENT_TYPE);
	    	startActivityForResult(ad, 1);
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 is the READ_CONTACTS request from onCreate and resumes the picker only when
		// granted.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showContact();
			}
		} else if (requestCode == 2) {
			// Code 2 is the CALL_PHONE request from setPhoneData: it dials the phoneStr saved
			// there when granted and finishes either way.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+phoneStr));
				startActivity(intent);
			}
			finish();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Always shows seven items, the assets data/option0.png to data/option6.png by position.
	 */
	public class ImageAdapter extends BaseAdapter {
		Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return 7;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_icon, null);
			}
			
			ImageView iv = (ImageView) v.findViewById(R.id.rowimg);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A missing or unreadable asset is only logged, so a reused row keeps its previous
			// image.
			try {
				InputStream is = getAssets().open("data/option"+position+".png");
				iv.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			}catch (Exception e) { e.printStackTrace(); }
			
			return v;
		}
	}
}
