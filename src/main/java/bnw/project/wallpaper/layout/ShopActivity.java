/*
 * Runs an in-app shop screen where the user browses downloadable items in five categories, each
 * split into sub-tabs, and buys them with carrots or stars or takes them free. It opens either on
 * a rotating five-page banner pager or, when started with a "shop" extra, directly on the chosen
 * category. Work moves through a fixed chain of handler messages: refreshShopPage loads the
 * owned-item list, message 1 fetches the item list file, and message 0 builds the paged grids.
 * After that, a purchase posts message 7 and sendDownloadURL posts message 2 once the files are
 * stored. Worker threads make every network call and report back only through the handler.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import cz.msebera.android.httpclient.Header;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;

public class ShopActivity extends Activity implements View.OnClickListener {
	/**
	 * Application object holding the carrot and star balances, the server base URLs, the user seq,
	 * the image loader and the download routine used throughout.
	 */
	private MyApp myApp; 

	/**
	 * bannerOptions keeps banner images out of both caches, while options caches item thumbnails
	 * in memory; both decode as RGB_565.
	 */
	private DisplayImageOptions options, bannerOptions;
	private ImageView backImageView;

	/**
	 * Indexed by mainSubject 0 to 4, and mainTopId holds the matching sub-tab bars in the same
	 * order.
	 */
	private final int[] mainButtonId = new int[] { R.id.button_body, R.id.button_back, R.id.button_pack, R.id.button_photo, R.id.button_acticon };
	private final int[] mainTopId = new int[] { R.id.top_body, R.id.top_back, R.id.top_pack, R.id.top_photo, R.id.top_acticon };
	/**
	 * Each sub-tab array is indexed by that category's selection field, so bodyTopId[bodySubject]
	 * is the highlighted body tab.
	 */
	private final int[] bodyTopId = new int[] { R.id.button_man, R.id.button_woman, R.id.button_etc, R.id.button_vehicle };
	private final int[] backTopId = new int[] { R.id.button_theme, R.id.button_illust, R.id.button_pattern };
	private final int[] packTopId = new int[] { R.id.button_pack_theme, R.id.button_pack_anniv, R.id.button_pack_etc };
	private final int[] photoTopId = new int[] { R.id.button_photo_solo, R.id.button_photo_couple, R.id.button_photo_more };
	private final int[] acticonTopId = new int[] { R.id.button_acticon_couple, R.id.button_acticon_anniv, R.id.button_acticon_etc };

	private MainPagerAdapter mainAdapter;
	private MyPagerAdapter adapter;
	private ViewPager mainViewPager, viewPager;
	/**
	 * curAdPage is the banner page index 0 to 4, and targetPage is the zero-based grid page to
	 * open after a banner tap. totalPage is the page count of the current item list and is zero
	 * until the first list is loaded.
	 */
	private int curAdPage, targetPage, totalPage;
	/**
	 * mainSubject picks the category, matching the data folders used below: 0 body3_0, 1 back, 2
	 * pack, 3 photo, 4 acticon. Each other field is the chosen sub-tab inside its category.
	 */
	private int mainSubject, bodySubject, backSubject, packSubject, photoSubject, acticonSubject;
	/**
	 * Names of owned items, from the server for categories 0 to 2 and from preferences for 3 and
	 * 4. Listed item names get their carrot field set to -1.
	 */
	private JSONArray purchasedArray; 
	/**
	 * Item tapped last. The preview, purchase prompt, purchase call and download all read it, so
	 * it must stay set until message 2 is handled.
	 */
	private ItemData selectedItem;
	/**
	 * Price charged for the pending purchase. The prompts fill at most one of selectedCarrot and
	 * selectedStar with a positive value, and message 7 deducts that one.
	 */
	private int selectedCarrot;
	private int selectedStar;
	
	/**
	 * 0 when the redownload dialog is for an owned item, 1 when it is for a free item; the
	 * dialog's confirm handler reads it back.
	 */
	private int windowSelected;
	/**
	 * Preview dialog for back, photo and acticon items; it is set to null when its image is
	 * tapped.
	 */
	private AlertDialog tutoDlg;

	/**
	 * Five rows, one per banner page, each holding a target code and a one-based page number; rows
	 * stay zero if the banner request fails.
	 */
	private int [][] bannerLink;
	/**
	 * Items of the current sub-tab in file order. A worker thread fills it and the grid adapters
	 * read it on the UI thread after message 0.
	 */
	private Vector<ItemData> itemData = new Vector<ItemData>();
	/**
	 * True when the activity was started with a "shop" extra of zero or more. That skips the
	 * banner page and changes back-key handling.
	 */
	private boolean isDirect;
	private boolean isMainPage = true;
	/**
	 * Set after any successful download so that a direct launch can report RESULT_OK on back.
	 */
	private boolean isDownload;
	/**
	 * isLoad carries the result of downloadFromPackage out of its response callback. isLoading
	 * blocks body sub-tab changes while a list is loading.
	 */
	private boolean isLoad, isLoading = false;
	/**
	 * Grid page adapters keyed by page index as a string, so messages 7 and 2 can refresh the page
	 * now shown. A later page instance with the same index replaces the earlier entry.
	 */
	private HashMap<String, MyBodyAdapter> bodyMap = new HashMap<String, MyBodyAdapter>();
	private HashMap<String, MyItemAdapter> itemMap = new HashMap<String, MyItemAdapter>();
	private SharedPreferences common;

	// 메시지 핸들러...
	private Handler handler = new Handler() {
		// Every worker thread reports here. The early return drops results that arrive after the
		// activity began finishing, so no view or dialog is touched then.
		public void handleMessage(Message msg) {
			if (isFinishing()) return;
			
			switch (msg.what) {
			// Sent when a purchase, owned-list or item-list request fails; clearing isLoading lets
			// the body sub-tabs respond again.
			case 100 : // onFailure 
				isLoading = false;
				LoadingDialog.dismiss();
				LoadingDialog.showAlert(ShopActivity.this, R.string.failed_server);
				break;
			case 101 :
				LoadingDialog.dismiss();
				LoadingDialog.showAlert(ShopActivity.this, R.string.shop_error);
				break;
			// Moves the banner one page on and wraps from page 4 back to 0. It re-posts itself
			// every 3 seconds while the banner page is shown; touching a banner or leaving the
			// page removes the pending message.
			case 200: // main banner slide...
				if (isMainPage) {
					if (curAdPage == 4) mainViewPager.setCurrentItem(0, true);
					else mainViewPager.setCurrentItem(curAdPage + 1, true);
					handler.sendEmptyMessageDelayed(200, 3000);
				}
				break;
			// For categories 0 to 2 the server has already accepted the purchase, so the local
			// balance drops here. Carrots are saved to preferences and stars go through
			// saveGameData with a negative amount. A free item has both prices zero, so no balance
			// changes, but it is still marked owned. Categories 3 and 4 skip this block and are
			// marked owned only in message 2.
			case 7: // paid item complete.. 
				LoadingDialog.dismiss();
				if (mainSubject != 3 && mainSubject != 4) {
					if (selectedCarrot > 0) {
						myApp.carrot -= selectedCarrot;
						SharedPreferences.Editor editor = common.edit();
						editor.putInt("carrot", myApp.carrot);
						editor.commit();
						((RTextView) findViewById(R.id.carrot_have)).setText("" + myApp.carrot);
					} else if (selectedStar > 0){
						myApp.saveGameData(-selectedStar);
						((RTextView) findViewById(R.id.star_have)).setText(""+ (myApp.star[1]^0x998d1));
					}
					// -1 is the owned marker that the adapters and the item click handler test.
					selectedItem.carrot = -1;
					purchasedArray.put(selectedItem.name);
					if (mainSubject == 0) {
						// The pager position modulo totalPage gives the page key; for example,
						// position 7 with 4 pages gives "3".
						MyBodyAdapter tmpAdapter = bodyMap.get(Integer.toString(viewPager.getCurrentItem()%totalPage));
						tmpAdapter.notifyDataSetChanged();
					} else {
						MyItemAdapter tmpAdapter = itemMap.get(Integer.toString(viewPager.getCurrentItem()%totalPage));
						tmpAdapter.notifyDataSetChanged();
					}
				}
				// The download follows in every case, paid or not.
				sendDownloadURL();
				break;
			case 8: // banner data loading complete...
				LoadingDialog.dismiss();
				break;
			// Pages hold 9 body items, 2 pack items or 6 of any other category. totalPage is the
			// rounded-up quotient: 20 body items give 20/9 = 2, plus one for the remainder of 2,
			// so 3 pages.
			case 0: // item data loaded, display it.
				int iLimitPage = 6;
				if (mainSubject == 0) iLimitPage = 9;
				else if (mainSubject == 2) iLimitPage = 2;
				totalPage = itemData.size() / iLimitPage;
				if (itemData.size() % iLimitPage > 0) totalPage++;
				((TextView) findViewById(R.id.text_page)).setText("1/" + totalPage);
				// Adapters of the previous list are dropped before setMyAdapter builds new pages,
				// so later refreshes reach only current pages.
				if (mainSubject == 0) bodyMap.clear(); else itemMap.clear();
				setMyAdapter();
				LoadingDialog.dismiss();
				isLoading = false;
				break;
			// The owned list is ready, so balances are redrawn and the old grid pages are detached
			// before the item list is refetched. Each category has its own folder and file name,
			// with the sub-tab as a one-based number in the name.
			case 1:
				((RTextView) findViewById(R.id.carrot_have)).setText("" + myApp.carrot);
				((RTextView) findViewById(R.id.star_have)).setText(""+ (myApp.star[1]^0x998d1));
				viewPager.setAdapter(null); // reset adapter
				// succeed to get purchased_list.
				if (mainSubject == 0) {
					getDataFromURL(0, myApp.dataUrl + "body3_0/total3_" + (bodySubject + 1) + ".dat");
				} else if (mainSubject == 1) {
					getDataFromURL(1, myApp.dataUrl + "back/total3_" + (backSubject + 1) + ".dat");
				} else if (mainSubject == 2) {
					getDataFromURL(2, myApp.dataUrl + "pack/total_ad" + (packSubject + 1) + ".dat");
				} else if (mainSubject == 3) {
					getDataFromURL(3, myApp.dataUrl + "photo/total3_" + (photoSubject + 1) + ".dat");
				} else if (mainSubject == 4) {
					getDataFromURL(4, myApp.dataUrl + "acticon/total4_" + (acticonSubject + 1) + ".dat");
				}
				break;
			// Result of sendDownloadURL, with isOK in the message data. Photo and acticon items
			// become owned only here, since their purchase step makes no server call.
			case 2: // download end.
				LoadingDialog.dismiss();
				if (msg.getData().getBoolean("isOK")) {
					isDownload = true;
					if (mainSubject == 3 || mainSubject == 4) {
						selectedItem.carrot = -1;
						purchasedArray.put(selectedItem.name);
						MyItemAdapter tmpAdapter = itemMap.get(Integer.toString(viewPager.getCurrentItem()%totalPage));
						tmpAdapter.notifyDataSetChanged();
					}
					// Rows follow mainSubject and columns follow the sub-tab. The pack row has a
					// single entry, so packs always show strId[2][0].
					int [][]strId = {
						{R.string.down_body_man, R.string.down_body_woman, R.string.down_body_etc, R.string.down_body_vec},
						{R.string.down_back_theme, R.string.down_back_illust, R.string.down_back_pattern}, {R.string.down_pack},
						{R.string.down_photo_single, R.string.down_photo_couple, R.string.down_photo_party},
						{R.string.down_acticon_couple, R.string.down_acticon_anniv, R.string.down_acticon_etc} };
					if (mainSubject == 0) LoadingDialog.showAlert(ShopActivity.this, strId[mainSubject][bodySubject]);
					else if (mainSubject == 1) LoadingDialog.showAlert(ShopActivity.this, strId[mainSubject][backSubject]);
					else if (mainSubject == 2) LoadingDialog.showAlert(ShopActivity.this, strId[mainSubject][0]);
					else if (mainSubject == 3) LoadingDialog.showAlert(ShopActivity.this, strId[mainSubject][photoSubject]);
					else if (mainSubject == 4) LoadingDialog.showAlert(ShopActivity.this, strId[mainSubject][acticonSubject]);
				}
				else LoadingDialog.showAlert(ShopActivity.this, R.string.download_error);
				break;
			case 3: // cash loading...
				((RTextView) findViewById(R.id.carrot_have)).setText("" + myApp.carrot);
				((RTextView) findViewById(R.id.star_have)).setText(""+ (myApp.star[1]^0x998d1));
				break;
			// Builds the preview dialog and starts loading the item's large image into
			// backImageView, which tutorialView creates. Tapping that image closes the preview and
			// opens showPurchasePopup.
			case 4: // tutorial...
				// Clears the image of the previous preview view before tutorialView replaces
				// backImageView.
				if (tutoDlg != null)
					MyUtils.setBackground(backImageView, null);
				tutoDlg = new AlertDialog.Builder(ShopActivity.this).setView(tutorialView()).create();
				// Back and acticon previews use the name plus "w.jpg", while photo uses the name
				// plus ".tda".
				if (mainSubject == 1)
					getImageFromURL(myApp.dataUrl + "back/" + selectedItem.name + "w.jpg", backImageView);
				else if (mainSubject == 3)
					getImageFromURL(myApp.dataUrl + "photo/" + selectedItem.name + ".tda", backImageView);
				else if (mainSubject == 4)
					getImageFromURL(myApp.dataUrl + "acticon/" + selectedItem.name + "w.jpg", backImageView);

				tutoDlg.show();
				break;
			default: break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application context is cast to MyApp before super.onCreate runs.
		myApp = (MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_main);

		myApp.sendAnalasticJni("main_menu", "shop", null);
		// declaring imageloader option.
		bannerOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null)
		.cacheInMemory(false).cacheOnDisc(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null)
		.cacheInMemory(true).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// One row for each of the five banner pages.
		bannerLink = new int[5][2];
		BaseActivity.setGlobalFont(this, (ViewGroup) findViewById(android.R.id.content));
		// Private preferences named after the package; they hold the carrot balance and the owned
		// photo and acticon names.
		common = getSharedPreferences(getPackageName(), Activity.MODE_PRIVATE);
		
		// "shop" gives the category to open directly; the -1 default means normal banner mode.
		int sw = getIntent().getIntExtra("shop", -1);
		if (sw > -1) isDirect = true;
		// main pager go front.
		if (!isDirect) {
			mainViewPager = (ViewPager) findViewById(R.id.main_pager);		
			mainAdapter = new MainPagerAdapter();
			mainViewPager.setAdapter(mainAdapter);
			// Moves the highlighted dot from the old banner page to the new one. Dots are found by
			// the resource name "dot" plus the page index, so ids dot0 to dot4 must exist.
			mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageSelected(int pos) {
					int resId = getResources().getIdentifier("dot"+ curAdPage, "id", getPackageName());
					findViewById(resId).setBackgroundResource(R.drawable.dot_1);
					curAdPage = pos%5;
					resId = getResources().getIdentifier("dot"+ curAdPage, "id", getPackageName());
					findViewById(resId).setBackgroundResource(R.drawable.dot_2);
				}
			});
		}
		
		((TextView) findViewById(R.id.text_page)).setText("1/" + totalPage);
		viewPager = (ViewPager) findViewById(R.id.shop_pager);
		// The grid pager holds three copies of every page. Landing in the first or last copy jumps
		// without animation to the same page in the middle copy, so swiping can continue either
		// way. For example, with totalPage 4 (12 positions), swiping left from 4 to 3 jumps to 7,
		// still page 4/4.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int pos) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int pos) {
				((TextView) findViewById(R.id.text_page)).setText((pos % totalPage + 1) + "/" + totalPage);
				if (pos < totalPage) viewPager.setCurrentItem(totalPage + pos, false);
				else if (pos >= totalPage*2) viewPager.setCurrentItem(pos - totalPage, false);
			}
		});
		
		// totalPage is still 0 here, so this first adapter has no pages; message 0 replaces it
		// once a list is loaded.
		setMyAdapter();
		// Main category buttons; each tag holds its index into mainButtonId and mainTopId.
		for (int i = 0; i < 5; i++) {
			FrameLayout button = (FrameLayout) findViewById(mainButtonId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening a category starts on its first sub-tab and first page and stops the
					// banner slide. It then swaps the banner layout for that category's tab bar
					// and the grid.
					mainSubject = (Integer)v.getTag(); targetPage = 0;
					bodySubject = backSubject = packSubject = photoSubject = acticonSubject = 0;
					isMainPage = false; handler.removeMessages(200);

					((LinearLayout) findViewById(R.id.main_layout)).setVisibility(View.GONE);
					((LinearLayout) findViewById(mainTopId[mainSubject])).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.shop_layout)).setVisibility(View.VISIBLE);
					refreshShopPage();
				}
			});
		}

		// Body sub-tabs; each tag holds the tab index. A tap on another tab first restores the old
		// tab's colors, then refreshShopPage highlights the new tab and reloads.
		for (int i = 0; i < 4; i++) {
			RTextView button = (RTextView) findViewById(bodyTopId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while a list is loading and when the tab is already
					// selected.
					if (!isLoading && bodySubject != (Integer) v.getTag()) {
						findViewById(bodyTopId[bodySubject]).setBackgroundColor(MyUtils.getColor(ShopActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(bodyTopId[bodySubject])).setTextColor(MyUtils.getColor(ShopActivity.this, R.color.darkgray_color));

						bodySubject = (Integer)v.getTag();
						refreshShopPage();
					}
				}
			});
		}

		// Back, pack, photo and acticon sub-tabs follow the same pattern as body, without the
		// isLoading check.
		for (int i = 0; i < 3; i++) {
			RTextView button = (RTextView) findViewById(backTopId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (backSubject != (Integer) v.getTag()) {
						findViewById(backTopId[backSubject]).setBackgroundColor(MyUtils.getColor(ShopActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(backTopId[backSubject])).setTextColor(MyUtils.getColor(ShopActivity.this, R.color.darkgray_color));

						backSubject = (Integer)v.getTag();
						refreshShopPage();
					}
				}
			});
		}

		for (int i = 0; i < 3; i++) {
			RTextView button = (RTextView) findViewById(packTopId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (packSubject != (Integer) v.getTag()) {
						findViewById(packTopId[packSubject]).setBackgroundColor(MyUtils.getColor(ShopActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(packTopId[packSubject])).setTextColor(MyUtils.getColor(ShopActivity.this, R.color.darkgray_color));

						packSubject = (Integer)v.getTag();
						refreshShopPage();
					}
				}
			});
		}

		for (int i = 0; i < 3; i++) {
			RTextView button = (RTextView) findViewById(photoTopId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (photoSubject != (Integer) v.getTag()) {
						findViewById(photoTopId[photoSubject]).setBackgroundColor(MyUtils.getColor(ShopActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(photoTopId[photoSubject])).setTextColor(MyUtils.getColor(ShopActivity.this, R.color.darkgray_color));

						photoSubject = (Integer)v.getTag();
						refreshShopPage();
					}
				}
			});
		}

		for (int i = 0; i < 3; i++) {
			RTextView button = (RTextView) findViewById(acticonTopId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (acticonSubject != (Integer) v.getTag()) {
						findViewById(acticonTopId[acticonSubject]).setBackgroundColor(MyUtils.getColor(ShopActivity.this, R.color.darkbrown_color));
						((RTextView)findViewById(acticonTopId[acticonSubject])).setTextColor(MyUtils.getColor(ShopActivity.this, R.color.darkgray_color));

						acticonSubject = (Integer)v.getTag();
						refreshShopPage();
					}
				}
			});
		}

		// Routes the charge button to onClick, which opens the in-app purchase screen.
		findViewById(R.id.button_charge).setOnClickListener(this);

		// banner data loading....
		if (!isDirect) {
			// Banner mode: the loading dialog covers the request for the banner link table.
			LoadingDialog.show(this, 0);
			new Thread(){
				public void run( ){
					// A blocking request on this worker thread. An empty reply or bad JSON leaves
					// bannerLink rows at zero.
					String s = HTTPConnector.send(getString(R.string.shop_url) + "buddycon_shop_banner.php", null);
					if (s.length() > 0) {
						try {
							JSONArray array = new JSONArray(s);
							for (int i = 0; i < 5; i++) {
								bannerLink[i][0] = array.getJSONArray(i).getInt(0);
								bannerLink[i][1] = array.getJSONArray(i).getInt(1);
							}
						} catch (Exception e) {}
					}
					// Message 8 dismisses the dialog whether parsing worked or not, and the slide
					// starts 4 seconds later.
					handler.sendEmptyMessage(8);
					handler.sendEmptyMessageDelayed(200, 4000);
				}
			}.start();
		} else {
			// Direct mode: "detail" selects the sub-tab. Packs take no detail here and stay on tab
			// 0.
			int detail = getIntent().getIntExtra("detail", 0);
			mainSubject = sw;  isMainPage = false;
			((LinearLayout) findViewById(R.id.main_layout)).setVisibility(View.GONE);
			((LinearLayout) findViewById(mainTopId[mainSubject])).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.shop_layout)).setVisibility(View.VISIBLE);
			
			if (mainSubject == 0) bodySubject = detail;
			else if (mainSubject == 1) backSubject = detail;
			else if (mainSubject == 3) photoSubject = detail;
			else if (mainSubject == 4) acticonSubject = detail;
			refreshShopPage();
		}
	}
	
	/**
	 * Loads the image asynchronously through the app's image loader, with memory caching.
	 */
	private void getImageFromURL(String strImageURL, final ImageView iv) {
		myApp.imageLoader.displayImage(strImageURL, iv, options);
	}

	/**
	 * Downloads an item list file on a new thread and parses it into itemData; callers pass sw
	 * equal to mainSubject. The file starts with the item count, then one line per field: name,
	 * carrot and star prices (absent for photo and acticon), status, and an event string for packs
	 * only.
	 */
	private void getDataFromURL(final int sw, String strImageURL) {
		final String url = strImageURL;
		new Thread() {
			@Override
			public void run() {
		      //This is the "allowed" content types
		      String[] allowedContentTypes = new String[] {"text/plain"};
				// SyncHttpClient runs its callbacks on the calling thread, so parsing finishes
				// within this run method.
				SyncHttpClient client = new SyncHttpClient();
				client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
						try {
							String s = new String(fileData);
							StringTokenizer token = new StringTokenizer(s, "\n");
							
							int maxItem = Integer.parseInt(token.nextToken().trim());
							for (int i = 0; i < maxItem; i++) {
								ItemData item = new ItemData();
								// The stored name is the one-based sub-tab number followed by the
								// file's name; for example, sub-tab 1 and a line "07" give "207".
								if (sw == 0) item.name = (bodySubject + 1) + token.nextToken().trim();
								else if (sw == 1) item.name = (backSubject + 1) + token.nextToken().trim();
								else if (sw == 2) item.name = (packSubject + 1) + token.nextToken().trim();
								else if (sw == 3) item.name = (photoSubject + 1) + token.nextToken().trim();
								else if (sw == 4) item.name = (acticonSubject + 1) + token.nextToken().trim();
								
								// Photo and acticon entries carry no prices, so both stay 0.
								if (sw == 3 || sw == 4) {}
								else {
									item.carrot = Integer.parseInt(token.nextToken().trim());
									item.star = Integer.parseInt(token.nextToken().trim());
								}
								item.status = Integer.parseInt(token.nextToken().trim());
								if (sw == 2)
									item.event = token.nextToken().trim();

								// An item whose name is in purchasedArray is marked owned with
								// carrot -1.
								if (purchasedArray != null) {
									for (int j = 0; j < purchasedArray.length(); j++) {
										if (item.name.equals(purchasedArray.get(j).toString())) {
											item.carrot = -1; break;
										}
									}
								}
								itemData.add(item);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
						e.printStackTrace();
						// have-info loading fail
						handler.sendEmptyMessage(100);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Downloads a pack's list of item names and stores each item in turn, reporting progress to
	 * the loading dialog. It runs on the caller's thread and returns after the synchronous request
	 * ends. The result goes through the isLoad field because the callbacks cannot return a value.
	 */
	private boolean downloadFromPackage(String strURL) {
		final String url = strURL;
		String[] allowedContentTypes = new String[] {"text/plain"};
		SyncHttpClient client = new SyncHttpClient();
		client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
				try {
					String s = new String(fileData);
					StringTokenizer token = new StringTokenizer(s, "\n");
					// The token count is taken before reading, so the progress maximum equals the
					// number of names.
					int length = token.countTokens();

					LoadingDialog.setMax(length);
					for (int i = 0; i < length; i++) {
						isLoad = false;
						String name = token.nextToken().trim();
						// Names containing "back" are backgrounds, and the first character picks
						// the back sub-tab: '1' gives 0, '2' gives 1 and anything else gives 2.
						if (name.contains("back")) {
							int tmpSubject;
							if (name.charAt(0) == '1') tmpSubject = 0;
							else if (name.charAt(0) == '2') tmpSubject = 1;
							else tmpSubject = 2;
							if (!myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "back/", name, tmpSubject, 1)) {
								// The first failed item stops the whole pack, with isLoad false.
								isLoad = false; return;
							} else
								isLoad = true;
						} else {
							// Other names are body items: '1' gives 0, '2' gives 1, '4' gives 3
							// and anything else gives 2. For example, "4abc" goes to body sub-tab
							// 3.
							int tmpSubject;
							if (name.charAt(0) == '1') tmpSubject = 0;
							else if (name.charAt(0) == '2') tmpSubject = 1;
							else if (name.charAt(0) == '4') tmpSubject = 3;
							else tmpSubject = 2;
							if (!myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "body3_0/", name, tmpSubject, 0)) {
								isLoad = false; return;
							} else
								isLoad = true;
						}
						LoadingDialog.setProgress(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
					isLoad = false;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				e.printStackTrace();
				isLoad = false;
			}
		});
		return isLoad;
	}

	@Override
	public void onClick(View v) {
		// Only the charge button is registered with this listener.
		if (v.getId() == R.id.button_charge) {
			showCashWindow();
		}
	}

	// param : carrot, star
	private void downloadItemData(int c, int s) {
		selectedCarrot = c; selectedStar = s;
		// complete purchased.
		if (mainSubject != 3 && mainSubject != 4 && selectedCarrot > -1) {
			LoadingDialog.show(this, 0);
			new Thread() {
				@Override
				public void run() {
					RequestParams params = new RequestParams();
					params.put("seq", myApp.seq);
					params.put("item", selectedItem.name);
					// A positive star price is sent as star; otherwise the carrot amount is sent,
					// which is "0" for free items.
					if (selectedStar > 0) params.put("star", Integer.toString(selectedStar));
					else params.put("carrot", Integer.toString(selectedCarrot));
					
					String s = HTTPConnector.send(myApp.infoUrl + "send_purchase_final.php", params);					
					if (s.length() == 0) handler.sendEmptyMessage(100);
					else {
						handler.sendEmptyMessage(7);
					}
				}
			}.start();
		} else {
			handler.sendEmptyMessage(7);
		}
	}
	
	private String getStr(int id) {
		return getResources().getString(id);
	}
	
	private void showCashWindow() {
		startActivity(new Intent(this, InAppActivity.class));
	}
	
	/**
	 * sw 0 offers a no-charge redownload of an owned item. sw 1 offers a free item, which still
	 * goes through downloadItemData so that categories 0 to 2 record it on the server.
	 */
	private void showRedownloadWindow(int sw) {
		windowSelected = sw;
		String str;
		if (windowSelected == 0) str = getStr(R.string.shop_popup_purchased);
		else str = getStr(R.string.is_free);
		new AlertDialog.Builder(this).setMessage(str)
		.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (windowSelected == 0) { // purchased
					// Both prices are zeroed and the download starts at once, so the server
					// purchase call and message 7 are both skipped.
					selectedCarrot = selectedStar = 0;			// not pay. 
					sendDownloadURL();
				} else {
					downloadItemData(0, 0);
				}
			}
		}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	@Override
	protected void onDestroy() {
		// Recycles the whole view tree before the base class tears down.
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        super.onDestroy();
	}

	// get shop image and show it.
	private View tutorialView() {
		// Builds the preview content: a single image view sized to 80% of the screen width and
		// height. It is stored in backImageView so that message 4 can load into it.
		LinearLayout v = new LinearLayout(this);
		v.setGravity(Gravity.CENTER);

		backImageView = new ImageView(this);
		backImageView.setLayoutParams(new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels * 0.8f),
				(int)(getResources().getDisplayMetrics().heightPixels * 0.8f)));
		backImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		v.addView(backImageView);
		// Tapping the image clears it, dismisses the preview and moves on to the purchase prompt.
		// tutoDlg is set to null even if dismiss throws.
		backImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.setBackground(backImageView, null);
					try {
						if (tutoDlg != null && tutoDlg.isShowing())
							tutoDlg.dismiss();
					}catch (Exception e) {
						e.printStackTrace();
					}finally {
						tutoDlg = null;
					}
					showPurchasePopup();
				}
		});
		return v;
	}
	
	private String encrypt_data(String str) {
		String base_key = "+:-._@%0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String key = "Q1Wq2dE3w4R5fT.6e7g8Y9Uh0IrjO+Pkt:lASzDyxFGcuvH@bJiKLnZ%omX-CpVa_BNsM";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			sb.append(key.charAt(base_key.indexOf(c)));
		}
		return sb.toString();
	}
	
	/**
	 * Reloads the current sub-tab. It marks loading, shows the dialog, logs the tab, highlights it
	 * and empties itemData, then gets the owned-item list and posts message 1 to fetch the items.
	 * Callers restore the old tab's colors before calling it.
	 */
	private void refreshShopPage() {
		isLoading = true;
		LoadingDialog.show(this, 0);
		if (mainSubject == 0) {
			myApp.sendAnalasticJni("ui_action", "button_shop", "clothes_" + bodySubject);
			((RTextView)findViewById(bodyTopId[bodySubject])).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			((RTextView)findViewById(bodyTopId[bodySubject])).setTextColor(Color.WHITE);
		} else if (mainSubject ==1) {
			myApp.sendAnalasticJni("ui_action", "button_shop", "back_" + backSubject);
			((RTextView)findViewById(backTopId[backSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			((RTextView)findViewById(backTopId[backSubject])).setTextColor(Color.WHITE);
		} else if (mainSubject ==2) {
			myApp.sendAnalasticJni("ui_action", "button_shop", "package_" + packSubject);
			((RTextView)findViewById(packTopId[packSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			((RTextView)findViewById(packTopId[packSubject])).setTextColor(Color.WHITE);
		} else if (mainSubject ==3) {
			myApp.sendAnalasticJni("ui_action", "button_shop", "photo_" + photoSubject);
			((RTextView)findViewById(photoTopId[photoSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			((RTextView)findViewById(photoTopId[photoSubject])).setTextColor(Color.WHITE);
		} else if (mainSubject ==4) {
			myApp.sendAnalasticJni("ui_action", "button_shop", "acticon_" + acticonSubject);
			((RTextView)findViewById(acticonTopId[acticonSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			((RTextView)findViewById(acticonTopId[acticonSubject])).setTextColor(Color.WHITE);
		}
		itemData.clear();

		if (mainSubject != 3 && mainSubject != 4) {
			new Thread() {
				public void run() {
					// The server's owned list depends on the user seq and the category.
					RequestParams params = new RequestParams("seq", myApp.seq);
					params.put("sw", "" + mainSubject);

					String s = HTTPConnector.send(myApp.infoUrl + "purchased_list.php", params);
					if (s.length() == 0) handler.sendEmptyMessage(100);
					else {
						try {
							// Bad JSON keeps the previous purchasedArray, but the flow still
							// proceeds to message 1.
							purchasedArray = new JSONArray(s);
						}catch (Exception e) {

						}
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		} else {
			// Photo and acticon ownership is local. For photo sub-tab 2 the keys "photo2_0" to
			// "photo2_999" are scanned, and every non-empty value counts as an owned name.
			JSONArray jArray = new JSONArray();
			if (mainSubject == 3) {
				for (int i = 0; i < 1000; i++) {
					String s = common.getString("photo"+photoSubject+"_"+i, "");
					if (s.length() > 0) jArray.put(s);
				}
			} else {
				for (int i = 0; i < 1000; i++) {
					String s = common.getString("acticon"+acticonSubject+"_"+i, "");
					if (s.length() > 0) jArray.put(s);
				}
			}
			purchasedArray = jArray;
			// Posted rather than handled inline, so message 1 runs after this method returns.
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Chooses a prompt by which prices are zero: both zero gives a free prompt, a zero carrot
	 * price gives a star-only prompt, a zero star price gives a carrot-only prompt, and otherwise
	 * both buttons appear. Each pay button checks the balance first. A short balance offers the
	 * charge window; enough balance calls downloadItemData with only that price.
	 */
	private void showPurchasePopup() {
		if (selectedItem.carrot == 0 && selectedItem.star == 0) {
			new AlertDialog.Builder(this).setMessage(getStr(R.string.is_free))
			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadItemData(0, 0);
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else if (selectedItem.carrot == 0) {
			new AlertDialog.Builder(this).setMessage(getStr(R.string.how_purchase_first_star) 
					+ selectedItem.star + getStr(R.string.how_purchase_star))
			.setNeutralButton(getStr(R.string.star), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedItem.star == 0) {
						Toast.makeText(ShopActivity.this, getStr(R.string.cannot_star), Toast.LENGTH_SHORT).show();
					} else if ((myApp.star[1]^0x998d1) < selectedItem.star) {
						new AlertDialog.Builder(ShopActivity.this).setMessage(getStr(R.string.star_need))
						.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showCashWindow();
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						downloadItemData(0, selectedItem.star);
					}
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else if (selectedItem.star == 0) {
			new AlertDialog.Builder(this).setMessage(getStr(R.string.how_purchase_first_carrot)
					+ selectedItem.carrot + " " + getStr(R.string.how_purchase_carrot))
			.setPositiveButton(getStr(R.string.carrot), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedItem.carrot == 0) {
						Toast.makeText(ShopActivity.this, getStr(R.string.cannot_carrot), Toast.LENGTH_SHORT).show();
					} else if (myApp.carrot < selectedItem.carrot) {
						new AlertDialog.Builder(ShopActivity.this).setMessage(getStr(R.string.carrot_need))
						.setPositiveButton(getStr(R.string.carrotok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showCashWindow();
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						downloadItemData(selectedItem.carrot, 0);
					}
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {
			new AlertDialog.Builder(this).setMessage(getStr(R.string.how_purchase_first_carrot)
					+ selectedItem.carrot + getStr(R.string.or_star)
					+ selectedItem.star + getStr(R.string.how_purchase_star))
			.setPositiveButton(getStr(R.string.carrot), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedItem.carrot == 0) {
						Toast.makeText(ShopActivity.this, getStr(R.string.cannot_carrot), Toast.LENGTH_SHORT).show();
					} else if (myApp.carrot < selectedItem.carrot) {
						new AlertDialog.Builder(ShopActivity.this).setMessage(getStr(R.string.carrot_need))
						.setPositiveButton(getStr(R.string.carrotok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showCashWindow();
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						downloadItemData(selectedItem.carrot, 0);
					}
				}
			}).setNeutralButton(getStr(R.string.star), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedItem.star == 0) {
						Toast.makeText(ShopActivity.this, getStr(R.string.cannot_star), Toast.LENGTH_SHORT).show();
					} else if ((myApp.star[1]^0x998d1) < selectedItem.star) {
						new AlertDialog.Builder(ShopActivity.this).setMessage(getStr(R.string.star_need))
						.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showCashWindow();
							}
						}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						downloadItemData(0, selectedItem.star);
					}
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
	
	/**
	 * Used for pack items whose event is not "none"; it shows the pack image. When isInstalled is
	 * false, the button opens the store page for the package named in event. Otherwise it
	 * downloads the pack for free.
	 */
	private void showPurchaseEventPopup(final boolean isInstalled) {
		int resId = R.string.shop_download;
		if (!isInstalled) {
			resId = R.string.install;
			myApp.sendAnalasticJni("main_menu", "shop", "event(" + selectedItem.name + ")");
		}
		ImageView imageView = new ImageView(this);
		getImageFromURL(myApp.dataUrl + "pack/" + selectedItem.name + "w.jpg", imageView);
		new AlertDialog.Builder(this).setView(imageView)
		.setPositiveButton(getStr(resId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isInstalled) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+selectedItem.event)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					downloadItemData(0, 0);
				}
			}
		}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * In direct mode, back after a finished download returns RESULT_OK with the launch intent;
	 * without a download, default handling applies. In banner mode, back from a category returns
	 * to the banner page and restarts the slide. It also removes the grid pages and resets the
	 * current tab's colors, without calling the default handling. On the banner page itself the
	 * default applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK :
			// backkey on single mode... 
			if (isDirect) {
				if (isDownload) {
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
					return false;
				}
			} else {
				if (!isMainPage) {
					isMainPage = true; handler.sendEmptyMessageDelayed(200, 3000);
					viewPager.removeAllViews();
					((LinearLayout) findViewById(R.id.main_layout)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(mainTopId[mainSubject])).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.shop_layout)).setVisibility(View.GONE);
					if (mainSubject == 0) {
						((RTextView)findViewById(bodyTopId[bodySubject])).setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
						((RTextView)findViewById(bodyTopId[bodySubject])).setTextColor(MyUtils.getColor(this, R.color.darkgray_color));
					}					
					else if (mainSubject == 1) {
						((RTextView)findViewById(backTopId[backSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
						((RTextView)findViewById(backTopId[backSubject])).setTextColor(MyUtils.getColor(this, R.color.darkgray_color));
					}
					else if (mainSubject == 2) {
						((RTextView)findViewById(packTopId[packSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
						((RTextView)findViewById(packTopId[packSubject])).setTextColor(MyUtils.getColor(this, R.color.darkgray_color));
					}
					else if (mainSubject == 3) {
						((RTextView)findViewById(photoTopId[photoSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
						((RTextView)findViewById(photoTopId[photoSubject])).setTextColor(MyUtils.getColor(this, R.color.darkgray_color));
					}
					else if (mainSubject == 4) {
						((RTextView)findViewById(acticonTopId[acticonSubject])).setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
						((RTextView)findViewById(acticonTopId[acticonSubject])).setTextColor(MyUtils.getColor(this, R.color.darkgray_color));
					}
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the selected item on a worker thread. Packs use dialog mode 1, whose maximum and
	 * progress downloadFromPackage sets, while others use mode 0. Each category passes its folder,
	 * the item name, the sub-tab and a type number 0 to 3 to downloadFromURL. The boolean result
	 * goes back in message 2.
	 */
	private void sendDownloadURL() {
		if (mainSubject == 2) LoadingDialog.show(this, 1);
		else LoadingDialog.show(this, 0);
		new Thread() {
			public void run() {
				boolean isOK = false;
				if (mainSubject == 0)
					isOK = myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "body3_0/", selectedItem.name, bodySubject, 0);
				else if (mainSubject == 1)
					isOK = myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "back/", selectedItem.name, backSubject, 1);
				else if (mainSubject == 2) isOK = downloadFromPackage(myApp.dataUrl + "pack/" + selectedItem.name +".dat");
				else if (mainSubject == 3) isOK = myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "photo/", selectedItem.name, photoSubject, 2);
				else if (mainSubject == 4) isOK = myApp.downloadFromURL(ShopActivity.this, myApp.dataUrl + "acticon/", selectedItem.name, acticonSubject, 3);
				
				Bundle data = new Bundle();		// complete
				data.putBoolean("isOK", isOK);
				Message message = handler.obtainMessage(); 
				message.what = 2; message.setData(data);
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the carrot count when a started activity returns RESULT_OK.
		if (resultCode == RESULT_OK) {
			((RTextView) findViewById(R.id.carrot_have)).setText("" + myApp.carrot);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens on the middle copy of the pages, offset by targetPage. For example, totalPage 3 and
	 * targetPage 1 select position 4, shown as page 2/3.
	 */
	private void setMyAdapter() {
		adapter = new MyPagerAdapter(this);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(totalPage + targetPage);
	}
	
	/**
	 * Five banner pages, each an image from the shop URL named "shop_ad" plus its position. Since
	 * getItemPosition returns POSITION_NONE, a data change rebuilds every page.
	 */
	public class MainPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, final int position) {
			ImageView iv = new ImageView(ShopActivity.this);        
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setTag(new Integer(position%5));
			myApp.imageLoader.displayImage(getString(R.string.shop_url) + "shop_ad" + position +".jpg", iv, bannerOptions);
			// Touching a banner cancels the pending slide message. Returning false lets the tap
			// still reach the click listener.
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						handler.removeMessages(200);		// 광고페이지 자동스크롤 제어...
					}
					return false;
				}
			});
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link code picks the category by range and the sub-tab by offset: 0-3
					// body, 4-6 back, 7-9 pack, 10-12 photo, 13-15 acticon. For example, code 8
					// opens pack tab 1, and a stored page of 2 becomes targetPage 1.
					int sw = bannerLink[(Integer)v.getTag()][0];

					targetPage = bannerLink[(Integer)v.getTag()][1] - 1;
					isMainPage = false;
					((LinearLayout) findViewById(R.id.main_layout)).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.shop_layout)).setVisibility(View.VISIBLE);
					if (sw < 4) { mainSubject = 0; bodySubject = sw;
					} else if (sw < 7) { mainSubject = 1; backSubject = sw - 4;
					} else if (sw < 10) { mainSubject = 2; packSubject = sw - 7;
					} else if (sw < 13) { mainSubject = 3; photoSubject = sw - 10;
					} else if (sw < 16) { mainSubject = 4; acticonSubject = sw - 13;
					}
					((LinearLayout) findViewById(mainTopId[mainSubject])).setVisibility(View.VISIBLE);
					refreshShopPage();
				}
			});
			
			((ViewPager) pager).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			pager.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			return pager == obj;
		}

		@Override public void restoreState(Parcelable state, ClassLoader loader) {}
		@Override public Parcelable saveState() { return null; }
		@Override public void startUpdate(ViewGroup container) {}
		@Override public void finishUpdate(ViewGroup v) {}
		@Override public int getItemPosition(Object object) { return POSITION_NONE; }
	}	
	
	/**
	 * Grid pages for the current list, repeated three times for the wrap-around pager; position
	 * modulo totalPage gives the page index.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		private Context context;

		public MyPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return totalPage * 3;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, final int position) {
			int i = position % totalPage;
			LinearLayout v = new LinearLayout(context);

			GridView gridView = new GridView(context);
			// Body grids have 3 columns, packs 1 and the others 2, matching 9, 2 and 6 items per
			// page.
			if (mainSubject == 0) {
				gridView.setNumColumns(3);
				MyBodyAdapter bodyAdapter = new MyBodyAdapter(i);
				gridView.setAdapter(bodyAdapter);		
				bodyMap.put(Integer.toString(i), bodyAdapter);
			} else {
				if (mainSubject == 2) gridView.setNumColumns(1);
				else gridView.setNumColumns(2);
				MyItemAdapter itemAdapter = new MyItemAdapter(i);
				gridView.setAdapter(itemAdapter);		
				itemMap.put(Integer.toString(i), itemAdapter);
			}		
			
			gridView.setVerticalScrollBarEnabled(false);
			gridView.setCacheColorHint(0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		             LinearLayout.LayoutParams.FILL_PARENT,
		             LinearLayout.LayoutParams.WRAP_CONTENT);
		    params.gravity = Gravity.CENTER;			
		    gridView.setLayoutParams(params);
		    gridView.setVerticalSpacing(20);
		    // The page index kept in the tag turns a cell position into an itemData index on
		    // click.
		    gridView.setTag(position%totalPage);
		    
			v.addView(gridView);
			// The page is added to the pager itself and returned, so isViewFromObject matches it
			// by identity.
			viewPager.addView(v, 0);
			
			// Handles a tap: owned items offer a redownload, and packs with an event go to the
			// event prompt. Back, photo and acticon show a preview first, free items offer a free
			// download, and the rest get the price prompt. For example, cell pos 4 on body page
			// index 1 gives 1*9+4 = 13.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> v, View vv,
						int pos, long id) {
					// item listener...
					int limitPage = 6;
					if (mainSubject == 0) limitPage = 9;
					if (mainSubject == 2) limitPage = 2;
					
					int idx = (Integer)v.getTag()*limitPage + pos;
					// Blank cells past the end of the list do nothing.
					if (idx < itemData.size()) {
						selectedItem = itemData.get(idx);
						if (selectedItem.carrot == -1)	// already purchased
							showRedownloadWindow(0);
						else if ((mainSubject == 2) && !selectedItem.event.equals("none")) // package event...
							showPurchaseEventPopup(myApp.isInstalledApplication(selectedItem.event));
						else if (mainSubject == 1 || mainSubject == 3 || mainSubject == 4) // back, photo, acticon --> preview
							handler.sendEmptyMessage(4);
						else if (selectedItem.carrot == 0 && selectedItem.star == 0) { // free item... download
							showRedownloadWindow(1);
						} else {															// pay item.. download and pay
							showPurchasePopup();
						}
					}
				}
			});
			return v;
		}

		@Override
		public void destroyItem(ViewGroup pager, int position, Object view) {
			pager.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Adapter for one body page of up to 9 cells. maxSize counts filled cells: 9 on every page but
	 * the last, and the list remainder on the last, so 20 items leave 2 there.
	 */
	public class MyBodyAdapter extends BaseAdapter {
		private List<WeakReference<View> > mRecycleList = new ArrayList<WeakReference<View>>();
		private int page, maxSize;
		
		public MyBodyAdapter(int s) {
			page = s;
			if (page < totalPage - 1) maxSize = 9;
			else {
				int remain = itemData.size() % 9;
				if (itemData.size() == 0) maxSize = 0;
				else if (remain == 0) maxSize = 9;
				else maxSize = remain;
			}
		}
		
		@Override
		public int getCount() {
			// Always 9 cells, so every page keeps the same grid; cells at or past maxSize stay
			// blank.
			return 9;
		}

		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return 0; }

		/**
		 * Passes each cell view this adapter filled, through its weak reference, to
		 * recursiveRecycle.
		 */
		public void recycle() {
			for(WeakReference<View> ref : mRecycleList) {
			   RecycleUtils.recursiveRecycle(ref.get());
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_shop_body, null);
			}

			ImageView faceIv = (ImageView) v.findViewById(R.id.face);
			ImageView bodyIv = (ImageView) v.findViewById(R.id.body);
			ImageView fullIv = (ImageView) v.findViewById(R.id.full_img);
			ImageView carrotIv = (ImageView) v.findViewById(R.id.carrot_img);
			ImageView starIv = (ImageView) v.findViewById(R.id.star_img);
			ImageView newIv = (ImageView) v.findViewById(R.id.new_img);
			TextView carrot = (TextView) v.findViewById(R.id.carrot_txt);
			TextView star = (TextView) v.findViewById(R.id.star_txt);
			// A reused cell may still hold an earlier item's images and prices, so all are cleared
			// first.
			MyUtils.setBackground(faceIv, null);
			MyUtils.setBackground(bodyIv, null);
			MyUtils.setBackground(fullIv, null);
			MyUtils.setBackground(carrotIv, null);
			MyUtils.setBackground(starIv, null);
			MyUtils.setBackground(newIv, null);
			carrot.setText("");
			star.setText("");
			
			if (position < maxSize && itemData.size() != 0 && itemData.size() >= page*9+position) {
				ItemData item = itemData.get(page*9+position);
				// Status picks how the figure is drawn. Statuses 0 and 3 use a bundled face (face1
				// on body tab 1, face0 otherwise) with the body image. Statuses 1 and 4 load the
				// face from "h.png" and the body from ".png". Any other status loads one full
				// image, "f.png".
				if (item.status == 0 || item.status == 3) {
					if (bodySubject == 1) {
						try {
							InputStream is = getAssets().open("data/face1.png");
							MyUtils.setBackground(faceIv, new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is)));
							is.close();
						} catch (Exception e) {}
					} else {
						try {
							InputStream is = getAssets().open("data/face0.png");
							MyUtils.setBackground(faceIv, new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is)));
							is.close();
						} catch (Exception e) {}
					}
					getImageFromURL(myApp.dataUrl + "body3_0/" + item.name +".png", bodyIv);	
				} else if ((item.status == 1 || item.status == 4)) {
					// both loading .png and h.png
					getImageFromURL(myApp.dataUrl + "body3_0/" + item.name +"h.png", faceIv);	
					getImageFromURL(myApp.dataUrl + "body3_0/" +item.name+ ".png", bodyIv);
				} else {
					getImageFromURL(myApp.dataUrl + "body3_0/" +item.name +"f.png", fullIv);	
				}
				
				// Owned items show the purchased text instead of a price.
				if (item.carrot == -1) {	// purchased or downloaded item.
					((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.VISIBLE);
					 ((TextView) v.findViewById(R.id.cost_text_layout)).setText(getStr(R.string.purchased_item));
				} else {
					// Status 3 and above also shows the new banner.
					if (item.status >= 3) newIv.setBackgroundResource(R.drawable.new_banner);	
					// A positive carrot price is shown, plus the star price when that is also
					// positive; otherwise the cell reads FREE.
					if (item.carrot > 0) {
						((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.GONE);
						((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.VISIBLE);
						
						carrotIv.setBackgroundResource(R.drawable.carrot);
						carrot.setText("" + item.carrot);
						
						if (item.star > 0) {
							starIv.setBackgroundResource(R.drawable.star);
							star.setText("" + item.star);	
						}
					}else {
						((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.GONE);
						 ((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.VISIBLE);
						 ((TextView) v.findViewById(R.id.cost_text_layout)).setText("FREE");
					}	
				}
				mRecycleList.add(new WeakReference<View>(v));
			}
			return v;
		}
	}
	

	/**
	 * Adapter for one page of back, pack, photo or acticon items. At construction, mainSubject
	 * sets 2 pack rows or 6 cells per page, the row layout and the image folder.
	 */
	public class MyItemAdapter extends BaseAdapter {
		private List<WeakReference<View> > mRecycleList = new ArrayList<WeakReference<View>>();
		private int page, inflateId, limitSize, maxSize;
		private String path;

		public MyItemAdapter(int s) {
			page = s;
			if (mainSubject == 2) {
				limitSize = 2; inflateId = R.layout.row_shop_pack;
				path = myApp.dataUrl + "pack/";
			} else { 
				limitSize = 6; inflateId = R.layout.row_shop_item;
				if (mainSubject == 1) path = myApp.dataUrl + "back/";
				else if (mainSubject == 3) path = myApp.dataUrl + "photo/";
				else path = myApp.dataUrl + "acticon/";
			}
			// Same maxSize rule as body pages, with limitSize in place of 9; for example, 14 items
			// at 6 per page leave 2 on the last page.
			if (page < totalPage - 1) maxSize = limitSize;
			else {
				int remain = itemData.size() % limitSize;
				if (itemData.size() == 0) maxSize = 0;
				else if (remain == 0) maxSize = limitSize;
				else maxSize = remain;
			}
		}
		
		@Override
		public int getCount() {
			return limitSize;
		}

		@Override public Object getItem(int position) { return null; }
		@Override public long getItemId(int position) { return 0; }

		public void recycle() {
			for(WeakReference<View> ref : mRecycleList) {
			   RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(inflateId, null);
			}

			ImageView fullIv = (ImageView) v.findViewById(R.id.full_img);
			ImageView carrotIv = (ImageView) v.findViewById(R.id.carrot_img);
			ImageView starIv = (ImageView) v.findViewById(R.id.star_img);
			ImageView newIv = (ImageView) v.findViewById(R.id.new_img);
			TextView carrot = (TextView) v.findViewById(R.id.carrot_txt);
			TextView star = (TextView) v.findViewById(R.id.star_txt);

			MyUtils.setBackground(fullIv, null);
			MyUtils.setBackground(carrotIv, null);
			MyUtils.setBackground(starIv, null);
			MyUtils.setBackground(newIv, null);
			carrot.setText("");
			star.setText("");
			
			if (position < maxSize && itemData.size() != 0 && itemData.size() >= page*limitSize+position) {
				ItemData item = itemData.get(page*limitSize+position);
				// The thumbnail is the name plus ".jpg" in the category folder.
				getImageFromURL(path + item.name +".jpg", fullIv);	// title icon.
				
				if (item.carrot == -1) {	// purchased or downloaded item.
					((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.VISIBLE);
					// Photo and acticon show downloaded text, since their ownership is kept
					// locally.
					if (mainSubject != 3 && mainSubject != 4) ((TextView) v.findViewById(R.id.cost_text_layout)).setText(getStr(R.string.purchased_item));
					else ((TextView) v.findViewById(R.id.cost_text_layout)).setText(getStr(R.string.downloaded_item));
				} else {
					// This adapter serves only categories other than body, so only status 1 shows
					// the new banner here.
					if ((mainSubject == 0 && item.status >= 3) || (mainSubject != 0 && item.status == 1)) newIv.setBackgroundResource(R.drawable.new_banner);	
					// Event packs show no price at all.
					if (mainSubject == 2 && !item.event.equals("none")) {		// package..
						((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.GONE);
						((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.GONE);
					} else if (item.carrot > 0){
						((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.GONE);
						((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.VISIBLE);
						
						carrotIv.setBackgroundResource(R.drawable.carrot);
						carrot.setText("" + item.carrot);
						
						if (item.star > 0) {
							starIv.setBackgroundResource(R.drawable.star);
							star.setText("" + item.star);
						}
					} else {
						((LinearLayout) v.findViewById(R.id.cost_layout)).setVisibility(View.GONE);
						 ((TextView) v.findViewById(R.id.cost_text_layout)).setVisibility(View.VISIBLE);
						 ((TextView) v.findViewById(R.id.cost_text_layout)).setText("FREE");
					}	
				}
				mRecycleList.add(new WeakReference<View>(v));
			}
			return v;
		}
	}
	
	/**
	 * One list entry: the name with its sub-tab prefix, and the carrot and star prices, where
	 * carrot becomes -1 once owned. It also holds the status that chooses images and the new
	 * badge, and the pack event value.
	 */
	class ItemData {
		String name;
		int carrot, star;
		int status;
		String event;
	}

	/**
	 * Input stream whose skip keeps going until n bytes are skipped or the stream ends.
	 */
	class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }
	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            // When the wrapped skip makes no progress, one byte is read: -1 ends the loop,
	            // otherwise it counts as one skipped byte. For example, with n = 10, skips of 4
	            // then 0 followed by a byte read give 5 so far, and the loop continues.
	            if (bytesSkipped == 0L) {
				  	int bytes = read();
				  	if (bytes < 0) {
				  		break;
				  	} else {
				  		bytesSkipped = 1; 
				  	}
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}
