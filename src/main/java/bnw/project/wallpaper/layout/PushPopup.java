/*
 * Shows a push message passed in the intent over the lock screen, with two buttons. Confirm opens
 * BnWLiveWallpaperSettings with isPush set to 1 and closes the popup, while close only closes it.
 * Both buttons share the same press styling, and each keeps its own click action.
 */
package bnw.project.wallpaper.layout;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import bnw.project.wallpaper.buddycons.BnWLiveWallpaperSettings;
import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.BaseActivity;
import bnw.project.wallpaper.util.MyUtils;

public class PushPopup extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_popup);
		// These flags let the popup appear over the keyguard, dismiss the keyguard, and wake the
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		((TextView)findViewById(com.google.android.gms.R.id.text)).setText(getIntent().getStringExtra("msg"));		
		((Button)findViewById(R.id.confirm_btn)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press the button switches to buttonstroke_normal with brown text, and on
				// release to buttonstroke_pressed with white text.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button)v).setTextColor(MyUtils.getColor(PushPopup.this, R.color.brown_color));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button)v).setTextColor(Color.WHITE);
				}
				// Returning false keeps the event unconsumed, so the click listener still runs
				// after the release.
				return false;
			}			
		});
		((Button)findViewById(R.id.confirm_btn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PushPopup.this, BnWLiveWallpaperSettings.class);
				// The settings screen receives isPush=1, and finish then removes this popup from
				// the back stack.
				intent.putExtra("isPush", 1);
				startActivity(intent);
				finish();
			}
		});
		((Button)findViewById(R.id.close_btn)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same press and release styling as the confirm button.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.buttonstroke_normal);
					((Button)v).setTextColor(MyUtils.getColor(PushPopup.this, R.color.brown_color));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.buttonstroke_pressed);
					((Button)v).setTextColor(Color.WHITE);
				}
				return false;
			}			
		});
		((Button)findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closes the popup without opening any other screen.
				finish();
			}
		});
	}
}
