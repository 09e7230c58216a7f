/*
 * Shows three categories of acticon items, chosen by menuType 0, 1 or 2, as pages of six tiles in
 * a ViewPager, each page a two-column grid. getPurchasedData builds each category list from
 * built-in indices plus custom files under app.THEME_PREF, sorted newest first, with an idx -1 add
 * tile at the front. setMyAdapter rebuilds the pager whenever menuType, totalPage or curPage
 * changes; the pager holds three copies of the pages, and onPageSelected keeps it in the middle
 * copy so swiping wraps around. Tapping a tile opens the shop or ActiconMakeActivity, and a long
 * press deletes a custom item's files.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.BodyAddr;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.MyUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class ActiconActivity extends Activity {
	private MyApp app;

	private ViewPager viewPager;
	private MyPagerAdapter adapter;
	private int totalPage;
	private int curPage;

	private int menuType;
	/**
	 * Number of built-in items per category: indices below this come from drawable resources and
	 * can't be deleted, while higher indices come from files.
	 */
	private final int [] totalActicon = {1, 1, 1}; // acti0 = couple, acti1 = anniversary, acti2 = etc

	/**
	 * One list per category, indexed by menuType; totalPage and page contents are derived from
	 * bAddr[menuType].
	 */
	private Vector<BodyAddr> [] bAddr;
	
	private final int [] buttonId = {R.id.couple_btn, R.id.anniv_btn, R.id.etc_btn};
	
	/**
	 * The list position chosen for deletion, kept in a field because the confirm dialog's callback
	 * reads it later.
	 */
	private int deleteIdx;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp) getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acticon_list);

		BaseActivity.setGlobalFont(this, (ViewGroup) findViewById(android.R.id.content));

		bAddr = new Vector [3];
		bAddr[0] = new Vector<BodyAddr>();
		bAddr[1] = new Vector<BodyAddr>();
		bAddr[2] = new Vector<BodyAddr>();

		getPurchasedData(0); // get purchased acticon data couple
		getPurchasedData(1); // get purchased acticon data anniversary
		getPurchasedData(2); // get purchased acticon data etc
		

		// menuType is still 0 here. For example, 8 entries give ceil(8/6) = 2 pages. Each list
		// holds at least the add tile and one built-in, so totalPage is at least 1, which the
		// position % totalPage arithmetic relies on.
		totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f); // 한 페이지당 6개씩

		// 버튼클릭 이벤트처리
		((TextView) findViewById(R.id.text_page)).setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
    	for(int i = 0;i < 3;i++){
    		Button button = ((Button) findViewById(buttonId[i]));
    		// The tag carries the category index that the click handler compares with menuType.
    		button.setTag(new Integer(i));
    		if(i == 0) button.setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
    		else button.setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
    		
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Re-clicking the active category does nothing; otherwise the old button is
    				// dimmed, the new one is highlighted, and the pager is rebuilt from page 0 of
    				// the new list.
    				if(menuType != (Integer)v.getTag()){
    					((Button) findViewById(buttonId[menuType])).setBackgroundColor(MyUtils.getColor(ActiconActivity.this, R.color.darkbrown_color));
    					((Button) findViewById(buttonId[menuType])).setTextColor(MyUtils.getColor(ActiconActivity.this, R.color.darkgray_color));
    					
    					menuType = (Integer)v.getTag();
    					v.setBackgroundColor(MyUtils.getColor(ActiconActivity.this, R.color.brown_color));
    					((Button)v).setTextColor(Color.WHITE);
    					totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f); // 한 페이지당 6개씩
    					curPage = 0;
    					setMyAdapter();
    				}
    			}
    		});
    	}

		((TextView) findViewById(R.id.text_page)).setText("1/" + totalPage);

		viewPager = (ViewPager) findViewById(R.id.backpager);

		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int position) {
				((TextView) findViewById(R.id.text_page)).setText((position % totalPage + 1) + "/" + totalPage);

				// The adapter exposes three copies of the pages. With totalPage 2 there are six
				// positions: selecting 1 jumps to 3 and selecting 4 jumps to 2, both without
				// animation, so swiping can continue in either direction.
				if (position < totalPage) { // 양 끝까지 가면 안쪽 끝으로 이동
					viewPager.setCurrentItem(totalPage + position, false);
				} else if (position >= totalPage * 2) {
					viewPager.setCurrentItem(position - totalPage, false);
				}

				// The page within the current list, reused by setMyAdapter and the delete handler.
				curPage = position % totalPage;
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});
		setMyAdapter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 10 rescans all three categories and rebuilds. Any other OK result, including
			// request 1 used to open ActiconMakeActivity, closes this screen.
			if(requestCode == 10){
				getPurchasedData(0); // get purchased acticon data
				getPurchasedData(1); // get purchased acticon data
				getPurchasedData(2); // get purchased acticon data
				totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f); // 한 페이지당 6개씩
				setMyAdapter();
			}else{
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	private void getPurchasedData(int sw) { // get purchased acticon data
		int i;

		// Clearing first lets a rescan run without duplicating entries.
		bAddr[sw].clear();
		
		// Built-ins keep time 0, so the newest-first sort places them after any custom file with a
		// positive timestamp. The sort is stable, so built-ins keep their index order.
		for(i = 0;i < totalActicon[sw];i++){
			BodyAddr r = new BodyAddr();
			r.idx = i;
			bAddr[sw].add(r);
		}

		// Custom items are found by probing the next 1000 indices for acti{type}_{index}.tda, so
		// gaps in the numbering are tolerated, but indices past that range are not listed.
		for (i = totalActicon[sw]; i < totalActicon[sw] + 1000; i++) {
			File file = new File(app.THEME_PREF + "/acti" + sw + "_" + i + ".tda");
			if (file.exists()) {
				BodyAddr r = new BodyAddr();
				r.idx = i;
				r.time = file.lastModified();
				bAddr[sw].add(r);
			}
		}

		// 최신순으로 정렬
		Collections.sort(bAddr[sw], new Comparator<BodyAddr>() {
			public int compare(BodyAddr o1, BodyAddr o2) {
				// Returns 1 when o1 is older, which puts larger (newer) times first.
				return o1.time == o2.time ? 0 : o1.time < o2.time ? 1 : -1;
			}
		});

		// Inserted after sorting so the idx -1 add tile stays at position 0.
		BodyAddr r = new BodyAddr();
		r.idx = -1;
		bAddr[sw].add(0, r);
	}
	
	private String getStr(int id){
		return getResources().getString(id);
	}

	/**
	 * pos is the index into bAddr[menuType], not the item's idx.
	 */
	private void removeActiconData(int pos) {
		deleteIdx = pos;

		// Built-ins are refused with a toast; the long-press handler already filters out the add
		// tile.
		if(bAddr[menuType].get(deleteIdx).idx < totalActicon[menuType]){
			Toast.makeText(this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
		}else{
			new AlertDialog.Builder(this).setMessage(getStr(R.string.delete_question))
			.setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int idx = bAddr[menuType].get(deleteIdx).idx;
					
					File file = new File(app.THEME_PREF + "/acti" + menuType + "_" + idx + ".tda");
					// The .dat file is removed only after the .tda delete succeeds, since .tda is
					// the file getPurchasedData scans for.
					if (file.delete()) {
						file = new File(app.THEME_PREF + "/acti" + menuType + "_" + idx + ".dat");
						file.delete();
						Toast.makeText(ActiconActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
						bAddr[menuType].remove(deleteIdx);
						totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f); // 한 페이지당 6개씩
						// Pulls curPage back when the last page disappears. For example, 7 entries
						// on page 1 drop to 6, totalPage becomes 1, and curPage becomes 0.
						if (curPage >= totalPage)
							curPage--;
						setMyAdapter();
						((TextView) findViewById(R.id.text_page)).setText((curPage % totalPage + 1) + "/" + totalPage);
					} else {
						Toast.makeText(ActiconActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			}).show();
		}
	}

	private void setMyAdapter() {
		// Clearing the adapter first drops the existing page views, so every grid is rebuilt from
		// the current menuType and totalPage.
		viewPager.setAdapter(null);

		adapter = new MyPagerAdapter(this);
		viewPager.setAdapter(adapter);
		// totalPage + curPage is curPage's slot in the middle copy, the range onPageSelected keeps
		// the pager within.
		viewPager.setCurrentItem(totalPage + curPage);
	}

	public class MyPagerAdapter extends PagerAdapter {
		private Context context;

		public MyPagerAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			// Three copies of every page back the wrap-around scrolling.
			return totalPage * 3;
		}

		public Object instantiateItem(ViewGroup pager, int position) {
			// Maps any position in the three copies back to a page index from 0 to totalPage-1;
			// the grid tag stores it for the click handlers.
			int i = position % totalPage;

			LinearLayout v = new LinearLayout(context);

			GridView gridView = new GridView(context);
			gridView.setNumColumns(2);

			MyBackAdapter itemAdapter = new MyBackAdapter(i);
			gridView.setAdapter(itemAdapter);
			gridView.setHorizontalScrollBarEnabled(false);

			gridView.setCacheColorHint(0x00000000);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			gridView.setLayoutParams(params);

			gridView.setVerticalSpacing(20);

			gridView.setTag(i);
			v.addView(gridView);

			viewPager.addView(v, 0);

			gridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> v, View vv, int pos, long arg3) {
					int limitPage = 6;
					// The tile's list index is page × 6 + cell, so page 1, cell 2 gives 8. Cells
					// past the list end fail the size check and are ignored.
					final int idx = ((Integer) v.getTag()) * limitPage + pos;

					if (idx < bAddr[menuType].size()) {
						// The add tile opens the shop for this category; other tiles open the
						// editor with the category and the item idx.
						if (bAddr[menuType].get(idx).idx == -1) {
							// 다른 팩으로 구매함 하러감
							app.runShopActivity(ActiconActivity.this, 4, menuType, app.isConnect);
						} else {
							Intent intent = new Intent(ActiconActivity.this, ActiconMakeActivity.class);
							intent.putExtra("subject", menuType);
							intent.putExtra("position", bAddr[menuType].get(idx).idx);
							
							// The target id and name are forwarded only when this screen was
							// opened with an id.
							String targetId = getIntent().getStringExtra("id");
							if(targetId != null){
								intent.putExtra("id", targetId);
								intent.putExtra("name", getIntent().getStringExtra("name"));
							}
							
							startActivityForResult(intent, 1);
						}
					}
				}
			});

			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> v, View vv, int pos, long arg3) {
					// An empty cell past the list end makes get throw; the catch swallows that so
					// the press is still consumed.
					try {
						int limitPage = 6;
						int idx = ((Integer) v.getTag()) * limitPage + pos;
						if(bAddr[menuType].get(idx).idx > -1) removeActiconData(idx);
					} catch (Exception e) {

					}
					return true;
				}
			});

			return v;

		}

		public void destroyItem(ViewGroup pager, int position, Object view) {
			pager.removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	public class MyBackAdapter extends BaseAdapter {
		private int page;
		private int maxSize;

		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

		public MyBackAdapter(int s) {
			page = s;

			// Pages before the last are full. The last page holds size % 6 tiles, or 6 when the
			// size divides evenly; for example, 8 entries leave 2 tiles on the last page.
			if (page < totalPage - 1) {
				maxSize = 6;
			} else {
				int remain = bAddr[menuType].size() % 6;

				if (bAddr[menuType].size() == 0)
					maxSize = 0;
				else if (remain == 0)
					maxSize = 6;
				else
					maxSize = remain;
			}
		}

		/**
		 * The grid always has six cells so every page keeps the same layout; cells at or past
		 * maxSize stay blank.
		 */
		public int getCount() {
			return 6;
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
				v = vi.inflate(R.layout.row_shop_item, null);
			}

			ImageView iv = (ImageView) v.findViewById(R.id.full_img);
			// A reused convertView may still show an earlier image, so both the background and the
			// image are cleared first.
			MyUtils.setBackground(iv, null);
			iv.setImageDrawable(null);

			if (position < maxSize) {
				int idx;
				idx = bAddr[menuType].get(page * 6 + position).idx;

				// The image source follows idx: the add icon for -1, a drawable named
				// acti{type}_{idx}s for built-ins, or a .jpg decoded from THEME_PREF for custom
				// items.
				if (idx == -1) { // for adding acticon(select pack)
					iv.setImageResource(R.drawable.add);
				} else if(idx < totalActicon[menuType]){ // default acticon
					int resId = getResources().getIdentifier("acti" + menuType + "_" + idx + "s", "drawable", getPackageName());
					iv.setImageResource(resId);
				}else {// add custom acticon
					iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/acti" + menuType + "_" + idx + ".jpg"));
				}

				// Weak references let recycle() reach the filled views without keeping them alive.
				mRecycleList.add(new WeakReference<View>(v));
			}

			return v;
		}
	}
}
