/*
 * Shows the photos of three categories as pages of six cells in a ViewPager and lets the user
 * open, add or delete them. getPurchasedData fills one list per category. Each list holds an add
 * entry first, then built-in photos and saved .tda files ordered by modification time, newest
 * first. The buttons choose menuType, and every change of category or list content recomputes
 * totalPage and calls setMyAdapter to rebuild the pager. MyPagerAdapter makes one two-column
 * GridView per page, and each MyBackAdapter fills its cells from bAddr[menuType] at page times six
 * plus the cell position.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class PhotoZoneActivity extends Activity {
    /**
     * This is the number of built-in photos per category. Their idx values 0 to 2 are read from
     * assets and cannot be deleted, while saved photos use idx 3 and up.
     */
    private final int[] totalPhoto = {3, 3, 3};
    private final int[] buttonId = {R.id.button_single, R.id.button_couple, R.id.button_party};
    private int menuType, curPage, totalPage, deleteIdx;
    private ViewPager viewPager;
    private SharedPreferences common;
    private MyPagerAdapter adapter;
    private BitmapFactory.Options options;
    /**
     * Holds one list per category, indexed by menuType. An entry idx of -1 is the add cell, a
     * value below totalPhoto is a built-in, and any other value is a saved file.
     */
    private Vector<BodyAddr>[] bAddr = new Vector[3];

    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApp) getApplicationContext();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_main);

        app.sendAnalasticJni("main_menu", "photozone", null);
        BaseActivity.setGlobalFont(this, (ViewGroup) findViewById(android.R.id.content));

        common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        options = new BitmapFactory.Options();
        // Decodes thumbnails at a quarter of their width and height, which is a sixteenth of the
        // pixels.
        options.inSampleSize = 4;

        int i;
        bAddr[0] = new Vector<>();
        bAddr[1] = new Vector<>();
        bAddr[2] = new Vector<>();
        getPurchasedData(0);
        getPurchasedData(1);
        getPurchasedData(2);

        // Each page holds six cells. For example, an add entry, 3 built-ins and 4 saved files make
        // 8 entries, and ceil(8/6) gives 2 pages. The add entry and built-ins cannot be removed,
        // so totalPage is at least 1 and the modulo in the pager never divides by zero.
        totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f);

        Button button;
        for (i = 0; i < 3; i++) {
            button = (Button) findViewById(buttonId[i]);
            button.setTag(new Integer(i));
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the current category does nothing. Otherwise the old button's
                    // colours are reset before menuType changes, since that button is found
                    // through menuType.
                    if (menuType != (Integer) v.getTag()) {
                        ((Button) findViewById(buttonId[menuType])).setBackgroundColor(MyUtils.getColor(PhotoZoneActivity.this, R.color.darkbrown_color));
                        ((Button) findViewById(buttonId[menuType])).setTextColor(MyUtils.getColor(PhotoZoneActivity.this, R.color.darkgray_color));
                        menuType = (Integer) v.getTag();
                        v.setBackgroundColor(MyUtils.getColor(PhotoZoneActivity.this, R.color.brown_color));
                        ((Button) v).setTextColor(Color.WHITE);
                        totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f);
                        curPage = 0;
                        setMyAdapter();
                    }
                }
            });
        }

        ((TextView) findViewById(R.id.text_page)).setText("1/" + totalPage);
        viewPager = (ViewPager) findViewById(R.id.backpager);
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                ((TextView) findViewById(R.id.text_page)).setText(((position % totalPage) + 1) + "/" + totalPage);
                // The pager holds three copies of the pages and keeps the user in the middle copy
                // so that swiping wraps around. With 2 pages, moving to position 1 jumps to 3 and
                // moving to 4 jumps to 2, without animation. Each jump calls this method again
                // with a middle position, which triggers no further jump.
                if (position < totalPage) {
                    viewPager.setCurrentItem(totalPage + position, false);
                } else if (position >= (totalPage * 2)) {
                    viewPager.setCurrentItem(position - totalPage, false);
                }
                curPage = position % totalPage;
            }
        });

        setMyAdapter();
    }

    private String getStr(int id) {
        return getResources().getString(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads all three lists from disk, and curPage is kept.
        if (resultCode == RESULT_OK) {
            getPurchasedData(0);
            getPurchasedData(1);
            getPurchasedData(2);

            totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f);
            setMyAdapter();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds one category's list from scratch, so calling it again does not duplicate entries.
     * Saved files are looked for at idx totalPhoto up to totalPhoto + 999, and only files that
     * exist are added, each with its modification time.
     */
    private void getPurchasedData(int sw) {
        bAddr[sw].clear();
        for (int i = 0; i < totalPhoto[sw]; i++) {
            BodyAddr r = new BodyAddr();
            r.idx = i;
            bAddr[sw].add(r);
        }

        for (int i = totalPhoto[sw]; i < 1000 + totalPhoto[sw]; i++) {
            File file = new File(app.THEME_PREF + "/photo" + sw + "_" + i + ".tda");
            if (file.exists()) {
                BodyAddr r = new BodyAddr();
                r.idx = i;
                r.time = file.lastModified();
                bAddr[sw].add(r);
            }
        }

        // Sorts by time, newer first. Collections.sort is stable, so entries with equal time keep
        // their order, which leaves the built-ins in idx order.
        Collections.sort(bAddr[sw], new Comparator<BodyAddr>() {
            @Override
            public int compare(BodyAddr arg0, BodyAddr arg1) {
                return arg0.time == arg1.time ? 0 : (arg0.time < arg1.time ? 1 : -1);
            }
        });

        // Added after sorting, so the add entry is always at position 0, the first cell of the
        // first page.
        BodyAddr r = new BodyAddr();
        r.idx = -1;
        bAddr[sw].add(0, r);
    }

    /**
     * pos is a position in bAddr[menuType], not a photo idx, and deleteIdx carries it into the
     * dialog callback. The add entry (-1) and the built-ins are refused before the question is
     * asked.
     */
    private void removePhotoData(int pos) {
        deleteIdx = pos;

        if (bAddr[menuType].get(deleteIdx).idx < totalPhoto[menuType]) {
            Toast.makeText(PhotoZoneActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this).setMessage(getStr(R.string.delete_question)).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int idx = bAddr[menuType].get(deleteIdx).idx;
                File file = new File(app.THEME_PREF + "/photo" + menuType + "_" + idx + ".tda");
                if (file.delete()) {
                    // The matching .dat file is removed only after the .tda file is gone, and the
                    // result of that delete is not checked.
                    new File(app.THEME_PREF + "/photo" + menuType + "_" + idx + ".dat").delete();
                    // update sharedpreference
                    String tmpStr = "photo" + menuType + "_" + idx;
                    // The preference photo<type>_<idx> may hold another key. If it does, that key
                    // is set to -1 and this one is emptied.
                    String sstr = common.getString(tmpStr, "");
                    if (sstr != null && sstr.length() > 0) {
                        SharedPreferences.Editor editor = common.edit();
                        editor.putString(tmpStr, "");
                        editor.putInt(sstr, -1);
                        editor.commit();
                    }

                    Toast.makeText(PhotoZoneActivity.this, getStr(R.string.done), Toast.LENGTH_SHORT).show();
                    // The list entry is removed only after the files are deleted. If curPage now
                    // lies past the last page, it moves back one. For example, with 7 entries and
                    // page 1 showing, one deletion leaves 6 entries and 1 page, so curPage drops
                    // to 0.
                    bAddr[menuType].remove(deleteIdx);

                    totalPage = (int) Math.ceil(bAddr[menuType].size() / 6.0f);
                    if (curPage >= totalPage) {
                        curPage--;
                    }
                    setMyAdapter();
                    ((TextView) findViewById(R.id.text_page)).setText(((curPage % totalPage) + 1) + "/" + totalPage);
                } else {
                    Toast.makeText(PhotoZoneActivity.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void setMyAdapter() {
        // Clearing the adapter first detaches the old pages before the new adapter creates its
        // own, and the pager then opens on the middle copy of curPage.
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

        @Override
        public int getCount() {
            // Three copies of the pages feed the wrap-around in onPageSelected.
            return totalPage * 3;
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            // This is the page number within the category; the grid's tag carries it to the click
            // listeners.
            final int i = position % totalPage;
            LinearLayout v = new LinearLayout(context);
            GridView gridView = new GridView(context);
            gridView.setNumColumns(2);

            MyBackAdapter itemAdapter = new MyBackAdapter(i);
            gridView.setAdapter(itemAdapter);

            gridView.setHorizontalScrollBarEnabled(false);
            gridView.setCacheColorHint(Color.TRANSPARENT);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            gridView.setLayoutParams(params);
            gridView.setVerticalSpacing(20);
            gridView.setTag(new Integer(i));

            v.addView(gridView);
            viewPager.addView(v, 0);
            gridView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> v, View vv, int pos, long arg3) {
                    int limitPage = 6;
                    // The list index is the page times six plus the cell, so page 1, cell 2 gives
                    // 8. Cells past the end of the list are ignored. The add entry opens the shop,
                    // and any other entry opens PhotoZoneMakeActivity with the photo's idx rather
                    // than its list index.
                    int idx = ((Integer) v.getTag()).intValue() * limitPage + pos;
                    if (idx < bAddr[menuType].size()) {
                        if (bAddr[menuType].get(idx).idx == -1) {
                            app.runShopActivity(PhotoZoneActivity.this, 3, menuType, app.isConnect);
                        } else {
                            Intent intent = new Intent(PhotoZoneActivity.this, PhotoZoneMakeActivity.class);
                            intent.putExtra("subject", menuType);
                            intent.putExtra("position", bAddr[menuType].get(idx).idx);
                            startActivity(intent);
                        }
                    }
                }
            });

            gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> v, View vv, int pos, long arg3) {
                    int limitPage = 6;
                    // Blank cells on the last page lie past the end of the list, so get throws and
                    // the catch ignores the press. Returning true stops a click from following the
                    // long press.
                    try {
                        int idx = ((Integer) v.getTag()).intValue() * limitPage + pos;
                        if (bAddr[menuType].get(idx).idx > -1)
                            removePhotoData(idx);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // The returned layout is the key the pager later passes to isViewFromObject and
            // destroyItem.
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

    public class MyBackAdapter extends BaseAdapter {
        private int page, maxSize;
        private List<WeakReference<View>> mRecycleList;

        public MyBackAdapter(int pageNo) {
            mRecycleList = new ArrayList<WeakReference<View>>();
            page = pageNo;

            // Every page but the last is full. The last page holds size % 6 entries, or 6 when
            // that is 0, so with 8 entries on 2 pages, page 1 gets 2.
            if (page < (totalPage - 1)) {
                maxSize = 6;
            } else {
                int remain = bAddr[menuType].size() % 6;

                if (bAddr[menuType].size() == 0)
                    maxSize = 0;
                else {
                    if (remain == 0)
                        maxSize = 6;
                    else
                        maxSize = remain;
                }
            }
        }

        @Override
        public int getCount() {
            // There are always six cells so that each page keeps the same grid, but cells at or
            // past maxSize get no image from getView.
            return 6;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void recycle() {
            // Only views that were given an image are recorded, and the weak references do not
            // keep dropped views alive.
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
            // The background is cleared for every cell, filled or not.
            MyUtils.setBackground(iv, null);
            if (position < maxSize) {
                // Built-ins come from the assets at data/photo<type>_<idx>.jpg and saved photos
                // from photo<type>_<idx>.tda under app.THEME_PREF, both scaled down by options. If
                // the asset cannot be opened, the trace is printed and the cell keeps whatever
                // image it had.
                int idx = bAddr[menuType].get(page * 6 + position).idx;
                if (idx == -1) {
                    iv.setImageResource(R.drawable.add);
                } else if (idx < totalPhoto[menuType]) {
                    try {
                        InputStream is = getAssets().open("data/photo" + menuType + "_" + idx + ".jpg");
                        iv.setImageBitmap(BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options));
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/photo" + menuType + "_" + idx + ".tda", options));

                mRecycleList.add(new WeakReference<View>(v));
            }
            return v;
        }
    }
}
