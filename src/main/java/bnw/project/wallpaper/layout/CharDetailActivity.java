/*
 * Edits one saved character entry: which face and body images it is drawn with, its contact name
 * and phone, a linked friend id, which screen shows it, and its custom face picture. It can also
 * ask the caller to delete the entry. saveAddr is the shared entry object, so every field write
 * changes the application's list directly, and app.saveCharData persists it. The face list fAddr
 * and the per-category body lists bAddr are rebuilt from files on disk, newest first, and feed the
 * two horizontal galleries. Network work runs on plain threads that report to the main thread
 * through numbered handler messages. Pressing back returns changeList and changeFace to the
 * caller.
 */
package bnw.project.wallpaper.layout;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.BodyAddr;
import bnw.project.wallpaper.data.FaceAddr;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.HorizontalListView;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CharDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Application object, fetched in onCreate; holds the shared entry list, storage paths, slot
	 * counters and refresh flags read elsewhere.
	 */
	private MyApp app;
	/**
	 * The entry being edited, either taken from app.saveAddr or newly appended to it; it is the
	 * same object as the list element, so no copy-back step exists.
	 */
	private SaveAddr saveAddr;
	private MyFaceAdapter myFaceAdapter;
	private MyBodyAdapter myBodyAdapter;
	/**
	 * Count of built-in bodies per body category 0..3. Indices below the count are drawable
	 * resources and indices at or above it are downloaded files; categories 2 and 3 start their
	 * file indices at 0.
	 */
	private final int[] totalBody = {5, 5, 0, 0}; // 남성, 여성, 기타, 벡터 기본 몸 개수
	private SharedPreferences common;
	
	private TextView nameTv, phoneTv, idTv;
	private View faceCView;
	/**
	 * inSampleSize 2 decodes custom face thumbnails at half width and half height, a quarter of
	 * the pixels.
	 */
	private BitmapFactory.Options options;
	/**
	 * Options for the image loader that shows a linked friend's face thumbnail: memory cache only,
	 * the noimage drawable on failure, and RGB_565 to halve pixel memory.
	 */
	private DisplayImageOptions opt;
	/**
	 * Both flags are sent back in the result intent when back is pressed, so the caller knows
	 * whether to reload its list or its faces.
	 */
	private boolean changeList, changeFace;
	/**
	 * Phone numbers of the last picked contact; a field because the number chooser dialog reads it
	 * after refreshPhoneData has returned.
	 */
	private ArrayList<String> phone = new ArrayList<String>();
	private LinearLayout brightLayout, scaleLayout, positionLayout;
	private SeekBar rotateBar, brightBar, contraBar, widthBar, heightBar, verticalBar;
	/**
	 * Face editor view built by faceCustomView; the edit dialog's confirm button reads its bitmap
	 * and vertical value.
	 */
	private FaceEditView rv;
	/**
	 * subject is the body category shown in the body gallery and indexes bAddr, totalBody and
	 * buttonId[0..3]; it can differ from saveAddr.body until a body is tapped. deleteIdx is a
	 * gallery position stored so that a dialog callback can read it later.
	 */
	private int subject, deleteIdx;
	/**
	 * Nickname input, reused each time connDlg is shown.
	 */
	private EditText connEt;
	/**
	 * Holds the typed nickname until the server answers, then the friend's numeric id as a string,
	 * which handler case 0 reads.
	 */
	private String connNick;
	private AlertDialog connDlg;
	/**
	 * Entries 0..3 are the body category buttons, matched to subject values; 4 and 5 are the
	 * contact and link buttons, 6 is the face button.
	 */
	private final int[] buttonId = {R.id.button_char_man, R.id.button_char_woman, R.id.button_char_etc, R.id.button_char_vec,
									R.id.button_char_contacts, R.id.button_char_weplli, R.id.button_face, R.id.button_body};
	/**
	 * Face entries: idx 0..5 are built-in faces from assets, and idx 6..1005 are member files
	 * under THEME_PREF.
	 */
	private Vector<FaceAddr> fAddr = new Vector<FaceAddr>();
	/**
	 * One body list per category; each slot is filled by getPurchasedData before any adapter reads
	 * it.
	 */
	private Vector<BodyAddr>[] bAddr = new Vector[4];
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application object is fetched before super.onCreate, so it is already available to
		// whatever the base class does during creation.
		app = (MyApp) getApplicationContext();
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.char_detail);

		// No placeholder while loading or for an empty URI; only a failed load shows an image.
		opt = new DisplayImageOptions.Builder()
		.showImageOnLoading(null)
		.showImageForEmptyUri(null)
		.showImageOnFail(R.drawable.noimage)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
        
		options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		// A missing extra gives -1, which means a brand new entry is created instead of an
		// existing one being opened.
		int idx = getIntent().getIntExtra("idx", -1);
		if (idx >= 0) {
			// An index outside the shared list closes the screen at once instead of throwing on
			// get.
			if (app.saveAddr.size() == 0 || idx >= app.saveAddr.size()) {
				finish();
				return;
			}
			saveAddr = app.saveAddr.get(idx);
			// An existing entry with an empty name is treated as an unused slot. It is made
			// visible, given a free key and the default name, CUR_CHAR is incremented, and
			// getCharImage(true) saves and renders it.
			if (saveAddr.name.length() == 0) {
				saveAddr.isSlot = 1;
				saveAddr.key = setKey();
				saveAddr.name = getStr(R.string.noname);
				changeList = true; app.CUR_CHAR++;

				getCharImage(true);
			}
		} else {
			// New entry: appended at the end with idx equal to the old list size (three entries
			// give idx 3), then persisted at once so it exists even if the screen is left without
			// edits.
			saveAddr = new SaveAddr();
			saveAddr.isSlot = 1;
			saveAddr.key = setKey();
			saveAddr.name = getStr(R.string.noname);
			saveAddr.idx = app.saveAddr.size();
			app.saveAddr.add(saveAddr);
			changeList = true;
			app.saveCharData(this);
		}
		
		// Nickname dialog built once; the entered text is validated and checked on the server
		// before any link is stored.
		connEt = new EditText(this);
		connEt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		connEt.setSingleLine();
		connEt.setHint(getStr(R.string.input_nick));
		connDlg = new AlertDialog.Builder(CharDetailActivity.this)
		.setView(connEt)
		.setTitle(getStr(R.string.input_nick_title))
		.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Byte length uses the platform charset, so multibyte letters count for more:
				// "abc" is 3 bytes and is rejected, while two Korean syllables are 6 UTF-8 bytes
				// and pass. The upper limit is 30 characters, not bytes.
				connNick = connEt.getText().toString().trim();
				if (connNick.getBytes().length < 4) {
					Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_nick_short), Toast.LENGTH_SHORT).show();
				} else if (connNick.length() > 30) {
					Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_nick_max), Toast.LENGTH_SHORT).show();
				} else {
					// The spinner is closed by the handler whatever message code arrives.
					LoadingDialog.show(CharDetailActivity.this, 0);
					// The HTTP call runs off the main thread, and every outcome goes back through
					// the handler so the UI is only touched on the main thread.
					new Thread() {
						public void run() {
							RequestParams params = new RequestParams("nick", connNick);
							String s = HTTPConnector.send(app.infoUrl + "check_nick.php", params);
							// An empty or non-numeric reply is reported as a server failure (100).
							// A reply of "0" is reported as 101. Any other value is parsed as the
							// friend's numeric id.
							if (s.length() == 0) {
								handler.sendEmptyMessage(100);
							} else {
								int res;
								try {
									res = Integer.parseInt(s);
								} catch (NumberFormatException e) {
									handler.sendEmptyMessage(100);
									return;
								}
								if (res == 0) {
									handler.sendEmptyMessage(101);
								} else {
									// Stores the nickname under friend_<id> so refreshIdData and
									// handler case 0 can show it later without asking the server.
									SharedPreferences.Editor editor = common.edit();
									editor.putString("friend_" + res, connNick);
									editor.commit();
	
									// connNick now carries the id, for example "57", which case 0
									// links to the entry.
									connNick = "" + res;
									handler.sendEmptyMessage(0);
								}
							}
						}
					}.start();
				}
			}
		})
		.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();

		// The face list and all four body lists must exist before the adapters are created and
		// before the scroll positions below are computed.
		getMyFaceData();
		getPurchasedData(0);
		getPurchasedData(1);
		getPurchasedData(2);
		getPurchasedData(3);
		
		nameTv = (RTextView) findViewById(R.id.listlabel1);
		phoneTv = (RTextView) findViewById(R.id.listlabel2);
		idTv = (TextView) findViewById(R.id.listlabel3);
		
		// The gallery starts on the category the entry is saved with.
		subject = saveAddr.body;

		// An existing entry shows its saved list image, list<key>.pdt; a new one has none yet, so
		// it is rendered without saving.
		if (idx >= 0) {
			((ImageView) findViewById(R.id.preview)).setImageBitmap(BitmapFactory.decodeFile(app.SD_PATH + "/list" + saveAddr.key + ".pdt"));
		} else {
			getCharImage(false);
		}

		myFaceAdapter = new MyFaceAdapter();
		myBodyAdapter = new MyBodyAdapter(subject);
		final HorizontalListView faceGallery = (HorizontalListView) findViewById(R.id.gallery_face);
		faceGallery.setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
		faceGallery.setAdapter(myFaceAdapter);
		faceGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping the face that is already selected does nothing; any other face is stored
				// and the preview is saved and redrawn.
				if (saveAddr.face != fAddr.get(arg2).idx) {
					saveAddr.face = fAddr.get(arg2).idx;
					myFaceAdapter.notifyDataSetChanged();
					
					getCharImage(true);
				}
			}
		});
		faceGallery.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Returning false leaves the long press unconsumed.
				removeFaceData(arg2);
				return false;
			}
		});
		
		final HorizontalListView bodyGallery = (HorizontalListView) findViewById(R.id.gallery_body);
		bodyGallery.setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
		bodyGallery.setAdapter(myBodyAdapter);
		bodyGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A body counts as new when either the category or the index differs, since the
				// same index can exist in several categories; both values are stored together.
				if (saveAddr.body != subject || saveAddr.sbody != bAddr[subject].get(arg2).idx) {
					saveAddr.sbody = bAddr[subject].get(arg2).idx;
					saveAddr.body = subject;
					myBodyAdapter.notifyDataSetChanged();

					getCharImage(true);
				}
			}
		});
		bodyGallery.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				removeBodyData(arg2);
				return false;
			}
		});

		((Button) findViewById(buttonId[subject])).setBackgroundColor(Color.WHITE);
		((Button) findViewById(buttonId[subject])).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
		// Category buttons carry their index as a tag, which the click listener compares with
		// subject.
		for (int i = 0; i < 4; i++) {
			final Button button = (Button) findViewById(buttonId[i]);
			if (i == subject) {
				button.setBackgroundColor(Color.WHITE);
			} else {
				button.setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.darkgray_color));
			}
			button.setTag(new Integer(i));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Switching category only changes what the body gallery lists; saveAddr.body
					// stays unchanged until a body in the new category is tapped. The gallery
					// offset is reset so the new list starts at its beginning.
					if (subject != ((Integer) v.getTag()).intValue()) {
						findViewById(buttonId[subject]).setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.darkgray_color));
						((Button) findViewById(buttonId[subject])).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.lightbrown_color));
						subject = ((Integer) v.getTag()).intValue();

						v.setBackgroundColor(Color.WHITE);
						((Button) v).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
						myBodyAdapter.setStyle(subject);
						myBodyAdapter.notifyDataSetChanged();
						((HorizontalListView) findViewById(R.id.gallery_body)).mCurrentX = 0;
					}
				}
			});
		}
		
		// Contact and link buttons; the touch listeners only change the pressed look and return
		// false, so the click still reaches onClick.
		for (int i = 4; i < 6; i++) {
			final ImageButton button = (ImageButton) findViewById(buttonId[i]);
			button.setOnClickListener(this);
	        button.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
					}
					return false;
				}
			});
		}
		
		// Face button, a FrameLayout handled by onClick like the others.
		for (int i = 6; i < 7; i++) {
			final FrameLayout button = (FrameLayout) findViewById(buttonId[i]);
			button.setOnClickListener(this);
	        button.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.gray_color));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(Color.WHITE);
					}
					return false;
				}
			});
		}
		
		// Import button; its touch listener also returns false so the click still fires.
		for (int i = 0; i < 1; i++) {
			final ImageButton button = (ImageButton) findViewById(R.id.button_import);
			button.setOnClickListener(this);
	        button.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonshape_normal);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonshape_pressed);
					}
					return false;
				}
			});
		}

		// With a name present, both galleries are scrolled so the selected items appear near the
		// start of the visible strip.
		final String name = saveAddr.name;
		if (name.length() != 0) {
			nameTv.setText(name);
			phoneTv.setText(saveAddr.phone);

			// If the saved face is no longer in the list, position 0 is used.
			int faceIdx = 0;
			for (int i = 0; i < fAddr.size(); i++) {
				if (fAddr.get(i).idx == saveAddr.face) {
					faceIdx = i;
					break;
				}
			}

			// Each gallery row is taken as 90dp. At density 2 dip is 180, so face position 5
			// scrolls to (5-2)*180+90 = 630 px, and position 0 gives -270.
			int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
			HorizontalListView hv = (HorizontalListView) findViewById(R.id.gallery_face);
			hv.scrollTo((faceIdx - 2) * dip + (int) (dip * 0.5f));

			int bodyIdx = 0;
			// Same search in the list of the entry's saved category, with position 0 when the body
			// is not found.
			for (int i = 0; i < bAddr[saveAddr.body].size(); i++) {
				if (bAddr[saveAddr.body].get(i).idx == saveAddr.sbody) {
					bodyIdx = i;
					break;
				}
			}

			dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
			bodyGallery.scrollTo((bodyIdx - 2) * dip + (int) (dip * 0.5f));
		} else {
			nameTv.setText(getStr(R.string.noname));
			saveAddr.name = getStr(R.string.noname);
		}
		
		// A visible entry gets the checked slot icon, a pink background and the "showing" label.
		if (saveAddr.isSlot == 1) {
			((ImageView) findViewById(R.id.check_btn)).setBackgroundResource(R.drawable.slot_check);
			((LinearLayout) findViewById(R.id.check_btn).getParent()).setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.pink_color));
			((TextView) findViewById(R.id.showing_txt)).setText(getStr(R.string.showing));
		}
		((RTextView) findViewById(R.id.delete_btn)).setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.pink_color));
		((RTextView) findViewById(R.id.delete_btn)).setTextColor(Color.WHITE);
		
		findViewById(R.id.check_btn_layout).setOnClickListener(this);
		((RTextView) findViewById(R.id.delete_btn)).setOnClickListener(this);
		((RTextView) findViewById(R.id.delete_btn)).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.WHITE);
					((RTextView) v).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.pink_color));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.pink_color));
					((RTextView) v).setTextColor(Color.WHITE);
				}
				return false;
			}
		});
		
		// isSlot 0 shows the not-showing state; otherwise the saved screen number is displayed.
		if (saveAddr.isSlot == 0) {
			refreshScreenData(-1);
		} else {
			refreshScreenData(saveAddr.screen);
		}
		
		// Restores the linked friend state, or the unlinked look when the id is empty.
		refreshIdData(saveAddr.id);
		
		// The tutorial overlay appears until it is tapped once; the tap stores Tutorial7 and
		// removes the overlay from its parent.
		if (!common.getBoolean("Tutorial7", false)) {
			Button view = new Button(this);
			view.setBackgroundResource(R.drawable.tuto_detail);
			((FrameLayout) findViewById(R.id.main_layout)).addView(view);
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SharedPreferences.Editor editor = common.edit();
					editor.putBoolean("Tutorial7", true);
					editor.commit();
					((ViewManager) v.getParent()).removeView(v);
				}
			});
		}
	}

	/**
	 * Main-thread receiver for results from the worker threads and for scroll requests. Code 0 is
	 * a successful nickname check, 1 a downloaded face, 4 and 5 scroll the face gallery, and 100,
	 * 101 and 102 show server, unknown-nickname and download failures.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation") 
    public void handleMessage(Message msg) {
    	// Messages that arrive after the screen starts finishing are dropped, so no view or dialog
    	// is touched on a closing activity.
    	if (isFinishing() == false) {
    		LoadingDialog.dismiss();
    		switch (msg.what) {
	    		case 0:
	    			connEt.setText("");
	    			// connNick holds the friend id here, so the entry becomes linked to that id.
	    			refreshIdData(connNick);
	    			// A default name is replaced by the friend's stored nickname, but a name taken
	    			// from contacts is kept.
	    			if (saveAddr.name.equals(getStr(R.string.noname))) {
	    				saveAddr.name = common.getString("friend_" + connNick, getStr(R.string.noname));
	    				nameTv.setText(saveAddr.name);
	    			}
	    			app.refreshData = true;
	    			// 이제 새로운 인증정보를 통해 친구의 그림정보를 얻는다.
	    			// 잠간 백그라운드처리함.
	    			getFaceData();
	    			app.saveCharData(CharDetailActivity.this);
	    			changeList = true;
	    			changeFace = true;
	    			break;
	    		case 1:
	    			// A missing idx reads as 0, which still passes the check; getFaceData always
	    			// sends an index of 6 or more.
	    			int idx = msg.getData().getInt("idx");
	    			if (idx > -1) {
		    			FaceAddr r = new FaceAddr();
		    			r.idx = idx;
		    			// Inserted at the front to match the newest-first order of getMyFaceData,
		    			// then selected, saved and scrolled into view.
		    			fAddr.add(0, r);
		    			saveAddr.face = r.idx;
		    			getCharImage(true);
		            	myFaceAdapter.notifyDataSetChanged();
		            	((HorizontalListView) findViewById(R.id.gallery_face)).scrollTo(0);
	    			}
	    			break;
	    		case 2:
	    			app.MAX_SLOT++;
	    			break;
	    		case 3:
    				new AlertDialog.Builder(CharDetailActivity.this)
        			.setMessage(getStr(R.string.carrot_need))
        			.setPositiveButton(getStr(R.string.carrotok), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					startActivity(new Intent(CharDetailActivity.this, InAppActivity.class));
        				}
        			})
        			.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        				}
        			}).show();
	    			break;
	    		case 4:
	    			((HorizontalListView) findViewById(R.id.gallery_face)).scrollTo(0);
	    			break;
	    		case 5:
	    			int px = msg.getData().getInt("scroll", 0);
	    			((HorizontalListView) findViewById(R.id.gallery_face)).scrollTo(px);
	    			break;
		    	case 100:
		    		Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_server), Toast.LENGTH_SHORT).show();
		    		break;
		    	case 101:
		    		Toast.makeText(CharDetailActivity.this, getStr(R.string.txt_email_error9), Toast.LENGTH_SHORT).show();
		    		break;
		    	case 102:
		    		Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_face), Toast.LENGTH_SHORT).show();
		    		break;
    		}
    	}
    }
	};
	
	private String getStr(int id) {
		return getResources().getString(id);
	}
	
	/**
	 * Fills name and phone from a contact picked in the contacts app. Only the first row of the
	 * returned cursor is used. A contact without numbers clears the phone, one number is taken
	 * directly, and several numbers open a chooser whose callback stores the choice and saves
	 * again.
	 */
	private void refreshPhoneData(Uri contactData) {
		Cursor c = getContentResolver().query(contactData, null, null, null, null);
		if (c.moveToFirst()) {
			String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
			String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			phone.clear();
			// HAS_PHONE_NUMBER is stored as text, so it is compared with "1".
			if (hasPhone.equalsIgnoreCase("1")) {
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
				while (phones.moveToNext()) {
					phone.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				}
				phones.close();
			}
			
			nameTv.setText(name);
			saveAddr.name = name;
			if (phone.size() == 0) {
				phoneTv.setText("");
				saveAddr.phone = "";
			} else if (phone.size() == 1) {
				phoneTv.setText(phone.get(0));
				saveAddr.phone = phone.get(0);
			} else {
				String[] items = new String[phone.size()];
				for (int i = 0; i < phone.size(); i++)
					items[i] = phone.get(i);
				new AlertDialog.Builder(this)
				.setTitle(getStr(R.string.phone_select))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						phoneTv.setText(phone.get(which));
						saveAddr.phone = phone.get(which);
						app.saveCharData(CharDetailActivity.this);
					}
				}).show();
			}
			// Email is always cleared once a contact is applied.
			saveAddr.email = "";
		}
		c.close();
	}
	
	/**
	 * Updates the visibility display. -1 means not showing and leaves saveAddr.screen untouched; 0
	 * means all screens; 1..7 use the string resources screen1..screen7.
	 */
	private void refreshScreenData(int screen) {
		if (screen == -1) {
			((ImageView) findViewById(R.id.check_btn)).setBackgroundResource(R.drawable.slot_uncheck);
			((View) findViewById(R.id.check_btn).getParent()).setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
			((TextView) findViewById(R.id.showing_txt)).setText(getStr(R.string.not_showing));
		} else {
			saveAddr.screen = screen;
			((ImageView) findViewById(R.id.check_btn)).setBackgroundResource(R.drawable.slot_check);
			((View) findViewById(R.id.check_btn).getParent()).setBackgroundColor(MyUtils.getColor(CharDetailActivity.this, R.color.pink_color));
			// Resource lookup by name, for example screen3 for screen 3; it is only used when the
			// screen is not 0.
			int resId = getResources().getIdentifier("screen" + saveAddr.screen, "string", getPackageName());
			((TextView) findViewById(R.id.showing_txt)).setText(saveAddr.screen == 0 ? getStr(R.string.all_screen) : getStr(resId));
		}
	}
	
	/**
	 * Links or unlinks the entry. Null or empty clears the id and shows the unlinked icon. Any
	 * other id is stored, its nickname is read from friend_<id> (empty when not stored), and the
	 * thumbnail face/<id>s.png is loaded from the server.
	 */
	private void refreshIdData(String userId) {
		if (userId == null || userId.length() == 0) {
			saveAddr.id = "";
    		idTv.setText(getStr(R.string.id));
    		((ImageView) findViewById(R.id.link_image)).setBackgroundResource(R.drawable.unlink);
		} else {
			saveAddr.id = userId;
			((ImageView) findViewById(R.id.link_image)).setBackgroundResource(R.drawable.link);
    		// Clears the previous background before the loader places the new image.
    		MyUtils.setBackground(((ImageView) findViewById(R.id.import_image)), null);
    		idTv.setText(common.getString("friend_" + userId, ""));
    		app.imageLoader.displayImage(app.infoUrl + "face/" + userId + "s.png", (ImageView) findViewById(R.id.import_image), opt);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is a contact pick, 2 a gallery image to crop, 3 the result of
		// FaceMakeActivity, and 10 a reload of the face and body lists. Cancelled results are
		// ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// Saved here and possibly again in the number chooser, because that chooser
				// finishes after this method returns.
				refreshPhoneData(data.getData());
				app.saveCharData(this);
				app.refreshMode = true;
				app.refreshChar = true;
				changeList = true;
			} else if (requestCode == 2) {
				// The picked image URI is passed on to FaceMakeActivity, which answers with
				// request code 3.
				Intent intent = new Intent(this, FaceMakeActivity.class);
				intent.putExtra("picuri", data.getData());
				startActivityForResult(intent, 3);
			} else if (requestCode == 3) {
				// isMake false means no face file was produced, so nothing changes.
				if (data.getBooleanExtra("isMake", false)) {
					FaceAddr r = new FaceAddr();
	    			// pos is the new face index and gap its vertical position; the face goes to
	    			// the front of the list, is selected and saved, and message 4 scrolls the
	    			// gallery back to the start.
	    			r.idx = data.getExtras().getInt("pos");
	    			r.position = data.getExtras().getInt("gap");
	    			fAddr.add(0, r);
	    			saveAddr.face = r.idx;
	
	            	myFaceAdapter.notifyDataSetChanged();
	            	getCharImage(true);
	            	changeFace = true;
			    	handler.sendEmptyMessage(4);
				}
			} else if (requestCode == 10) {
				// Both lists are rebuilt from disk, since the files may have changed while the
				// other screen was open, and the body gallery is reset to its start.
				getMyFaceData();
				myFaceAdapter.notifyDataSetChanged();
				
				getPurchasedData(0);
				getPurchasedData(1);
				getPurchasedData(2);
				getPurchasedData(3);
				myBodyAdapter.notifyDataSetChanged();
				
				((HorizontalListView) findViewById(R.id.gallery_body)).mCurrentX = 0;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Rebuilds fAddr. Six built-in faces come first with time 0, then each existing member<i>.fpg
	 * for i from 6 to 1005 with its modification time. Sorting newest first puts custom faces
	 * ahead of built-ins, for example times 200 for 7 and 100 for 9 give 7, 9, 0..5.
	 */
	private void getMyFaceData() {
		fAddr.clear();
		for (int i = 0; i < 6; i++) {
			FaceAddr r = new FaceAddr();
			r.idx = i;
			fAddr.add(r);
		}
		// 1000 possible custom slots, the same range getFaceData uses to find a free file.
		for (int i = 6; i < 1006; i++) {
			final String filePath = app.THEME_PREF + "/member" + i + ".fpg";
			File file = new File(filePath);
			if (file.exists()) {
				FaceAddr r = new FaceAddr();
				r.idx = i;
				r.time = file.lastModified();
				fAddr.add(r);
			}
		}
		// 시간별배렬
		Collections.sort(fAddr, new Comparator<FaceAddr>() {
			@Override
			public int compare(FaceAddr lhs, FaceAddr rhs) {
				if (lhs.time == rhs.time) {
					return 0;
				} else {
					return lhs.time < rhs.time ? 1 : -1;
				}
			}
		});
	}
	
	/**
	 * Rebuilds the body list of category sw. Built-ins are 0..totalBody[sw]-1, then any existing
	 * sbody<sw>_<i>.tda for the next 1000 indices: category 0 scans 5..1004 and category 2 scans
	 * 0..999. The list is then sorted newest first like the faces.
	 */
	private void getPurchasedData(final int sw) {
		bAddr[sw] = new Vector<BodyAddr>();
		for (int i = 0; i < totalBody[sw]; i++) {
			BodyAddr r = new BodyAddr();
			r.idx = i;
			bAddr[sw].add(r);
		}
		// Only the .tda file decides whether a body exists; its .png is the thumbnail drawn by
		// MyBodyAdapter.
		for (int i = totalBody[sw]; i < totalBody[sw] + 1000; i++) {
			File file = new File(app.THEME_PREF + "/sbody" + sw + "_" + i + ".tda");
			if (file.exists()) {
				BodyAddr r = new BodyAddr();
				r.idx = i;
				r.time = file.lastModified();
				bAddr[sw].add(r);
			}
		}
		// 시간별배렬
		Collections.sort(bAddr[sw], new Comparator<BodyAddr>() {
			@Override
			public int compare(BodyAddr lhs, BodyAddr rhs) {
				if (lhs.time == rhs.time) {
					return 0;
				} else {
					return lhs.time < rhs.time ? 1 : -1;
				}
			}
		});
	}
	
	/**
	 * Deletes a custom face after confirmation. Built-ins (idx below 6) are refused. The list
	 * position is read again when confirm is tapped, since deleteIdx is a field.
	 */
	private void removeFaceData(int pos) {
    		deleteIdx = pos;
    		if (fAddr.get(deleteIdx).idx < 6) {
    			Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
    		} else {
    			new AlertDialog.Builder(CharDetailActivity.this)
    			.setMessage(getStr(R.string.delete_question))
    			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					final int idx = fAddr.get(deleteIdx).idx;

    					final File file = new File(app.THEME_PREF + "/member" + idx + ".fpg");
    					// Nothing else changes unless the main file is really deleted; the SD
    					// copy's deletion result is ignored.
    					if (file.delete()) {
    						// SD 경로의 사본도 같이 제거해준다.
    						final File file1 = new File(app.SD_PATH + "/member" + idx + ".fpg");
    						file1.delete();

    						// shopFace<idx> names another preference key; when set, that key is
    						// put to -1 and the link is cleared.
    						final String tmpStr = "shopFace" + idx;
    						String sstr = common.getString(tmpStr, "");
    						if (sstr != null && sstr.length() > 0) {
    							SharedPreferences.Editor editor = common.edit();
    							editor.putString(tmpStr, "");
    							editor.putInt(sstr, -1);
    							editor.commit();
    						}
    						
    						boolean isCheck = false;
    						// 제거작업
        					if (idx == saveAddr.face) {
        						saveAddr.face = 0;
    	    					getCharImage(true);
        						isCheck = true;
        					}
        					
        					// Every other entry using the face is reset to built-in face 0 as
        					// well, so none points at a missing file.
        					for (int i = 0; i < app.saveAddr.size(); i++) {
        						SaveAddr r = app.saveAddr.get(i);
        						if (r.face == idx) {
        							r.face = 0;
        						}
        					}
        					fAddr.remove(deleteIdx);
        					
        					myFaceAdapter.notifyDataSetChanged();
			            	changeList = true;
        					if (!isCheck)
        						app.saveCharData(CharDetailActivity.this);
        				} else {
        					Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
        				}
    				}
    			})
    			.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
				    }
    		    }).show();
    		}
	}
	
	/**
	 * Deletes a downloaded body after confirmation. Built-ins are protected only in categories 0
	 * and 1 (idx below 5); categories 2 and 3 have none, so every item there can be deleted.
	 */
	private void removeBodyData(int pos) {
    		deleteIdx = pos;
    		if (subject < 2 && bAddr[subject].get(deleteIdx).idx < 5) {
    			Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
    		} else {
    			new AlertDialog.Builder(CharDetailActivity.this)
    			.setMessage(getStr(R.string.delete_question))
    			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					final int idx = bAddr[subject].get(deleteIdx).idx;
    					
    					final File file = new File(app.THEME_PREF + "/sbody" + subject + "_" + idx + ".tda");
    					// The .png thumbnail is removed only after the .tda file is deleted.
    					if (file.delete()) {
    						final File file1 = new File(app.THEME_PREF + "/sbody" + subject + "_" + idx + ".png");
    						file1.delete();

    						// Same preference link handling as for faces, with key
    						// sbody<category>_<idx>.
    						final String tmpStr = "sbody" + subject + "_" + idx;
    						String sstr = common.getString(tmpStr, "");
    						if (sstr != null && sstr.length() > 0) {
    							SharedPreferences.Editor editor = common.edit();
    							editor.putString(tmpStr, "");
    							editor.putInt(sstr, -1);
    							editor.commit();
    						}
    						
    						Toast.makeText(CharDetailActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();

    						boolean isCheck = false;
    						// 제거작업
        					if (subject == saveAddr.body && idx == saveAddr.sbody) {
        						saveAddr.body = 0;
        						saveAddr.sbody = 0;
    	    					getCharImage(true);
        						isCheck = true;
        					}
        					
        					for (int i = 0; i < app.saveAddr.size(); i++) {
        						SaveAddr r = app.saveAddr.get(i);
        						if (r.body == subject && r.sbody == idx) {
        							r.body = 0;
        							r.sbody = 0;
        						}
        					}
        					bAddr[subject].remove(deleteIdx);
        					
        					myBodyAdapter.notifyDataSetChanged();
			            	changeList = true;
        					if (!isCheck)
        						app.saveCharData(CharDetailActivity.this);
        				} else {
        					Toast.makeText(CharDetailActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
        				}
    				}
    			})
    			.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
				    }
    		    }).show();
    		}
	}
	
	/**
	 * Back returns RESULT_OK with isDelete false and both change flags, then finishes; back is
	 * reported as not consumed, and other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
    		intent.putExtra("isDelete", false);
    		intent.putExtra("changeFace", changeFace);
    		intent.putExtra("changeList", changeList);
    		setResult(RESULT_OK, intent);
    		finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Builds the face edit dialog content. It loads the current custom face, reads its stored
	 * vertical offset, creates the editor view, and wires tab buttons, presets and seek bars to
	 * it. Each call replaces faceCView, rv and every seek bar field.
	 */
	private View faceCustomView() {
		faceCView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.face_sub, null);
		setGlobalFont(this, (ViewGroup)faceCView);

		LinearLayout fLayout = (LinearLayout) faceCView.findViewById(R.id.face_img);
		// 파일의 마지막 바이트에 세로 위치가 저장되어 있다.
		final String filePath = app.THEME_PREF + "/member" + saveAddr.face + ".fpg";
		// The picture is decoded from the same file whose last byte is read next.
		Bitmap clipBm = BitmapFactory.decodeFile(filePath);
		int vertical = 0;
		try {
			FileInputStream fis = new FileInputStream(filePath);
	    	// For a local file, available() gives the remaining length, so skipping length-1 lands
	    	// on the last byte. The cast makes it signed: 0xF6 gives -10. A read error leaves 0.
	    	int length = fis.available();
	    	fis.skip(length - 1);
	    	vertical = (byte) fis.read();
			fis.close();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
		// The editor view gets the picture and the stored offset.
		rv = new FaceEditView(this, clipBm, vertical);
		fLayout.addView(rv);
		
    	Animation anim = AnimationUtils.makeInAnimation(this, true);
		fLayout.startAnimation(anim);
		
		brightLayout = (LinearLayout) faceCView.findViewById(R.id.bright_layout);
		scaleLayout = (LinearLayout) faceCView.findViewById(R.id.scale_layout);
		positionLayout = (LinearLayout) faceCView.findViewById(R.id.position_layout);
		
		// The first three are tab buttons and the rest are actions; all get the same pressed look,
		// and the touch listener returns false so clicks still fire.
		final int[] myButtonId = {R.id.bright_btn, R.id.scale_btn, R.id.position_btn, R.id.bright_btn_1, R.id.bright_btn_2, R.id.bright_btn_3, R.id.scale_btn_1, R.id.scale_btn_2, R.id.scale_btn_3, R.id.position_btn_1};
		for (int i = 0; i < myButtonId.length; i++) {
			final Button button = (Button) faceCView.findViewById(myButtonId[i]);
			button.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundResource(R.drawable.buttonshape_pressed);
						((Button) v).setTextColor(Color.WHITE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
						((Button) v).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
					}
					return false;
				}
			});
		}
		
		((Button) faceCView.findViewById(R.id.bright_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				brightLayout.setVisibility(View.VISIBLE);
				scaleLayout.setVisibility(View.GONE);
				positionLayout.setVisibility(View.GONE);
    	    	brightLayout.startAnimation(AnimationUtils.makeInAnimation(CharDetailActivity.this, true));
    	    	((Button) faceCView.findViewById(R.id.bright_btn)).setBackgroundResource(R.drawable.buttonstroke_pressed);
    			((Button) faceCView.findViewById(R.id.bright_btn)).setTextColor(Color.WHITE);
    			((Button) faceCView.findViewById(R.id.scale_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.scale_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
    			((Button) faceCView.findViewById(R.id.position_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.position_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
			}
		});
		
		((Button) faceCView.findViewById(R.id.scale_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				brightLayout.setVisibility(View.GONE);
				scaleLayout.setVisibility(View.VISIBLE);
				positionLayout.setVisibility(View.GONE);
    	    	scaleLayout.startAnimation(AnimationUtils.makeInAnimation(CharDetailActivity.this, true));
    	    	((Button) faceCView.findViewById(R.id.scale_btn)).setBackgroundResource(R.drawable.buttonstroke_pressed);
    			((Button) faceCView.findViewById(R.id.scale_btn)).setTextColor(Color.WHITE);
    			((Button) faceCView.findViewById(R.id.bright_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.bright_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
    			((Button) faceCView.findViewById(R.id.position_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.position_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
			}
		});
		((Button) faceCView.findViewById(R.id.position_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				brightLayout.setVisibility(View.GONE);
				scaleLayout.setVisibility(View.GONE);
				positionLayout.setVisibility(View.VISIBLE);
    	    	positionLayout.startAnimation(AnimationUtils.makeInAnimation(CharDetailActivity.this, true));
    	    	((Button) faceCView.findViewById(R.id.position_btn)).setBackgroundResource(R.drawable.buttonstroke_pressed);
    			((Button) faceCView.findViewById(R.id.position_btn)).setTextColor(Color.WHITE);
    			((Button) faceCView.findViewById(R.id.bright_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.bright_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
    			((Button) faceCView.findViewById(R.id.scale_btn)).setBackgroundResource(R.drawable.buttonstroke_normal);
    			((Button) faceCView.findViewById(R.id.scale_btn)).setTextColor(MyUtils.getColor(CharDetailActivity.this, R.color.brown_color));
			}
		});
		((Button) faceCView.findViewById(R.id.scale_btn_1)).setOnClickListener(new OnClickListener() {	// 가로뒤집기
			public void onClick(View arg0) {
				rv.rotateHor();
			}
		});
		((Button) faceCView.findViewById(R.id.scale_btn_2)).setOnClickListener(new OnClickListener() {	// 세로뒤집기
			public void onClick(View arg0) {
				rv.rotateVer();
			}
		});
		((Button) faceCView.findViewById(R.id.scale_btn_3)).setOnClickListener(new OnClickListener() {
			// Resets flip and rotation. The bars are set to neutral values: rotation 180 maps to 0
			// through 180-progress, and width and height go to 100.
			public void onClick(View arg0) {
				rv.resetRotate();
				rotateBar.setProgress(180);
				widthBar.setProgress(100);
				heightBar.setProgress(100);
			}
		});
		((Button) faceCView.findViewById(R.id.bright_btn_1)).setOnClickListener(new OnClickListener() {
			// Preset contrast 10 and brightness 20. Bars 110 and 120 stay consistent with the
			// listeners, which subtract 100.
			public void onClick(View arg0) {
				rv.setContrast(10);
				rv.setBrightness(20);
				contraBar.setProgress(110);
				brightBar.setProgress(120);
			}
		});
		((Button) faceCView.findViewById(R.id.bright_btn_2)).setOnClickListener(new OnClickListener() {
			// Darker preset: contrast -5 and brightness -10, shown as bars 95 and 90.
			public void onClick(View arg0) {
				rv.setContrast(-5);
				rv.setBrightness(-10);
				contraBar.setProgress(95);
				brightBar.setProgress(90);
			}
		});
		((Button) faceCView.findViewById(R.id.bright_btn_3)).setOnClickListener(new OnClickListener() {
			// Neutral preset: both offsets 0, bars at 100.
			public void onClick(View arg0) {
				rv.setContrast(0);
				rv.setBrightness(0);
				contraBar.setProgress(100);
				brightBar.setProgress(100);
			}
		});
		((Button) faceCView.findViewById(R.id.position_btn_1)).setOnClickListener(new OnClickListener() {
			// Resets the vertical position to 127, the bar value that corresponds to a stored
			// offset of 0.
			public void onClick(View arg0) {
				rv.setVertical(127);
				verticalBar.setProgress(127);
			}
		});
		
		// Every initial progress is set before the listener is attached, so building the dialog
		// does not push values into rv.
		rotateBar = (SeekBar) faceCView.findViewById(R.id.rotate_seekbar);
		rotateBar.setProgress(180);
		rotateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress p becomes rotation 180-p: 90 gives 90, and 270 gives -90.
				rv.setRotate(180 - progress);
			}
		});
		
		brightBar = (SeekBar) faceCView.findViewById(R.id.bright_seekbar);
		brightBar.setProgress(100);
		brightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rv.setBrightness(progress - 100);
			}
		});
		contraBar = (SeekBar) faceCView.findViewById(R.id.contra_seekbar);
		contraBar.setProgress(100);
		contraBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rv.setContrast(progress - 100);
			}
		});
		widthBar = (SeekBar) faceCView.findViewById(R.id.width_seekbar);
		widthBar.setProgress(100);
		widthBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rv.setWidth(progress);
			}
		});
		heightBar = (SeekBar) faceCView.findViewById(R.id.height_seekbar);
		heightBar.setProgress(100);
		heightBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rv.setHeight(progress);
			}
		});
		verticalBar = (SeekBar) faceCView.findViewById(R.id.vertical_seekbar);
		// The stored signed offset is shifted by 127, so -10 shows as 117; the listener passes the
		// raw progress on to rv.
		verticalBar.setProgress(vertical + 127);
		verticalBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rv.setVertical(progress);
			}
		});
		return faceCView;
	}
	
	/**
	 * Redraws the preview from the entry's key, face, body category and body index through
	 * app.setCharImage. With isSave true it first persists the list and raises the refresh flags,
	 * so callers that changed the selection pass true.
	 */
	private void getCharImage(boolean isSave) {
		if (isSave) {
			changeList = true;
			app.saveCharData(CharDetailActivity.this);
			app.refreshMode = true;
			app.refreshChar = true;
		}
		final Bitmap colBm = app.setCharImage(CharDetailActivity.this, true, false, saveAddr.key, saveAddr.face, saveAddr.body, saveAddr.sbody);
		((ImageView) findViewById(R.id.preview)).setImageBitmap(colBm);
	}

	@Override
	public void onClick(View v) {
		// From Android M on, reading contacts needs a runtime grant. Without it a request is made
		// with code 1, and onRequestPermissionsResult opens the picker once the grant is given.
		if (v.getId() == R.id.button_char_contacts) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionCheck = checkSelfPermission(Manifest.permission.READ_CONTACTS);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 1);
				} else {
					showContact();
				}
			} else {
				showContact();
			}
		} else if (v.getId() == R.id.button_char_weplli) {
			// A linked entry asks to unlink; an unlinked one opens the nickname dialog.
			if (saveAddr.id.length() > 0) {
				new AlertDialog.Builder(this).setMessage(getStr(R.string.unlink_question))
				.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty id unlinks; the import thumbnail is then reset to noimage.
						refreshIdData("");

		            	changeList = true;
		            	app.refreshData = true;
						app.refreshMode = true;
						
						((ImageView) findViewById(R.id.import_image)).setImageDrawable(null);
						((ImageView) findViewById(R.id.import_image)).setBackgroundResource(R.drawable.noimage);
						
						app.saveCharData(CharDetailActivity.this);
					}
				})
				.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
				}).show();
			} else {
				connDlg.show();
			}
		} else if (v.getId() == R.id.button_face) {
			// Face menu: item 0 imports a photo, 1 edits the current custom face, and 2 deletes
			// the current face.
			new AlertDialog.Builder(this).setItems(R.array.char_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// Devices reporting model E10i only get a not-supported message.
						if (Build.MODEL.equals("E10i")) {
			    			Toast.makeText(CharDetailActivity.this, getStr(R.string.txt_etc_no_support), Toast.LENGTH_SHORT).show();
			    		} else {
			    			// fAddr includes the six built-ins, so the limit of 1000 blocks
			    			// imports at 994 custom faces.
			    			if (fAddr.size() < 1000) {
				        		// ACTION_GET_CONTENT is tried first; if starting it throws,
				        		// ACTION_PICK is used with the same request code 2.
				        		try {
				    				Intent pickerIntent = new Intent();
				    				pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
				    				pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
				    				pickerIntent.setType("image/*");
				    				startActivityForResult(pickerIntent, 2);
				        		} catch (Exception e1){
				        			Intent pickerIntent = new Intent(Intent.ACTION_PICK);
				            		pickerIntent.setType("image/*");
				            		startActivityForResult(pickerIntent, 2);
				        		}
			    			} else {
			    				Toast.makeText(CharDetailActivity.this, getStr(R.string.txt_etc_no_1000), Toast.LENGTH_SHORT).show();
			    			}
			    		}
					} else if (which == 1) {
						// Built-in faces cannot be edited. For a custom face, its list position is
						// stored in deleteIdx so the confirm handler can update that row.
						if (saveAddr.face < 6) {
			    			Toast.makeText(CharDetailActivity.this, getStr(R.string.txt_etc_no_default_face), Toast.LENGTH_SHORT).show();
			    		} else {
			    			for (int i = 0; i < fAddr.size(); i++) {
			    				if (fAddr.get(i).idx == saveAddr.face) {
			    					deleteIdx = i;
			    					break;
			    				}
			    			}
			    			// The previous dialog view is recycled before faceCustomView builds a
			    			// new one.
			    			if (faceCView != null) {
			    				RecycleUtils.recursiveRecycle(faceCView);
			    			}
			    			new AlertDialog.Builder(CharDetailActivity.this)
			    			.setView(faceCustomView())
							.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int which) {
			    					try {
			    						final Bitmap bm = rv.getBitmap();
			    						// Writes the PNG and then one extra byte with the vertical
			    						// offset, the layout faceCustomView reads back; the
			    						// quality argument has no effect on lossless PNG output.
			    						// The file is then copied to SD_PATH.
			    						FileOutputStream out = new FileOutputStream(app.THEME_PREF + "/member" + saveAddr.face + ".fpg");
			    						bm.compress(Bitmap.CompressFormat.PNG, 50, out);
			    						out.write((byte) rv.getVertical());
			    						out.close();
			    						
			    						app.fileCopy(app.THEME_PREF + "/member" + saveAddr.face + ".fpg", app.SD_PATH + "/member" + saveAddr.face + ".fpg");
			    					} catch (Exception e) {
			    						// On any write or copy error, only a failure toast is
			    						// shown and the list and preview are left unchanged.
			    						e.printStackTrace();
			    						Toast.makeText(CharDetailActivity.this, getStr(R.string.failed), Toast.LENGTH_SHORT).show();
			    						return;
			    					}
					    			myFaceAdapter.notifyDataSetChanged();
					    			// Redraw without saving the list, since the entry's face index
					    			// is unchanged and only the file content is new.
					    			getCharImage(false);
									fAddr.get(deleteIdx).position = rv.getVertical();
					    			changeFace = true;
					    			app.refreshMode = true;
					    			app.refreshChar = true;
			    				}
			    			})
			    			.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int which) {
							    }
			    		    }).show();
			    		}
					} else if (which == 2) {
			    		// Deletes whichever face is selected, through the same confirm flow as a
			    		// long press.
			    		for (int i = 0; i < fAddr.size(); i++) {
			    			if (fAddr.get(i).idx == saveAddr.face) {
			    				removeFaceData(i);
			    				break;
			    			}
			    		}
					}
				}
			}).show();
		} else if (v.getId() == R.id.button_body) {
			// Opens the shop for the category currently shown.
			app.runShopActivity(this, 0, subject, app.isConnect);
		} else if (v.getId() == R.id.button_import) {
			// A linked entry downloads the friend's face again; an unlinked one asks for a
			// nickname first.
			if (saveAddr.id.length() > 0) {
				getFaceData();
			} else {
				connDlg.show();
			}
		} else if (v.getId() == R.id.check_btn_layout) {
			// Item 0 is not showing, item 1 is all screens (screen 0), and items 2..8 are screens
			// 1..7. So checked is screen+1 and a choice maps back to which-1: screen 3 checks item
			// 4.
			String[] cs = new String[7 + 1 + 1];
			cs[0] = getStr(R.string.not_showing);
			cs[1] = getStr(R.string.all_screen);
			for (int i = 1; i <= 7; i++) {
				int resId = getResources().getIdentifier("screen" + i, "string", getPackageName());
				cs[i + 1] = getStr(resId);
			}
			
			int checked = 0;
			if (saveAddr.isSlot != 0) {
				checked = saveAddr.screen + 1;
			}
			
			new AlertDialog.Builder(CharDetailActivity.this).setSingleChoiceItems(cs, checked, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Hiding lowers CUR_CHAR only if the entry was visible; isSlot is cleared in
					// both cases.
					if (which == 0) {
						if (saveAddr.isSlot == 1) {
							app.CUR_CHAR--;
							refreshScreenData(-1);
							app.saveCharData(CharDetailActivity.this);
			            	app.refreshMode = true;
			            	app.refreshChar = true;
			            	changeList = true;
						}
						saveAddr.isSlot = 0;
					} else {
						if (saveAddr.isSlot == 0) {
							// Making a hidden entry visible requires a free slot; with CUR_CHAR
							// already at MAX_SLOT only a warning is shown and nothing changes.
							if (app.CUR_CHAR >= app.MAX_SLOT) {
			    				LoadingDialog.showAlert(CharDetailActivity.this, R.string.warning_char_no);
							} else {
								saveAddr.isSlot = 1;
								app.CUR_CHAR++;
								refreshScreenData(which - 1);
								app.saveCharData(CharDetailActivity.this);
				            	app.refreshMode = true;
				            	app.refreshChar = true;
				            	changeList = true;
							}
						} else {
							// An entry that is already visible just moves to the chosen screen,
							// without changing CUR_CHAR.
							refreshScreenData(which - 1);
							app.saveCharData(CharDetailActivity.this);
			            	app.refreshMode = true;
			            	app.refreshChar = true;
			            	changeList = true;
						}
					}
					dialog.dismiss();
					
					// Choosing a single screen (item 2 or later) shows a warning until the user
					// picks never show, which stores charWarning1.
					if (which > 1 && !common.getBoolean("charWarning1", false)) {
						new AlertDialog.Builder(CharDetailActivity.this)
					    .setTitle(getStr(R.string.warning_back_title))
					    .setMessage(getStr(R.string.warning_back))
					    .setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            // No action
					        }
					    })
					    .setNegativeButton(getStr(R.string.never_show), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = common.edit();
								editor.putBoolean("charWarning1", true);
								editor.commit();
							}
					    })
					    .show();
					}
				}
			}).show();
		} else if (v.getId() == R.id.delete_btn) {
			// After confirmation the activity finishes with isDelete true and the entry key; it
			// does not remove the entry from the list itself.
			new AlertDialog.Builder(this)
			.setMessage(R.string.delete_question)
			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
		    		intent.putExtra("isDelete", true);
		    		intent.putExtra("key", saveAddr.key);
		    		setResult(RESULT_OK, intent);
		    		finish();
				}
			})
			.setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			    }
		    })
			.show();
		}
	}

	/**
	 * Downloads the linked friend's face as a new custom face. A worker thread takes the first
	 * missing member<i>.fpg from 6 upward, saves face/<id>.png there, copies it to SD_PATH, and
	 * sends code 1 with the index, or 102 on failure.
	 */
	private void getFaceData() {
		LoadingDialog.show(this, 0);
		new Thread() {
			public void run() {
				// If every slot from 6 to 1005 exists, faceIdx stays 6.
				int faceIdx = 6;
				for (int i = 6; i < 1006; i++) {
					File file = new File(app.THEME_PREF + "/member" + i + ".fpg");
					if (!file.exists()) {
						faceIdx = i;
						break;
					}
				}
				if (HTTPConnector.download(app.infoUrl + "face/" + saveAddr.id + ".png", app.THEME_PREF + "/member" + faceIdx + ".fpg")) {
					
					app.fileCopy(app.THEME_PREF + "/member" + faceIdx + ".fpg", app.SD_PATH + "/member" + faceIdx + ".fpg");
					
					Bundle data = new Bundle();
					data.putInt("idx", faceIdx);
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(102);
				}
			}
		}.start();
	}
	
	/**
	 * Returns the smallest non-negative key not used by any entry: keys 0, 1 and 3 give 2, and an
	 * empty list gives 0.
	 */
	private int setKey() {
		int key = 0;
		while(true) {
			boolean isExist = false;
			for (int i = 0; i < app.saveAddr.size(); i++) {
				if (app.saveAddr.get(i).key == key) {
					isExist = true;
					break;
				}
			}
			if (!isExist)
				break;
			key++;
		}
		return key;
	}
	
	/**
	 * Opens the contacts picker with request code 1. If no activity handles the contacts URI, it
	 * tries the contact MIME type, and if that also fails nothing happens.
	 */
	private void showContact() {
		try {
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1); 
		} catch (android.content.ActivityNotFoundException ex) {
			try {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				startActivityForResult(intent, 1);
			} catch (android.content.ActivityNotFoundException ex2) {
			}
		}
	}

	/**
	 * Only request 1, the contacts permission, is handled; a denial or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
 		case 1:
 			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
 				showContact();
 			}
 			break;
    }
	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Face gallery adapter backed by fAddr; item listeners use positions, so getItem and getItemId
	 * return placeholders. Each bound row is kept through a weak reference so recycle() can
	 * release its bitmaps.
	 */
	public class MyFaceAdapter extends BaseAdapter {
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		public int getCount() {
			return fAddr.size();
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
			
			ImageView selIv = (ImageView) v.findViewById(R.id.selimg);
            // The marker is shown only on the row whose idx matches the entry's face.
            if (saveAddr.face == fAddr.get(position).idx) {
            	selIv.setVisibility(View.VISIBLE);
            } else {
            	selIv.setVisibility(View.INVISIBLE);
            }
			
			ImageView iv = (ImageView) v.findViewById(R.id.rowimg);

			final int idx = fAddr.get(position).idx;
			// Built-in faces come from assets data/face<idx>.png; custom ones are decoded at half
			// size from the member file.
			if (idx < 6) {
				try {
					InputStream is = getAssets().open("data/face" + idx + ".png");
					iv.setImageBitmap(BitmapFactory.decodeStream(is));
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
	        	iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/member" + idx + ".fpg", options));
			}
			// A reference is added on every bind, including reused views.
			mRecycleList.add(new WeakReference<View>(v));
			return v;
		}
	}
	
	/**
	 * Body gallery adapter for one category at a time; setStyle switches the category, and the
	 * caller must then notify the adapter.
	 */
	public class MyBodyAdapter extends BaseAdapter {
		private int style;
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		
    	public MyBodyAdapter(int bodyStyle) {
    		style = bodyStyle;
    	}
    	
    	public void setStyle(int newStyle) {
    		style = newStyle;
    	}
    	
		public int getCount() {
			// The count comes from the list of the category being shown.
			return bAddr[style].size();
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
			
			ImageView selIv = (ImageView) v.findViewById(R.id.selimg);
            // The marker only appears when the shown category is the entry's saved one, since
            // indices repeat across categories.
            if (style == saveAddr.body) {
            	if (saveAddr.sbody == bAddr[style].get(position).idx) {
            		selIv.setVisibility(View.VISIBLE);
            	} else {
            		selIv.setVisibility(View.INVISIBLE);
            	}
            } else {
        		selIv.setVisibility(View.INVISIBLE);
            }
			
			ImageView iv = (ImageView) v.findViewById(R.id.rowimg);
			iv.setScaleType(ScaleType.FIT_CENTER);
			final int idx = bAddr[style].get(position).idx;
        	// Built-in bodies use drawable resources named sbody<category>_<idx>; downloaded ones
        	// use the .png beside their .tda file.
        	if (idx < totalBody[style]) {
        		int resId = getResources().getIdentifier("sbody" + style + "_" + idx, "drawable", getPackageName());
        		iv.setImageResource(resId);
			} else {
	        	iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/sbody" + style + "_" + idx + ".png"));
			}
			mRecycleList.add(new WeakReference<View>(v));
			return v;
		}
	}
}
