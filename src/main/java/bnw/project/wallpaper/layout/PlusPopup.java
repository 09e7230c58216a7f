/*
 * Claims a plus reward without a layout of its own. On creation it posts the stored seq and the
 * intent's idx to the server on a worker thread, and the handler shows the result on the main
 * thread. An empty reply shows a star_not_yet toast and closes the activity. Any other reply sets
 * a cooldown time, adds 50 stars through saveGameData, and shows a reward dialog that closes the
 * activity when dismissed.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import bnw.project.wallpaper.buddycons.R;
import bnw.project.wallpaper.util.HTTPConnector;
import bnw.project.wallpaper.util.LoadingDialog;

import com.loopj.android.http.RequestParams;

public class PlusPopup extends Activity {
	MyApp app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (MyApp)getApplicationContext();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LoadingDialog.show(this, 0);
		new Thread(){
			public void run(){
				SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				String result;
				RequestParams params = new RequestParams();
				// Uses the seq saved in the package preferences, or an empty string if none has
				// been stored.
				params.put("seq", common.getString("seq", ""));
				params.put("idx", getIntent().getIntExtra("idx", 0));
				result = HTTPConnector.send(app.infoUrl+"send_plus_star.php", params);								
				// Any reply that is not empty counts as success; its content is never parsed.
				if(result.length() == 0)
					handler.sendEmptyMessage(100);
				else
					handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}	

	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// If the activity is already finishing when the reply arrives, the reply is dropped,
			// so no dialog is shown on a closing window.
			if(!isFinishing()){
				LoadingDialog.dismiss();
				if(msg.what == 100){
					Toast.makeText(PlusPopup.this, getResources().getString(R.string.star_not_yet), Toast.LENGTH_SHORT).show();
					finish();
				}else{
					int idx = getIntent().getIntExtra("idx", 0);
					SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = common.edit();
					// For idx 2 the key is "plus2Time" and the value is now plus 12 hours in
					// milliseconds; the next claim for that idx is timed against it.
					editor.putLong("plus"+idx+"Time", System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);
					// commit writes synchronously before the reward is granted.
					editor.commit();
					app.saveGameData(50);
										
					new AlertDialog.Builder(PlusPopup.this).setMessage(getResources().getString(R.string.plus_reward)).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
				}
			}
		}
	};
}
