/*
 * Lets the user pick, add or delete a face image and returns the choice to the caller as "idx" and
 * "gap" extras on the launching intent. The grid shows an add cell first, then fAddr. fAddr starts
 * with six built-in faces from assets; once loading ends, saved faces found on disk by a
 * background thread are prepended by the main-thread handler. Tapping the add cell runs an image
 * picker and then FaceMakeActivity, chained through onActivityResult. A long press on a saved face
 * deletes its files, its purchase record and its use in character slots. Back reports that nothing
 * was chosen and whether the caller's current face was deleted.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.data.FaceAddr;
import bnw.project.wallpaper.data.SaveAddr;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FaceListDialog extends Activity {
    /**
     * Supplies THEME_PREF, SD_PATH, the saved character list and saveCharData.
     */
    private MyApp app;
    /**
     * Saved faces are decoded at half width and height, so a 256x256 image becomes 128x128.
     */
    private BitmapFactory.Options options;
    /**
     * Order matches the grid shifted by one for the add cell; an idx below 6 marks a built-in
     * face.
     */
    private Vector<FaceAddr> fAddr = new Vector<FaceAddr>();
    /**
     * List position of the pending deletion, read later by the confirm callback.
     */
    private int deleteIdx;
    private boolean isDeleted;
    private MyFaceAdapter myFaceAdapter;
    /**
     * Face idx passed in by the caller, or -1 when none; deleting that face sets isDeleted.
     */
    private int oldIdx;
    /**
     * Forwarded to FaceMakeActivity, and turns off the back-key result in onKeyDown.
     */
    private boolean isProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (MyApp) this.getApplicationContext();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        isProfile = getIntent().getBooleanExtra("isProfile", false);
        oldIdx = getIntent().getIntExtra("idx", -1);

        // Built-ins 0 to 5 are in place before the scan starts, so the grid is usable while saved
        // faces load.
        for (int i = 0; i < 6; i++) {
            FaceAddr faceAddr = new FaceAddr();
            faceAddr.idx = i;
            fAddr.add(faceAddr);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(13);
        tv.setText(getStr(R.string.txt_delete));

        GridView faceGv = new GridView(this);
        myFaceAdapter = new MyFaceAdapter();

        faceGv.setAdapter(myFaceAdapter);
        faceGv.setNumColumns(3);
        faceGv.setHorizontalSpacing(5);
        faceGv.setVerticalSpacing(5);
        faceGv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        faceGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the add cell; every other position maps to fAddr at position - 1.
                if (position == 0) {
                    // On one device model, adding is refused with a message.
                    if (Build.MODEL.equals("E10i")) {
                        Toast.makeText(FaceListDialog.this, getStr(R.string.txt_etc_no_support), Toast.LENGTH_SHORT).show();
                    } else {
                        // This count includes the six built-in faces.
                        if (fAddr.size() < 1000) {
                            loadFaceIntent();
                        } else {
                            Toast.makeText(FaceListDialog.this, getStr(R.string.txt_etc_no_1000), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Intent intent = getIntent();
                    intent.putExtra("idx", fAddr.get(position - 1).idx);
                    intent.putExtra("gap", fAddr.get(position - 1).position);
                    intent.putExtra("isSelected", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Returning true consumes the press so no click follows; the add cell returns false and
        // gets normal handling.
        faceGv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    removeFaceData(position - 1);
                    return true;
                }
                return false;
            }
        });

        layout.addView(faceGv);
        layout.addView(tv);
        setContentView(layout);

        // Dismissed by the handler once the scan result arrives.
        LoadingDialog.show(this, 0);

        new Thread() {

            @Override
            public void run() {
                // Gathered here and handed to the main thread, which the grid reads on.
                Vector<FaceAddr> found = new Vector<FaceAddr>();
                // Saved faces live in slots 6 through 1005 as member<i>.fpg under THEME_PREF.
                for (int i = 6; i < 1006; i++) {
                    String filePath = app.THEME_PREF + "/member" + i + ".fpg";
                    File file = new File(filePath);
                    if (file.exists()) {
                        FaceAddr faceAddr = new FaceAddr();
                        faceAddr.idx = i;
                        faceAddr.time = file.lastModified();

                        try {
                            FileInputStream fis = new FileInputStream(filePath);
                            // The file's last byte is the face's gap, read through a signed byte
                            // cast, so 0xC8 gives -56; if the read fails, the gap is 0.
                            int length = fis.available();
                            fis.skip(length - 1);
                            faceAddr.position = (byte) fis.read();
                            fis.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            faceAddr.position = 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                            faceAddr.position = 0;
                        }

                        found.add(faceAddr);
                    }
                }

                // Newest first, ahead of the built-in faces. The sort is stable, so entries with
                // equal times keep their scan order.
                Collections.sort(found, new Comparator<FaceAddr>() {
                    public int compare(FaceAddr lhs, FaceAddr rhs) {
                        return (lhs.time == rhs.time) ? 0 : ((lhs.time < rhs.time) ? 1 : -1);
                    }
                });

                if (fAddr.size() == 0) {
                    loadFaceIntent();
                }
                // Hands the sorted list over as message 0.
                handler.obtainMessage(0, found).sendToTarget();
            }
        }.start();
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the activity has started finishing are dropped.
            if (!isFinishing()) {
                LoadingDialog.dismiss();
                // Inserted at index 0, so saved faces appear before the built-ins, newest first.
                fAddr.addAll(0, (Vector<FaceAddr>) msg.obj);
                myFaceAdapter.notifyDataSetChanged();
            }
        }
    };

    private void removeFaceData(int pos) {
        deleteIdx = pos;
        // Built-in faces cannot be deleted.
        if (fAddr.get(deleteIdx).idx < 6) {
            Toast.makeText(FaceListDialog.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(FaceListDialog.this).setMessage(getStr(R.string.delete_question)).setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    int idx = fAddr.get(deleteIdx).idx;
                    File file = new File(app.THEME_PREF + "/member" + idx + ".fpg");

                    // The SD_PATH copy is removed only after the theme copy is deleted; its own
                    // result is not checked.
                    if (file.delete()) {
                        new File(app.SD_PATH + "/member" + idx + ".fpg").delete();

                        if (idx == oldIdx) {
                            isDeleted = true;
                        }

                        // shopFace<idx> holds the name of another preference key; that key is set
                        // to -1 and the link is emptied.
                        String tmpStr = "shopFace" + idx;
                        SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        String sstr = common.getString(tmpStr, "");
                        if (sstr != null && sstr.length() > 0) // 구매한 얼굴인가에 대한 검사
                        {
                            SharedPreferences.Editor e = common.edit();
                            e.putString(tmpStr, "");
                            e.putInt(sstr, -1);
                            e.commit();
                        }

                        boolean changed = false;
                        // Character slots that used this face fall back to face 0, and the data is
                        // saved only if some slot changed.
                        for (int i = 0; i < app.saveAddr.size(); i++) {
                            SaveAddr saveAddr = app.saveAddr.get(i);
                            if (saveAddr.face == idx) {
                                saveAddr.face = 0;
                                changed = true;
                            }
                        }
                        if (changed) {
                            app.saveCharData(FaceListDialog.this);
                        }

                        // The list and grid change only after the file is gone; a failed delete
                        // leaves both as they were.
                        fAddr.remove(deleteIdx);
                        myFaceAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(FaceListDialog.this, getStr(R.string.failed_delete), Toast.LENGTH_SHORT).show();
                    }
                }
            }).setNegativeButton(getStr(R.string.cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    private String getStr(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks or edits are ignored and the grid stays open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 1: the picker returned an image URI, which goes to FaceMakeActivity for
                // editing.
                case 1:
                    Intent intent = new Intent(this, FaceMakeActivity.class);
                    intent.putExtra("picuri", data.getData());
                    intent.putExtra("isProfile", isProfile);
                    startActivityForResult(intent, 2);
                    break;
                case 2:
                    // Request 2: only when FaceMakeActivity reports a made face; its "pos" becomes
                    // the returned idx.
                    if (data.getBooleanExtra("isMake", false)) {
                        Intent tmpIntent = getIntent();
                        tmpIntent.putExtra("idx", data.getExtras().getInt("pos"));
                        tmpIntent.putExtra("gap", data.getExtras().getInt("gap"));
                        tmpIntent.putExtra("isSelected", true);
                        setResult(RESULT_OK, tmpIntent);
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // In profile mode, back falls through to the default handling, so no result is set here.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isProfile) {
            Intent intent = getIntent();
            intent.putExtra("isSelected", false);
            intent.putExtra("isDeleted", isDeleted);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Tries ACTION_GET_CONTENT for openable images; if starting it throws, it falls back to
     * ACTION_PICK. Both use request code 1.
     */
    private void loadFaceIntent() {
        try {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickerIntent.setType("image/*");
            FaceListDialog.this.startActivityForResult(pickerIntent, 1);
        } catch (Exception e) {
            Intent pickerIntent = new Intent(Intent.ACTION_PICK);
            pickerIntent.setType("image/*");
            FaceListDialog.this.startActivityForResult(pickerIntent, 1);
        }
    }

    public class MyFaceAdapter extends BaseAdapter {
        /**
         * Weak references to every view returned, so recycle can reach them without keeping them
         * alive; one entry is added per getView call, including reused views.
         */
        private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();


        public int getCount() {
            // One extra cell for the add button at position 0.
            return fAddr.size() + 1;
        }

        /**
         * Not used by the click handlers, which index fAddr directly.
         */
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
                LayoutInflater inflater = (LayoutInflater) FaceListDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row_face, null);
            }

            ImageView iv = (ImageView) v.findViewById(R.id.rowimg);
            // Reset on every call, because a recycled view may still carry CENTER_INSIDE from the
            // add cell.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);

            if (position == 0) {
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.plus);
                iv.setBackgroundResource(R.drawable.buttonshape_normal);
            } else {
                // Clears the button background a recycled add cell may have left behind.
                MyUtils.setBackground(iv, null);
                int idx = fAddr.get(position - 1).idx;

                if (idx < 6) {
                    try {
                        // Built-in faces are read from assets at full size; a failed open leaves
                        // whatever image the reused view already showed.
                        InputStream is = getAssets().open("data/face" + idx + ".png");
                        iv.setImageBitmap(BitmapFactory.decodeStream(is));
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Saved faces are decoded from their .fpg file at half size through options.
                    iv.setImageBitmap(BitmapFactory.decodeFile(app.THEME_PREF + "/member" + idx + ".fpg", options));
                }
            }


            mRecycleList.add(new WeakReference<View>(v));

            return v;
        }
    }
}
