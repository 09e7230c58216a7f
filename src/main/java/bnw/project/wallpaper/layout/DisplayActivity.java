/*
 * Runs a full-screen settings screen that previews the wallpaper layout in a scaled-down
 * DisplayView and saves each choice to the package's private SharedPreferences. onCreate builds
 * two grid dialogs, one for slot contents and one for the fixed icon. It then restores the stored
 * settings into the widgets and the preview, and attaches most change listeners only after that,
 * so restoring does not write anything back. Each handler commits its key, mirrors the value into
 * MyApp fields and raises refresh flags there. The Handler field runs three jobs on the main
 * thread: opening the slot dialog, recomputing the custom touch range, and closing the loading
 * dialog after a background download.
 */
package bnw.project.wallpaper.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.ColorPickerDialog;
import bnw.project.wallpaper.util.LoadingDialog;
import bnw.project.wallpaper.util.MyUtils;
import bnw.project.wallpaper.util.RTextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the toggle, download, fixed-icon and refresh buttons, and as
 * the color picker's callback; onClick tells them apart by view id.
 */
public class DisplayActivity extends BaseActivity implements ColorPickerDialog.OnColorPickedListener, OnClickListener
{
	/**
	 * Application object; besides the preferences, this screen writes limits, modes and refresh
	 * flags into its fields.
	 */
	private MyApp app; 
	/**
	 * Assigned in onCreate after both dialogs are built; the listeners only read it when they
	 * fire, so that later assignment is still in time.
	 */
	private SharedPreferences common;
	private int windowCnt;
	private DisplayView dv;
	private AlertDialog dlg;
	private AlertDialog iconDlg;
	private ImageAdapter adapter;
	/**
	 * Number of active slots, 1..6; menuCnt - 1 indexes slotButtonId, so only that range maps to a
	 * button.
	 */
	private int menuCnt;
	private boolean isEngine;
	private boolean isPush;
	private boolean isEvent;
	private boolean isName;
	private boolean isFlying;
	private boolean isOneTouch;
	private int curColor;
	/**
	 * Selected tab, 0..2, indexing buttonId; it starts at 0, matching the first tab that onCreate
	 * colors as active.
	 */
	private int menuType;
	private final int[] buttonId = {R.id.button_char, R.id.button_popup, R.id.button_etc};
	/**
	 * The button at index i selects a slot count of i + 1, through the tag set in onCreate.
	 */
	private final int[] slotButtonId = {R.id.radio4, R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8, R.id.radio9};
	/**
	 * Labels for the eight ImageAdapter entries; its length is that adapter's count, and entry p
	 * pairs with the asset data/option<p>.png.
	 */
	private final int[] icon_name = {R.string.fixed, R.string.calling, R.string.sms, R.string.home, R.string.game, 
	        R.string.acticon, R.string.between, R.string.whatsapp};
	/**
	 * Slot whose content is being chosen; handler message 0 sets it just before the slot dialog
	 * opens, and that dialog's item click reads it.
	 */
	private int selected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		app = (MyApp) getApplicationContext();
		
		super.onCreate(savedInstanceState);

		// Both window requests come before setContentView, since window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.display);
		
		dv = new DisplayView(this);
		((LinearLayout) findViewById(R.id.layout)).addView(dv);

		// Shrinks the preview to 60% around its own center over 200 ms; setFillAfter keeps the
		// scaled size after the animation ends, so the preview stays at 0.6.
		ScaleAnimation r = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		r.setDuration(200);
		r.setFillAfter(true);
		dv.startAnimation(r);

		// Grid for choosing what a slot shows; it is wrapped in dlg below and reused each time a
		// slot is picked.
		GridView gv = new GridView(this);
		gv.setNumColumns(3);
		gv.setVerticalSpacing(10);
		gv.setGravity(Gravity.CENTER);
		gv.setBackgroundColor(Color.rgb(237, 222, 186));
		adapter = new ImageAdapter();
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				SharedPreferences.Editor editor = common.edit();
				// selected is 0-based, so slot 0 is stored under "slot1". This matches the reads
				// in onCreate. position is an ImageAdapter position, 0..7.
				editor.putInt("slot" + (selected + 1), position);
				editor.commit();
				// Besides the preference, the popup and mode refresh flags are raised in app.
				app.refreshPopup = true;
				app.refreshMode = true;
				
				// Updates the preview at once, so it matches the value just committed.
				dv.setSlots(selected, position);
				// Any exception from dismissing is printed and ignored, so the selection already
				// saved is kept.
				try
				{
					if (dlg != null && dlg.isShowing())
						dlg.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		dlg = new AlertDialog.Builder(this).setView(gv).create();

		// gv is reused for a second, four-column grid that backs the fixed-icon dialog.
		gv = new GridView(this);
		gv.setNumColumns(4);
		gv.setGravity(Gravity.CENTER);
		gv.setBackgroundColor(Color.rgb(237, 222, 186));
		IconAdapter iconAdapter = new IconAdapter();
		gv.setAdapter(iconAdapter);
		gv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3)
			{
				((ImageView) findViewById(R.id.fixicon_img))
						.setImageBitmap(((BitmapDrawable) ((ImageView) v.findViewById(R.id.rowimg)).getDrawable())
								.getBitmap());

				SharedPreferences.Editor editor = common.edit();
				// position is the same index IconAdapter and onCreate use to build the asset name
				// data/fix_<position>.png, so the stored value reloads the same image.
				editor.putInt("fixIcon", position);
				editor.commit();

				app.refreshIcon = true;
				app.refreshMode = true;
				
				try
				{
					if (iconDlg != null && iconDlg.isShowing())
						iconDlg.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		iconDlg = new AlertDialog.Builder(this).setView(gv).create();

		common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		isName = common.getBoolean("Name", false);
		dv.setIsName(isName);
		// The box is set before its listener is attached in the next statement, so restoring the
		// saved value does not fire onCheckedChanged or rewrite the preference.
		if (isName == false)
			((CheckBox) findViewById(R.id.name_check)).setChecked(false);
		else
			((CheckBox) findViewById(R.id.name_check)).setChecked(true);
		((CheckBox) findViewById(R.id.name_check))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						SharedPreferences.Editor editor = common.edit();
						editor.putBoolean("Name", isChecked);
						editor.commit();
						app.isNaming = isChecked;
					}
				});

		// If the asset cannot be opened or decoded, the exception is swallowed and the image stays
		// as inflated.
		int fixIcon = common.getInt("fixIcon", 0);
		try
		{
			InputStream is = getAssets().open("data/fix_" + fixIcon + ".png");
			((ImageView) findViewById(R.id.fixicon_img)).setImageBitmap(BitmapFactory
							.decodeStream(is));
			is.close();
		}
		catch (Exception e)
		{
		}

		// Stored modes 0 and 1 check move1 and move2; any other value counts as custom mode and
		// shows the help text. These setChecked calls run before the group gets its listener, so
		// they neither queue message 1 nor recompute limits.
		int screenMode = common.getInt("screenMode", 0);
		dv.setCustomRange(common.getInt("limitX", 0),
				common.getInt("limitY", 0), common.getInt("limitW", 0),
				common.getInt("limitH", 0));
		dv.setScreenRange(screenMode);
		if (screenMode == 0)
			((RadioButton) findViewById(R.id.move1)).setChecked(true);
		else if (screenMode == 1)
			((RadioButton) findViewById(R.id.move2)).setChecked(true);
		else
		{
			((RadioButton) findViewById(R.id.move3)).setChecked(true);
			findViewById(R.id.help_txt).setVisibility(View.VISIBLE);
		}

		// Window holds 0, 1 or 2, as written by the RadioGroup1 listener; the default 1 checks
		// radio2, and any value other than 0 or 1 checks radio3.
		windowCnt = common.getInt("Window", 1);
		dv.setBarSize(windowCnt);
		if (windowCnt == 0)
			((RadioButton) findViewById(R.id.radio1)).setChecked(true);
		else if (windowCnt == 1)
			((RadioButton) findViewById(R.id.radio2)).setChecked(true);
		else
			((RadioButton) findViewById(R.id.radio3)).setChecked(true);

		menuCnt = common.getInt("menucnt", 6);
		dv.setMenuCnt(menuCnt);
		
		// With the defaults, slots 0..4 show entries 1..5 and slot 5 shows entry 0, so the six
		// slots start with six different entries.
		dv.setSlots(0, common.getInt("slot1", 1));
		dv.setSlots(1, common.getInt("slot2", 2));
		dv.setSlots(2, common.getInt("slot3", 3));
		dv.setSlots(3, common.getInt("slot4", 4));
		dv.setSlots(4, common.getInt("slot5", 5));
		dv.setSlots(5, common.getInt("slot6", 0));
		
		// Highlights the button for the stored slot count; with the default 6 this is
		// slotButtonId[5].
		findViewById(slotButtonId[menuCnt - 1]).setBackgroundResource(
				R.drawable.box_1);

		// -1 means no nameColor was saved; the color is then built from the Red, Green and Blue
		// keys, each defaulting to 0, which gives black.
		curColor = common.getInt("nameColor", -1);
		if (curColor == -1)
		{
			curColor = Color.rgb(common.getInt("Red", 0),
					common.getInt("Green", 0), common.getInt("Blue", 0));
		}
		dv.setColor(curColor);
		findViewById(R.id.color_check).setBackgroundColor(curColor);
		// Opens the picker; the result comes back through colorPicked, which saves it.
		findViewById(R.id.color_check).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ColorPickerDialog dialog = new ColorPickerDialog(
						DisplayActivity.this);
				dialog.setOnColorPickedListener(DisplayActivity.this);
				dialog.show();
			}
		});

		// Tab buttons carry their index as a tag; only the first starts in the active color,
		// matching menuType's initial 0.
		for (int i = 0; i < buttonId.length; i++)
		{
			RTextView button = (RTextView) findViewById(buttonId[i]);
			button.setTag(new Integer(i));
			if (i == 0)
				button.setBackgroundColor(MyUtils.getColor(this, R.color.brown_color));
			else
				button.setBackgroundColor(MyUtils.getColor(this, R.color.darkbrown_color));
			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the active tab does nothing. Otherwise the old tab, found through
					// menuType before it changes, is dimmed first, then menuType takes the new tag
					// and the new tab is highlighted. In the reverse order the newly chosen tab
					// would be the one dimmed.
					if (menuType != (Integer) v.getTag())
					{
						((RTextView) findViewById(buttonId[menuType]))
								.setBackgroundColor(MyUtils.getColor(DisplayActivity.this, R.color.darkbrown_color));
						((RTextView) findViewById(buttonId[menuType]))
								.setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.darkgray_color));
						menuType = (Integer) v.getTag();
						
						v.setBackgroundColor(MyUtils.getColor(DisplayActivity.this, R.color.brown_color));
						((RTextView) v).setTextColor(Color.WHITE);
						
						dv.setMenuType(menuType);
						// Tab 0 shows default_layout, tab 1 custom_layout and tab 2 etc_layout.
						// The help text appears only on tab 0, and only while the screen range is
						// 2.
						if (menuType == 0)
						{
							if (dv.getScreenRange() == 2)
								findViewById(R.id.help_txt).setVisibility(View.VISIBLE);
							findViewById(R.id.custom_layout).setVisibility(View.GONE);
							findViewById(R.id.etc_layout).setVisibility(View.GONE);
							findViewById(R.id.default_layout).setVisibility(
									View.VISIBLE);
						}
						else if (menuType == 1)
						{
							findViewById(R.id.help_txt).setVisibility(View.GONE);
							findViewById(R.id.default_layout).setVisibility(View.GONE);
							findViewById(R.id.etc_layout).setVisibility(View.GONE);
							findViewById(R.id.custom_layout).setVisibility(
									View.VISIBLE);
						}
						else if (menuType == 2)
						{
						    findViewById(R.id.help_txt).setVisibility(View.GONE);
						    findViewById(R.id.default_layout).setVisibility(View.GONE);
							findViewById(R.id.etc_layout).setVisibility(View.VISIBLE);
							findViewById(R.id.custom_layout).setVisibility(View.GONE);
						}
					}
				}
			});
		}

		// Only refreshes the preview; the checked-change listener above saves the value. On a tap
		// the box toggles first, so isChecked already holds the new state here.
		findViewById(R.id.name_check)
				.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dv.setIsName(((CheckBox) findViewById(R.id.name_check)).isChecked());
					}
				});

		((RadioGroup) findViewById(R.id.RadioGroup1))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// Maps the checked button to a stored index and a window scale in app:
						// radio1 gives 0 and 1.0, radio2 gives 1 and 1.2, radio3 gives 2 and 1.5.
						int sw = 0;

						if (checkedId == R.id.radio1)
						{
							sw = 0;
							app.windowSize = 1.0f;
						}
						else if (checkedId == R.id.radio2)
						{
							sw = 1;
							app.windowSize = 1.2f;
						}
						else if (checkedId == R.id.radio3)
						{
							sw = 2;
							app.windowSize = 1.5f;
						}
						SharedPreferences.Editor editor = common.edit();
						editor.putInt("Window", sw);
						editor.commit();
						dv.setBarSize(sw);
					}
				});

		((RadioGroup) findViewById(R.id.screenRadio))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// Maps move1, move2 and move3 to screen modes 0, 1 and 2. Only mode 2
						// shows the help text.
						int sw = 0;
						if (checkedId == R.id.move1)
							sw = 0;
						else if (checkedId == R.id.move2)
							sw = 1;
						else if (checkedId == R.id.move3)
						{
							sw = 2;
							// Queues message 1 instead of running it now, so the handler's
							// recomputation from the preview's current range runs after this
							// listener returns. It then overwrites the limits that the mode-2
							// branch below sets.
							handler.sendEmptyMessage(1);
						}
						
						if (sw == 2)
							findViewById(R.id.help_txt).setVisibility(View.VISIBLE);
						else
							findViewById(R.id.help_txt).setVisibility(View.GONE);

						SharedPreferences.Editor editor = common.edit();
						editor.putInt("screenMode", sw);
						editor.commit();
						
						app.screenMode = sw;
						// Modes 0 and 1 derive fixed limits from the canvas size held in app. For
						// a 480x800 canvas, mode 0 gives x 45..435 and y 500..600; mode 1 keeps x
						// and widens y to 150..600.
						if (app.screenMode == 0)
						{
							app.limitX1 = 45;
							app.limitX2 = app.canvasW - 45;
							app.limitY1 = app.canvasH - 300;
							app.limitY2 = app.canvasH - 200;
						}
						else if (app.screenMode == 1)
						{
							app.limitX1 = 45;
							app.limitX2 = app.canvasW - 45;
							app.limitY1 = 150;
							app.limitY2 = app.canvasH - 200;
						}
						else if (app.screenMode == 2)
						{
							// Custom mode reads a center (limitX, limitY) and half-extents
							// (limitW, limitH) in screen pixels and scales them to a 480x800
							// space. On a 1080x1920 screen, scaleX is about 0.444 and scaleY about
							// 0.417. With limitX 540, limitW 100, limitY 960 and limitH 200, the
							// casts truncate to x 195..284 and y 316..483.
							int scaleW = common.getInt("limitW", 0);
							int scaleH = common.getInt("limitH", 0);
							float scaleX = (float) 480 / getResources().getDisplayMetrics().widthPixels;
                            float scaleY = (float) 800 / getResources().getDisplayMetrics().heightPixels;
                            app.limitX1 = (int) ((common.getInt("limitX", 0) - scaleW) * scaleX);
                            app.limitY1 = (int) ((common.getInt("limitY", 0) - scaleH) * scaleY);
                            app.limitX2 = (int) ((common.getInt("limitX", 0) + scaleW) * scaleX);
                            app.limitY2 = (int) ((common.getInt("limitY", 0) + scaleH) * scaleY);
							// A limitW of 0 means no custom range has been saved yet, so the
							// preview's current range is stored, using the editor created above
							// and committing again.
							if (scaleW == 0)
							{
								Rect rect = dv.getCustomRange();
								editor.putInt("limitX", rect.left);
								editor.putInt("limitY", rect.top);
								editor.putInt("limitW", rect.right);
								editor.putInt("limitH", rect.bottom);
								editor.commit();
							}
						}
						
						dv.setScreenRange(sw);
					}
				});
		
		// Slot-count buttons are tagged 1..6; a tap changes how many slots the preview and app use
		// and raises the popup and mode refresh flags.
		for (int i = 0; i < slotButtonId.length; i++)
		{
			Button button = (Button) findViewById(slotButtonId[i]);
			button.setTag(new Integer(i + 1));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Uses the same old-then-new order as the tabs: the previous button is reset
					// through menuCnt before menuCnt takes the new count.
					if (menuCnt != (Integer) v.getTag()) {
						findViewById(slotButtonId[menuCnt - 1]).setBackgroundResource(
								R.drawable.box_2);
						menuCnt = (Integer) v.getTag();
						dv.setMenuCnt(menuCnt);
						findViewById(slotButtonId[menuCnt - 1]).setBackgroundResource(
								R.drawable.box_1);

						SharedPreferences.Editor editor = common.edit();
						editor.putInt("menucnt", menuCnt);
						editor.commit();
						app.menuCnt = menuCnt;

						app.refreshPopup = true;
						app.refreshMode = true;
					}
				}
			});
		}
		
		for (int i = 0; i < 1; i++)
		{
			Button button = (Button) findViewById(R.id.fixicon_btn);
			// Swaps the look on press and release only; the tap itself is handled by onClick.
			button.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						v.setBackgroundResource(R.drawable.buttonstroke_pressed);
						((Button) v).setTextColor(Color.WHITE);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						v.setBackgroundResource(R.drawable.buttonstroke_normal);
						((Button) v).setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.brown_color));
					}
					// Returning false leaves the event unconsumed, so the button's normal click
					// handling still runs and onClick is reached.
					return false;
				}
			});
			button.setOnClickListener(this);
		}
		
		// Download buttons get the same press styling and route their taps to onClick, where each
		// starts a background download.
		int[] subButtonId = new int[] {
		        R.id.down_clothes, R.id.down_back
		};
		
		for (int i = 0; i < 2; i++)
        {
            Button button = (Button) findViewById(subButtonId[i]);
            button.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundResource(R.drawable.buttonstroke_pressed);
                        ((Button) v).setTextColor(Color.WHITE);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        v.setBackgroundResource(R.drawable.buttonstroke_normal);
                        ((Button) v).setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.brown_color));
                    }
                    return false;
                }
            });
            button.setOnClickListener(this);
        }

		Button button = (Button) findViewById(R.id.btn_refresh);
		// Press styling for the refresh button; it also returns false so the click still reaches
		// onClick.
		button.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					v.setBackgroundResource(R.drawable.buttonpink_normal);
					((Button) v).setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.pink_color));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					v.setBackgroundResource(R.drawable.buttonpink_pressed);
					((Button) v).setTextColor(Color.WHITE);
				}
				return false;
			}
		});
		button.setOnClickListener(this);

		((Button) findViewById(R.id.flyinggame_on)).setOnClickListener(this);
		((Button) findViewById(R.id.flyinggame_off)).setOnClickListener(this);
		((Button) findViewById(R.id.push_on)).setOnClickListener(this);
        ((Button) findViewById(R.id.push_off)).setOnClickListener(this);
		((Button) findViewById(R.id.engine_on)).setOnClickListener(this);
		((Button) findViewById(R.id.engine_off)).setOnClickListener(this);
		((Button) findViewById(R.id.onetouch_on)).setOnClickListener(this);
		((Button) findViewById(R.id.onetouch_off)).setOnClickListener(this);

		// Restores the on/off states. Only the non-default state of each pair is restyled below;
		// the default state is left as the views were inflated.
		isFlying = common.getBoolean("Play", true);
		isPush = common.getBoolean("isPush", true);
		isEngine = common.getBoolean("isEngine", false);
		isOneTouch = common.getBoolean("isOneTouch", false);
		isEvent = common.getBoolean("isEvent", true);

		if (isFlying == false)
		{
			((Button) findViewById(R.id.flyinggame_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
			((Button) findViewById(R.id.flyinggame_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
			((Button) findViewById(R.id.flyinggame_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
			((Button) findViewById(R.id.flyinggame_off)).setTextColor(Color.WHITE);
		}
		
		if (isPush == false)
        {
            ((Button) findViewById(R.id.push_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
            ((Button) findViewById(R.id.push_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
            ((Button) findViewById(R.id.push_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
            ((Button) findViewById(R.id.push_off)).setTextColor(Color.WHITE);
        }
		
		if (isEngine == true)
		{
		    ((Button) findViewById(R.id.engine_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
			((Button) findViewById(R.id.engine_on)).setTextColor(Color.WHITE);
			((Button) findViewById(R.id.engine_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
			((Button) findViewById(R.id.engine_off)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
		}
		if (isOneTouch == true)
		{
		    ((Button) findViewById(R.id.onetouch_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
			((Button) findViewById(R.id.onetouch_on)).setTextColor(Color.WHITE);
			((Button) findViewById(R.id.onetouch_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
			((Button) findViewById(R.id.onetouch_off)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
		}
	}

	@Override
	protected void onDestroy()
	{
		// Releases the preview and the slot grid's collected views, then the whole window's view
		// tree, before the superclass teardown.
		dv.destroy();
		adapter.recycle();
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}
	
	@Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.fixicon_btn)
            iconDlg.show();
        else if (v.getId() == R.id.flyinggame_on)
        {
            // Every on/off branch acts only when the state actually changes, so a repeated tap on
            // the active side writes nothing.
            if (!isFlying)
            {
                isFlying = true;
                
                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("Play", isFlying);
                editor.commit();

                ((Button) findViewById(R.id.flyinggame_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.flyinggame_off)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.flyinggame_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.flyinggame_on)).setTextColor(Color.WHITE);

                // Only the flying setting is mirrored into app here; push, engine and one-touch
                // are only saved to the preferences.
                app.playMode = true;
            }
        }
        else if (v.getId() == R.id.flyinggame_off)
        {
            if (isFlying)
            {
                isFlying = false;
                
                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("Play", isFlying);
                editor.commit();

                ((Button) findViewById(R.id.flyinggame_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.flyinggame_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.flyinggame_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.flyinggame_off)).setTextColor(Color.WHITE);

                app.playMode = false;
            }
        }
        else if (v.getId() == R.id.push_on)
        {
            if (!isPush)
            {
                isPush = true;
                
                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("isPush", isPush);
                editor.commit();
                
                ((Button) findViewById(R.id.push_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.push_off)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.push_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.push_on)).setTextColor(Color.WHITE);
            }
        }
        else if (v.getId() == R.id.push_off)
        {
            if (isPush)
            {
                isPush = false;
                
                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("isPush", isPush);
                editor.commit();

                ((Button) findViewById(R.id.push_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.push_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.push_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.push_off)).setTextColor(Color.WHITE);
            }
        }
        else if (v.getId() == R.id.engine_on)
	    {
	        // Turning the engine on goes through a confirmation dialog; the field, the preference
	        // and the button look change only in the positive callback, and Cancel leaves
	        // everything as it was. Turning it off below takes effect at once.
	        if (!isEngine)
	        {
	            new AlertDialog.Builder(this)
                    .setTitle(getStr(R.string.warning_back_title))
                    .setMessage(getStr(R.string.engine_warning))
                    .setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isEngine = true;
                            
                            SharedPreferences.Editor editor = common.edit();
                            editor.putBoolean("isEngine", isEngine);
                            editor.commit();

                            ((Button) findViewById(R.id.engine_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
                            ((Button) findViewById(R.id.engine_off)).setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.gray_color));
                            ((Button) findViewById(R.id.engine_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                            ((Button) findViewById(R.id.engine_on)).setTextColor(Color.WHITE);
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
	    else if (v.getId() == R.id.engine_off)
	    {
	        if (isEngine)
	        {
	            isEngine = false;

                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("isEngine", isEngine);
                editor.commit();
                
                ((Button) findViewById(R.id.engine_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.engine_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.engine_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.engine_off)).setTextColor(Color.WHITE);
	        }
	    }
        else if (v.getId() == R.id.onetouch_on)
        {
            if (!isOneTouch)
            {
                // Same confirm-before-enable pattern as the engine switch, with its own warning
                // text.
                new AlertDialog.Builder(this)
                    .setTitle(getStr(R.string.warning_back_title))
                    .setMessage(getStr(R.string.onetouch_warning))
                    .setPositiveButton(getStr(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isOneTouch = true;
                            
                            SharedPreferences.Editor editor = common.edit();
                            editor.putBoolean("isOneTouch", isOneTouch);
                            editor.commit();

                            ((Button) findViewById(R.id.onetouch_off)).setBackgroundResource(R.drawable.buttonstroke_normal);
                            ((Button) findViewById(R.id.onetouch_off)).setTextColor(MyUtils.getColor(DisplayActivity.this, R.color.gray_color));
                            ((Button) findViewById(R.id.onetouch_on)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                            ((Button) findViewById(R.id.onetouch_on)).setTextColor(Color.WHITE);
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
        else if (v.getId() == R.id.onetouch_off)
        {
            if (isOneTouch)
            {
                isOneTouch = false;

                SharedPreferences.Editor editor = common.edit();
                editor.putBoolean("isOneTouch", isOneTouch);
                editor.commit();
                
                ((Button) findViewById(R.id.onetouch_on)).setBackgroundResource(R.drawable.buttonstroke_normal);
                ((Button) findViewById(R.id.onetouch_on)).setTextColor(MyUtils.getColor(this, R.color.gray_color));
                ((Button) findViewById(R.id.onetouch_off)).setBackgroundResource(R.drawable.buttonstroke_pressed);
                ((Button) findViewById(R.id.onetouch_off)).setTextColor(Color.WHITE);
            }
        }
        else if (v.getId() == R.id.btn_refresh)
        {
			// Raises all five refresh flags in app without saving anything to the preferences.
			app.refreshBack = true;
			app.refreshChar = true;
			app.refreshIcon = true;
			app.refreshPopup = true;
			app.refreshMode = true;
        }
        else if (v.getId() == R.id.down_clothes)
        {
            // Shows the loading dialog on the main thread, runs the download with type 0 on a new
            // thread, then posts message 2 so the dialog is closed back on the main thread.
            LoadingDialog.show(this, 1);
            new Thread() {
                @Override
                public void run() {
                    app.downloadAllData(DisplayActivity.this, 0);
                    handler.sendEmptyMessage(2);
                }
            }.start();
        }
        else if (v.getId() == R.id.down_back)
        {
            // Same as above with download type 1.
            LoadingDialog.show(this, 1);
            new Thread() {
                @Override
                public void run() {
                    app.downloadAllData(DisplayActivity.this, 1);
                    handler.sendEmptyMessage(2);
                }
            }.start();
        }
    }

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper, and messages sent from the download threads are handled there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 carries the slot index in its data bundle under "position". It is
				// stored before the dialog opens because the grid's item click saves the choice
				// under "slot" + (selected + 1).
				selected = msg.getData().getInt("position");
				dlg.show();
				break;
			case 1:
				// Message 1 saves the preview's current custom range: left and top act as the
				// center, right and bottom as half-extents, the same layout the screenRadio
				// listener reads back. Limits are scaled to 480x800 as there; for example, center
				// 540 with half-width 100 on a 1080-wide screen gives 195..284.
				Rect rect = dv.getCustomRange();
				SharedPreferences.Editor editor = common.edit();
				editor.putInt("limitX", rect.left);
				editor.putInt("limitY", rect.top);
				editor.putInt("limitW", rect.right);
				editor.putInt("limitH", rect.bottom);
				editor.commit();
				
				int scaleW = rect.right;
				int scaleH = rect.bottom;
				float scaleX = (float) 480 / getResources().getDisplayMetrics().widthPixels;
                float scaleY = (float) 800 / getResources().getDisplayMetrics().heightPixels;

                app.limitX1 = (int) ((rect.left - scaleW) * scaleX);
                app.limitY1 = (int) ((rect.top - scaleH) * scaleY);
                app.limitX2 = (int) ((rect.left + scaleW) * scaleX);
                app.limitY2 = (int) ((rect.top + scaleH) * scaleY);
				app.refreshMode = true;
				break;
			case 2:
				// Message 2 follows the end of either download thread.
				LoadingDialog.dismiss();
				break;
			}
		}
	};

	@Override
	public void colorPicked(int color) {
		findViewById(R.id.color_check).setBackgroundColor(color);
		curColor = color;
		dv.setColor(color);

		SharedPreferences.Editor editor = common.edit();
		editor.putInt("nameColor", curColor);
		editor.commit();

		app.refreshName = true;
		app.refreshMode = true;
	}

	private String getStr(int id) {
		return getResources().getString(id);
	}

	/**
	 * Feeds the slot-content grid with one cell per icon_name entry. Cell p shows the image from
	 * data/option<p>.png and its label in the asset font myfont.ttf, which is loaded once when the
	 * adapter is created.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		Typeface tp = Typeface.createFromAsset(getAssets(), "myfont.ttf");

		@Override
		public int getCount()
		{
			return icon_name.length;
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}
		
		/**
		 * Every getView call appends a weak reference, reused views included, so the list can hold
		 * the same view more than once; recycle walks all entries. A cleared reference yields
		 * null, which is passed on as is.
		 */
		private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				View view = ref.get();
				RecycleUtils.recursiveRecycle(view);
			}
		}

		@Override
		public View getView(int position, View child, ViewGroup parent)
		{
			// Inflates a row only when the grid offers no view to reuse.
			if (child == null)
			{
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				child = mInflater.inflate(R.layout.row_icon, null);
			}

			ImageView iv = (ImageView) child.findViewById(R.id.rowimg);
			iv.setScaleType(ScaleType.FIT_CENTER);

			TextView tv;
			tv = (TextView) child.findViewById(R.id.rowtxt);
			tv.setTypeface(tp);

			// When the asset cannot be opened, the exception is swallowed and a reused cell keeps
			// the image it showed before.
			try
			{
				InputStream is = getAssets().open("data/option" + position + ".png");
				iv.setImageBitmap(BitmapFactory.decodeStream(is));
				is.close();
			}
			catch (Exception e)
			{
			}

			tv.setText(getStr(icon_name[position]));
			mRecycleList.add(new WeakReference<View>(child));
			return child;
		}
	}
	
	/**
	 * Feeds the fixed-icon grid with 32 cells, cell p showing data/fix_<p>.png. The count is fixed
	 * here rather than taken from the assets, and a cell whose asset is missing shows no new
	 * image.
	 */
	public class IconAdapter extends BaseAdapter
    {
		@Override
        public int getCount()
        {
            return 32;
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }
        
        /**
         * Collects weak references to every view it binds, in the same way as ImageAdapter.
         */
        private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();
		public void recycle() {
			for (WeakReference<View> ref : mRecycleList) {
				View view = ref.get();
				RecycleUtils.recursiveRecycle(view);
			}
		}

        @Override
        public View getView(int position, View child, ViewGroup parent)
        {
            // Inflates a row_fixicon cell only when the grid offers no view to reuse.
            if (child == null)
            {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                child = mInflater.inflate(R.layout.row_fixicon, null);
            }

            ImageView iv = (ImageView) child.findViewById(R.id.rowimg);
            iv.setScaleType(ScaleType.FIT_CENTER);

            try
            {
                InputStream is = getAssets().open("data/fix_" + position + ".png");
                iv.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            }
            catch (Exception e)
            {
            }

			mRecycleList.add(new WeakReference<View>(child));

            return child;
        }
    }
}
