/*
 * Lets the user pick background images, either one image for single mode or one per slot for the
 * seven multi slots, and saves each choice to SharedPreferences under "Style"/"Style_s" or
 * "multiN"/"multiNs". A stored type of 0 means a user-made ".bdt" image in app.THEME_PREF. A type
 * t above 0 means category t-1 with an index: the bundled asset "data/back(t-1)_idx.jpg" when the
 * index is below totalBack, else a ".tda" file. getPurchasedData builds each category's list,
 * which a ViewPager shows four to a page in a two-column grid. Switching mode plays a two-half
 * flip (applyRotation, DisplayNextView, SwapViews), and each saved change sets app.refreshBack and
 * app.refreshMode.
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
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.BodyAddr;
import bnw.project.wallpaper.data.Rotation;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class BackActivity extends Activity {
	private MyApp app;
	/**
	 * screenType is 0 for single and 1 for multi, backType is the shown category (0 to 2),
	 * multiType is the chosen multi slot (0 to 6), curPage is the page within the category, and
	 * deleteIdx is the list position waiting for delete confirmation.
	 */
	private int screenType, backType, multiType, curPage, totalPage, deleteIdx, tmpSingleType, tmpSingleIdx;
	/**
	 * Count of bundled asset images per category; an index below this count is read from assets,
	 * any higher index from a ".tda" file.
	 */
	private final int[] totalBack = { 1, 1, 1 };
	/**
	 * The first two entries are the single and multi tabs, the next three are category buttons
	 * tagged 0 to 2, and the last opens the gallery with tag 3.
	 */
	private final int[] buttonId = { R.id.button_single,
			R.id.button_multi, R.id.button_pattern, R.id.button_illust,R.id.button_theme, R.id.button_gallery };
	private final int[] checkId = { R.id.multi_check1, R.id.multi_check2,R.id.multi_check3,
			R.id.multi_check4,	R.id.multi_check5,	R.id.multi_check6,	R.id.multi_check7 };
	private final int[] multiBtnId = { R.id.multi_btn1, R.id.multi_btn2,
			R.id.multi_btn3, R.id.multi_btn4, R.id.multi_btn5, R.id.multi_btn6, R.id.multi_btn7 };
	/**
	 * One list per category: position 0 is a placeholder with idx -1 (the shop tile), followed by
	 * image entries sorted by time.
	 */
	private Vector<BodyAddr>[] bAddr = new Vector[3];
	/**
	 * Shared decode options for all previews; it is set to inSampleSize 4 in onCreate.
	 */
	private BitmapFactory.Options options;
	private SharedPreferences common;
	private ViewPager viewPager;
	private MyPagerAdapter adapter;
	private HorizontalScrollView multiLayout;
	private LinearLayout singleLayout;
	private ViewGroup mContainer;
	private boolean isSingle;
	/**
	 * In-memory mirrors of each multi slot's saved type and index, which removeBackData checks to
	 * find slots that show a deleted image.
	 */
	private int[] tmpMultiType = new int[7], tmpMultiIdx = new int[7];
	private ImageView singleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MyApp) getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.back_main);
		app.sendAnalasticJni("main_menu", "background", null);
		BaseActivity.setGlobalFont(this,(ViewGroup)findViewById(android.R.id.content));
		
		common = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		options = new BitmapFactory.Options();
		// Sample size 4 decodes at a quarter of each dimension, so a 480x800 image becomes
		// 120x200.
		options.inSampleSize = 4;
		singleView = (ImageView) findViewById(R.id.single_btn);
		singleView.setScaleType(ScaleType.FIT_CENTER);
		// The defaults of type 1 and index 0 select the bundled asset back0_0.jpg.
		tmpSingleType = common.getInt("Style", 1);
		tmpSingleIdx = common.getInt("Style_s", 0);
		// When back.bdt cannot be decoded, the preview falls back to back0_0.jpg and the in-memory
		// type becomes 1, index 0, but nothing is written to preferences here.
		if (tmpSingleType == 0) {
			Options options = new Options();
			options.inSampleSize = 4;
			Bitmap tmpBm = BitmapFactory.decodeFile(app.THEME_PREF+"/back.bdt", options);
			if (tmpBm == null) {
				// The add drawable stays visible only if opening the asset below throws.
				singleView.setImageResource(R.drawable.add);
				try {
					InputStream is = getAssets().open("data/back0_0.jpg");
					singleView.setImageBitmap(BitmapFactory.decodeStream(is,
							new Rect(0, 0, 0, 0), options));
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				tmpSingleType = 1;
				tmpSingleIdx = 0;
			} else
				singleView.setImageBitmap(tmpBm);
		} else {
			// For example, Style 2 and Style_s 3 with totalBack[1] = 1 give 3 >= 1, so back1_3.tda
			// is read from THEME_PREF.
			if (tmpSingleIdx < totalBack[tmpSingleType - 1])
				try {
					InputStream is = getAssets().open("data/back"+ (tmpSingleType - 1)+ "_"+ tmpSingleIdx+ ".jpg");
					singleView.setImageBitmap(BitmapFactory.decodeStream(is,
							new Rect(0, 0, 0, 0), options));
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			else
				singleView.setImageBitmap(BitmapFactory.decodeFile(
						app.THEME_PREF + "/back"+ (tmpSingleType- 1)+ "_"+ tmpSingleIdx+ ".tda", options));

		}

		// Category 2 is the one shown first; each list must be built before totalPage is computed
		// from it.
		backType = 2;
		bAddr[0] = new Vector<BodyAddr>();
		bAddr[1] = new Vector<BodyAddr>();
		bAddr[2] = new Vector<BodyAddr>();
		getPurchasedData(0);
		getPurchasedData(1);
		getPurchasedData(2);
		// Four items per page, rounded up: 2 entries give 1 page and 5 give 2. Each list holds at
		// least the placeholder plus the bundled entries, so totalPage is at least 1.
		totalPage = (int) Math.ceil(bAddr[backType].size() / 4f);

		singleLayout = (LinearLayout) findViewById(R.id.layout_single);
		multiLayout = (HorizontalScrollView) findViewById(R.id.layout_multi);
		mContainer = (ViewGroup) findViewById(R.id.container);

		// screenType defaults to 0, so only the multi branch has to set it to match the restored
		// mode.
		isSingle = common.getBoolean("isSingle", true);
		if (isSingle) {
			multiLayout.setVisibility(View.GONE);
			((RTextView) findViewById(buttonId[0])).setBackgroundColor(MyUtils.getColor(this,R.color.brown_color));
			((RTextView) findViewById(buttonId[0])).setTextColor(Color.WHITE);
		} else {
			singleLayout.setVisibility(View.GONE);
			screenType = 1;
			((RTextView) findViewById(buttonId[1])).setBackgroundColor(MyUtils.getColor(this,R.color.brown_color));
			((RTextView) findViewById(buttonId[1])).setTextColor(Color.WHITE);
		}

		// Each multi slot follows the same decode and fallback rules as the single preview, and
		// the fallback is again only in memory.
		for (int i = 0; i < 7; ++i) {
			ImageView button = (ImageView) findViewById(multiBtnId[i]);
			button.setScaleType(ScaleType.FIT_XY);
			int type = common.getInt("multi" + i, 1);
			int multiIdx = common.getInt("multi" + i + "s", 0);
			tmpMultiType[i] = type;
			tmpMultiIdx[i] = multiIdx;
			if (type == 0) {
				Bitmap tmpBm = BitmapFactory.decodeFile(
						app.THEME_PREF + "/multiback" + i + ".bdt", options);
				if (tmpBm == null) {
					try {
						InputStream is = getAssets().open("data/back0_0.jpg");
						button.setImageBitmap(BitmapFactory.decodeStream(is,
								new Rect(0, 0, 0, 0), options));
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					tmpMultiType[i] = 1;
					tmpMultiIdx[i] = 0;
				} else
					button.setImageBitmap(tmpBm);
			} else {
				int index = type - 1;
				if (multiIdx < totalBack[index]) {
					try {
						InputStream is = getAssets().open("data/back" + index + "_" + multiIdx+ ".jpg");
						button.setImageBitmap(BitmapFactory.decodeStream(is,new Rect(0, 0, 0, 0), options));
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					button.setImageBitmap(BitmapFactory.decodeFile( app.THEME_PREF + "/back" + index + "_"+ multiIdx + ".tda", options));
			}
			// The tag carries the slot number; a click moves the brown highlight from the old
			// slot's check frame to the new one.
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (multiType != ((Integer) v.getTag()).intValue()) {
						((FrameLayout) findViewById(checkId[multiType]))
								.setBackgroundColor(Color.TRANSPARENT);
						multiType = ((Integer) v.getTag()).intValue();
						((FrameLayout) findViewById(checkId[multiType]))
								.setBackgroundColor(MyUtils.getColor(BackActivity.this,R.color.brown_color));
					}
				}
			});
		}

		// The mode tabs are tagged 0 and 1. Switching to multi flips with position 0, so SwapViews
		// shows the multi layout; switching to single flips with position -1.
		for (int i = 0; i < 2; ++i) {
			RTextView button = (RTextView) findViewById(buttonId[i]);
			button.setTag(new Integer(i));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (screenType != ((Integer) v.getTag()).intValue()) {
						((RTextView) findViewById(buttonId[screenType]))
								.setBackgroundColor(MyUtils.getColor(BackActivity.this,R.color.darkbrown_color));
						((RTextView) findViewById(buttonId[screenType]))
								.setTextColor(MyUtils.getColor(BackActivity.this,R.color.darkgray_color));
						screenType = ((Integer) v.getTag()).intValue();
						v.setBackgroundColor(MyUtils.getColor(BackActivity.this,R.color.brown_color));
						((RTextView) v).setTextColor(Color.WHITE);
						if (screenType == 1) {
							applyRotation(0, 0, -90);
							isSingle = false;
							// The warning shows on every switch to multi until "never show" stores
							// backWarning1 as true; the confirm button does nothing else.
							if (!common.getBoolean("backWarning1", false)) {
								new AlertDialog.Builder(BackActivity.this)
										.setTitle(getStr(R.string.warning_back_title))
										.setMessage(
												getStr(R.string.warning_back))
										.setPositiveButton(
												getStr(R.string.confirm),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												})
										.setNegativeButton(
												getStr(R.string.never_show),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														SharedPreferences.Editor cedit = common.edit();
														cedit.putBoolean(
																"backWarning1",
																true);
														cedit.commit();
													}
												}).show();
							}
						} else {
							applyRotation(-1, 0, 90);
							isSingle = true;
						}
						// The mode is saved and both refresh flags are raised on every actual tab
						// change.
						SharedPreferences.Editor cedit = common.edit();
						cedit.putBoolean("isSingle", isSingle);
						cedit.commit();
						app.refreshBack = true;
						app.refreshMode = true;

					}
				}
			});
		}
		// Buttons 2 to 5 get tags 0 to 3. Only the gallery button gets touch feedback, and its
		// listener returns false so the click listener still fires.
		for (int i = 2; i < 6; ++i) {
			RTextView button = (RTextView) findViewById(buttonId[i]);
			if(i==5) {
				button.setOnTouchListener(new OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(Color.WHITE);
							((RTextView) v).setTextColor(MyUtils.getColor(BackActivity.this,R.color.brown_color));
						}else if (event.getAction() == MotionEvent.ACTION_UP){
							v.setBackgroundColor(MyUtils.getColor(BackActivity.this,R.color.darkgray_color));
							((RTextView) v).setTextColor(MyUtils.getColor(BackActivity.this,R.color.lightbrown_color));
						}
						return false;
					}});
			}
			button.setTag(new Integer(i - 2));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tag 3 asks for an image with ACTION_GET_CONTENT and falls back to
					// ACTION_PICK if starting that throws; both use request code 1.
					if (((Integer) v.getTag()).intValue() == 3) {
						app.sendAnalasticJni("main_menu", "background",
								"gallery");
						try {
							Intent i = new Intent();
							i.setAction(Intent.ACTION_GET_CONTENT);
							i.addCategory(Intent.CATEGORY_OPENABLE);
							i.setType("image/*");
							startActivityForResult(i, 1);
						} catch (Exception e) {
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setType("image/*");
							BackActivity.this.startActivityForResult(i, 1);
						}
					} else if (backType != ((Integer) v.getTag()).intValue()) {
						((RTextView) findViewById(buttonId[backType+2]))
								.setBackgroundColor(MyUtils.getColor(BackActivity.this,R.color.darkgray_color));
						((RTextView) findViewById(buttonId[backType+ 2]))
								.setTextColor(MyUtils.getColor(BackActivity.this,R.color.lightbrown_color));
						// Changing category recomputes the page count, restarts at page 0 and
						// rebuilds the pager for the new list.
						backType = ((Integer) v.getTag()).intValue();
						v.setBackgroundColor(Color.WHITE);
						((RTextView) v).setTextColor(MyUtils.getColor(BackActivity.this,R.color.brown_color));
						totalPage = (int) Math.ceil(bAddr[backType].size() / 4f);
						curPage = 0;
						setMyAdapter();
					}
				}
			});
		}

		((TextView) findViewById(R.id.text_page)).setText("1/" + totalPage);

		// The pager must be assigned before setMyAdapter runs, because the adapter adds its pages
		// directly to viewPager.
		viewPager = (ViewPager) findViewById(R.id.backpager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// With totalPage 3 there are positions 0 to 8: selecting 2 shows "3/3" and jumps to 5,
			// and selecting 6 shows "1/3" and jumps to 3.
			public void onPageSelected(int position) {
				((TextView) findViewById(R.id.text_page)).setText((position
						% totalPage + 1)
						+ "/" + totalPage);
				// keep the pager inside the middle copy of the pages so it can scroll endlessly
				if (position < totalPage)
					viewPager.setCurrentItem(totalPage + position, false);
				else if (position >= totalPage * 2)
					viewPager.setCurrentItem(position - totalPage, false);
				curPage = position % totalPage;
			}
		});

		// setMyAdapter opens at totalPage + curPage, the first copy of the middle block.
		setMyAdapter();
	}
	
	private String getStr(int id) {
		return getResources().getString(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 returns the picked image, which is passed to BackMakeActivity as request 2.
		// Request 2 reloads the ".bdt" it produced. Request 10 rescans all lists.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Intent i = new Intent(this, BackMakeActivity.class);
				Uri imageUri = data.getData();
				i.putExtra("picuri", imageUri);
				// screenType and multiType tell BackMakeActivity whether it makes the single image
				// or the image for one slot.
				i.putExtra("screenType", screenType);
				i.putExtra("multiType", multiType);
				startActivityForResult(i, 2);
			} else if (requestCode == 2) {
				// Only Style is written to 0; Style_s keeps its old value because type 0 does not
				// read an index.
				if (screenType == 0) {
					Options options = new Options();
					options.inSampleSize = 4;
					singleView.setImageBitmap(BitmapFactory.decodeFile(
							app.THEME_PREF + "/back.bdt", options));
					tmpSingleType = 0;
					SharedPreferences.Editor cedit = common.edit();
					cedit.putInt("Style", tmpSingleType);
					cedit.commit();
					app.refreshBack = true;
					app.refreshMode = true;
				} else {
					Options options = new Options();
					options.inSampleSize = 4;
					((ImageView) findViewById(multiBtnId[multiType]))
							.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF+ "/multiback"+ multiType+ ".bdt", options));
					// The slot switches to its user-made multiback image, and only the slot's type
					// key is saved.
					tmpMultiType[multiType] = 0;
					SharedPreferences.Editor cedit = common.edit();
					cedit.putInt("multi" + multiType, tmpMultiType[multiType]);
					cedit.commit();
					app.refreshBack = true;
					app.refreshMode = true;
				}
			} else if (requestCode == 10) {
				getPurchasedData(0);
				getPurchasedData(1);
				getPurchasedData(2);
				totalPage = (int) Math.ceil(bAddr[backType].size() / 4f);
				setMyAdapter();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the list for category sw. It adds entries for the bundled indices, then adds every
	 * existing ".tda" file with its modification time, sorts by time with newest first, and puts
	 * the placeholder in front. The list is cleared first, so calling it again rebuilds rather
	 * than appends.
	 */
	private void getPurchasedData(int sw) {
		bAddr[sw].clear();
		for (int i = 0; i < totalBack[sw]; ++i) {
			BodyAddr r = new BodyAddr();
			r.idx = i;
			bAddr[sw].add(r);
		}

		// Index gaps are allowed; the probe checks indices totalBack to totalBack+999 one by one,
		// so files with higher indices are not listed.
		for (int i = totalBack[sw]; i < totalBack[sw] + 1000; ++i) {
			File file = new File(app.THEME_PREF + "/back" + sw + "_" + i+ ".tda");
			if (file.exists()) {
				BodyAddr r = new BodyAddr();
				r.idx = i;
				r.time = file.lastModified();
				bAddr[sw].add(r);
			}
		}
		Collections.sort(bAddr[sw], new Comparator<BodyAddr>() {
			@Override
			public int compare(BodyAddr o1, BodyAddr o2) {
				// A larger time sorts first. Collections.sort is stable, so entries with equal
				// times keep their insertion order.
				return o1.time == o2.time ? 0 : o1.time < o2.time ? 1 : -1;
			}
		});
		BodyAddr r = new BodyAddr();
		r.idx = -1;
		// The placeholder is inserted after sorting, so it always stays at position 0 whatever its
		// time.
		bAddr[sw].add(0, r);
	}

	/**
	 * First half of the flip, from start to end degrees about the container's center with an
	 * accelerating curve. When it ends, DisplayNextView hands the position to SwapViews, which
	 * swaps the layouts and plays the second half.
	 */
	private void applyRotation(int position, float start, float end) {
		final float centerX = mContainer.getWidth() / 2.0f;
		final float centerY = mContainer.getHeight() / 2.0f;
		final Rotation rotation = new Rotation(start, end, centerX,centerY, 310, true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		mContainer.startAnimation(rotation);
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting runs the swap and the second animation as a new message on the UI thread,
			// after the end callback of the first animation returns.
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

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotation rotation;

			// Callers pass 0 for multi and -1 for single. Each branch turns back from the edge-on
			// angle to 0 with a decelerating curve.
			if (mPosition > -1) {
				singleLayout.setVisibility(View.GONE);
				multiLayout.setVisibility(View.VISIBLE);
				multiLayout.requestFocus();
				rotation = new Rotation(90, 0, centerX, centerY, 310, false);
			} else {
				multiLayout.setVisibility(View.GONE);
				singleLayout.setVisibility(View.VISIBLE);
				singleLayout.requestFocus();
				rotation = new Rotation(-90, 0, centerX, centerY, 310, false);
			}

			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * pos is a position in the current category's list. Bundled entries, and the placeholder whose
	 * idx of -1 is also below totalBack, are refused with a toast. The position is kept in
	 * deleteIdx for the confirm callback.
	 */
	private void removeBackData(int pos) {
		deleteIdx = pos;
		if (bAddr[backType].get(deleteIdx).idx < totalBack[backType]) {
			Toast.makeText(this, getStr(R.string.failed_delete),Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
		.setMessage(getStr(R.string.delete_question))
		.setPositiveButton(getStr(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The list is read again at confirm time, so the entry is whatever sits at
						// deleteIdx when the user confirms.
						int idx = bAddr[backType].get(deleteIdx).idx;
						File file = new File(app.THEME_PREF + "/back"+ backType + "_" + idx+ ".tda");
						if (file.delete()) {
							// If the "backT_I" key holds a non-empty string, that key is cleared
							// and a preference named by that string is set to -1.
							String tmpStr = "back" + backType + "_" + idx;
							String sstr = common.getString(tmpStr, "");
							if (sstr != null && sstr.length() > 0) {
								SharedPreferences.Editor cedit = common.edit();
								cedit.putString(tmpStr, "");
								cedit.putInt(sstr, -1);
								cedit.commit();
							}
							Toast.makeText(BackActivity.this,getStr(R.string.done),Toast.LENGTH_SHORT).show();
							// A single or multi selection that points at the deleted image falls
							// back to back0_0.jpg, type 1, index 0, and is saved so.
							if (tmpSingleType > 0
									&& tmpSingleType - 1 == backType
									&& tmpSingleIdx == idx) {
								try {
									InputStream is = getAssets().open("data/back0_0.jpg");
									singleView.setImageBitmap(BitmapFactory.decodeStream(is,new Rect(0, 0, 0, 0), options));
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								tmpSingleType = 1;
								tmpSingleIdx = 0;
								common.edit().putInt("Style", tmpSingleType).putInt("Style_s", tmpSingleIdx).commit();
								app.refreshBack = true;
								app.refreshMode = true;
							}
							for (int i = 0; i < 7; ++i)
								if (tmpMultiType[i] > 0
										&& tmpMultiType[i] - 1 == backType
										&& tmpMultiIdx[i] == idx) {
									try {
										InputStream is = getAssets().open("data/back0_0.jpg");
										((ImageView) findViewById(multiBtnId[i])).setImageBitmap(BitmapFactory.decodeStream(is,new Rect(0, 0, 0, 0), options));
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									tmpMultiType[i] = 1;
									tmpMultiIdx[i] = 0;
									common.edit().putInt("multi" + i, tmpMultiType[i]).putInt("multi" + i + "s", tmpMultiIdx[i]).commit();
									app.refreshBack = true;
									app.refreshMode = true;
								}

							// For example, 5 entries on 2 pages with curPage 1: deleting one
							// leaves 4 entries and 1 page, so curPage steps back to 0.
							bAddr[backType].remove(deleteIdx);
							totalPage = (int) Math.ceil(bAddr[backType]
									.size() / 4f);
							if (curPage >= totalPage)
								--curPage;
							setMyAdapter();
							((TextView) findViewById(R.id.text_page))
									.setText((curPage
											% totalPage + 1)
											+ "/"
											+ totalPage);
						} else {
							Toast.makeText(BackActivity.this,
									getStr(R.string.failed_delete),
									Toast.LENGTH_SHORT).show();
						}
					}
				})
		.setNegativeButton(getStr(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				}).show();
	}

	/**
	 * Clearing the adapter first makes the pager drop its old pages, because every count and list
	 * comes from fields that may have changed. totalPage and curPage must be updated before this
	 * call.
	 */
	private void setMyAdapter() {
		viewPager.setAdapter(null);
		adapter = new MyPagerAdapter(this);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(totalPage + curPage);
	}
	
	public class MyPagerAdapter extends PagerAdapter {
		 private Context context;
		 
		 public MyPagerAdapter(Context context) {
		 this.context = context;
		 }
		 
		 // the pages are repeated three times for endless scrolling
		 public int getCount() {
		 // Three copies of the real pages let onPageSelected recenter on the middle copy in either
		 // direction.
		 return totalPage*3;
		 }
		 
		 public Object instantiateItem(ViewGroup pager, int position) {
			 // The position is reduced to a real page: with totalPage 2, position 3 becomes page
			 // 1.
			 position = position % totalPage;
		 
			 LinearLayout v = new LinearLayout(context);
			 GridView gridView=new GridView(context);
			 gridView.setNumColumns(2);
			 MyBackAdapter itemAdapter = new MyBackAdapter(position);
			 gridView.setAdapter(itemAdapter);
			 gridView.setVerticalScrollBarEnabled(false);
			 gridView.setCacheColorHint(Color.TRANSPARENT);
			 LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
			 params.gravity = Gravity.CENTER;
			 gridView.setLayoutParams(params);
			 gridView.setVerticalSpacing(20);
			 // The grid's tag holds the page number, so the listeners can turn a cell into a list
			 // index.
			 gridView.setTag(Integer.valueOf(position));
			 v.addView(gridView);
			 
			 viewPager.addView(v, 0);
			 gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> v, View vv, int pos, long id) {
						int limitPage = 4;
						// The list index is page * 4 + cell, so page 1, cell 2 gives 6. The size
						// check is needed because every page has four cells.
						int idx = ((Integer) v.getTag()).intValue()*limitPage + pos;
						if (idx < bAddr[backType].size()) {
							// The placeholder cell opens the shop with 2 - backType instead of
							// selecting an image.
							if (bAddr[backType].get(idx).idx == -1) {
								app.sendAnalasticJni("main_menu", "background","shop");
								app.runShopActivity(BackActivity.this, 1, 2 - backType,app.isConnect);
							} else {
								// The preview bitmap already decoded for the cell is reused for
								// the single or slot button without decoding again.
								Bitmap bm = ((BitmapDrawable) ((ImageView) vv.findViewById(R.id.full_img)).getDrawable()).getBitmap();
								if (screenType == 0) {
									app.sendAnalasticJni("main_menu","background", "single");
									singleView.setImageBitmap(bm);
									tmpSingleType = backType + 1;
									tmpSingleIdx = bAddr[backType].get(idx).idx;
									SharedPreferences.Editor cedit = common.edit();
									// Width 480 and Height 800 are written with every selection,
									// in the same commit as the style keys.
									cedit.putInt("Width", 480);
									cedit.putInt("Height", 800);
									cedit.putInt("Style", tmpSingleType);
									cedit.putInt("Style_s", tmpSingleIdx);
									cedit.commit();
									app.refreshBack = true;
									app.refreshMode = true;
								} else {
									app.sendAnalasticJni("main_menu","background", "multi_" + multiType);
									((ImageView) findViewById(multiBtnId[multiType]))
											.setImageBitmap(bm);
									// Storing backType + 1 keeps type 0 free for user-made images,
									// which matches the decode rule in onCreate.
									tmpMultiType[multiType] = backType + 1;
									tmpMultiIdx[multiType] = bAddr[backType].get(idx).idx;
									SharedPreferences.Editor cedit = common.edit();
									cedit.putInt("Width", 480);
									cedit.putInt("Height", 800);
									cedit.putInt("multi" + multiType,
											tmpMultiType[multiType]);
									cedit.putInt("multi" + multiType + "s",
											tmpMultiIdx[multiType]);
									cedit.commit();
									app.refreshBack = true;
									app.refreshMode = true;
								}
							}
						}
					}
				});
			 	gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> v, View vv, int pos, long id) {
						// On an empty cell past the list's end, get throws and the catch absorbs
						// it. Returning true consumes the long press, so no click follows.
						try {
							int limitPage = 4;
							int idx = ((Integer) v.getTag()).intValue()*limitPage + pos;
							if (bAddr[backType].get(idx).idx > -1)
								removeBackData(idx);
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
	
	/**
	 * Fills one page's four grid cells from the current category's list.
	 */
	public class MyBackAdapter extends BaseAdapter {
		private int page,maxSize;
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		
		public MyBackAdapter(int s) {
			page = s;
			// Full pages get 4 items and the last page gets the remainder. For example, with 6
			// entries and 2 pages, page 0 shows 4 and page 1 shows 2.
			if(page<totalPage-1) maxSize = 4;
			else { 
				int remain = bAddr[backType].size()%4;
				if(bAddr[backType].size()==0) maxSize = 0;
				else
				maxSize = remain==0?4:remain;
			}
		}
		
		public int getCount() {
			// The count is always four so every page has the same grid; cells at or past maxSize
			// are left without an image.
			return 4;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Passes each view that getView filled to RecycleUtils.recursiveRecycle.
		 */
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				RecycleUtils.recursiveRecycle(ref.get());
			}
		}

		/**
		 * Reuses convertView when given and clears its background. It then sets the cell image by
		 * idx: the add drawable for -1, the asset for bundled indices, otherwise the ".tda" file.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_shop_item, null);
			}
			ImageView iv = (ImageView) v.findViewById(R.id.full_img);
			MyUtils.setBackground(iv, null);
			if(position<maxSize) {
			int idx = bAddr[backType].get(page*4+position).idx;
			if (idx == -1)
				iv.setImageResource(R.drawable.add);
			else if (idx < totalBack[backType]) {
				try {
					InputStream is = getAssets().open("data/back" + backType+ "_" + idx + ".jpg");
					iv.setImageBitmap(BitmapFactory.decodeStream(is,new Rect(0, 0, 0, 0), options));
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else
				iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/back"+ backType + "_" + idx + ".tda", options));

			// Only filled cells are recorded, and weak references let the recorded views still be
			// garbage collected.
			mRecycleList.add(new WeakReference<View>(v));
			}
			return v;
		}
	}

}
