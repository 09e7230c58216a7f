/*
 * Handles push messages from the GCM base service by sorting each message's "msg" text into gift,
 * acticon or plain text using marker substrings. A gift that arrives while the screen is off opens
 * a popup; otherwise a status-bar notification is posted. Both paths are gated by the "isPush"
 * flag in the package-named SharedPreferences, which onRegistered seeds next to the stored
 * registration id. "pushCnt" numbers notifications, "isActiconArrived" marks acticon arrivals, and
 * MyApp.isPushRefresh tells the app to refresh its address list.
 */
package bnw.project.wallpaper.buddycons;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import bnw.project.wallpaper.layout.MyApp;
import bnw.project.wallpaper.layout.PushPopup;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	@SuppressWarnings("unused")
	private static final String tag = "GCMIntentService";

	// ProjectID
	private static final String PROJECT_ID = "148381514450";

	/**
	 * Passes the fixed project id to the base service as its sender id.
	 */
	public GCMIntentService() {
		this(PROJECT_ID);
	}

	public GCMIntentService(String project_id) {
		super(project_id);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context context, Intent intent) {
		boolean isGift = false;
		boolean isActicon = false;

		// intent 확인
		String msg = intent.getStringExtra("msg");

		// A message without a "msg" extra is dropped. The gift marker is tested first, so text
		// holding both markers counts only as a gift.
		if (msg != null) {
			// 서버에서 발송한 푸시메시지를 처리하는 곳.
			if (msg.contains("^__^")) {
				// display gift
				isGift = true;
			} else if (msg.contains(":)")) {
				// The refresh flag is set even when isPush is false, because it is written before
				// the preference is read.
				isActicon = true;

				// 푸쉬받은 주소록 표시 갱신
				((MyApp) context.getApplicationContext()).isPushRefresh = true;
			}

			// 컬럼Setting값을 읽는다.
			SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			// The popup is shown only for gifts, only with push enabled, and only while the screen
			// is off: API 20 and up asks isInteractive, older versions isScreenOn. A gift that
			// arrives with the screen on falls through to the notification branch.
			if (isGift && common.getBoolean("isPush", true)
					&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && !pm.isScreenOn() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !pm.isInteractive())) {
				// 핸드폰이 잠금일때 OR 화면이 꺼져 있을때,, 배너 보여주기
				Intent popupIntent = new Intent(context, PushPopup.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The early return means this message gets no notification and no pushCnt
				// increment.
				msg += context.getResources().getString(R.string.now_confirm);
				popupIntent.putExtra("msg", msg);
				context.startActivity(popupIntent);
				return;
			} else if (common.getBoolean("isPush", true)) {
				// The "isPush" extra tells the settings screen why it opened: 1 for a gift, 2 for
				// an acticon, and absent for plain text.
				Intent settingsIntent = new Intent(context, BnWLiveWallpaperSettings.class);
				if (isGift) {
					settingsIntent.putExtra("isPush", 1);
				} else if (isActicon) {
					settingsIntent.putExtra("isPush", 2);
					SharedPreferences.Editor editor = common.edit();
					editor.putBoolean("isActiconArrived", true);
					editor.commit();
				}
				// The request code is the current time truncated to int, so PendingIntents made at
				// different moments don't match each other and each keeps its own extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), settingsIntent, 0);

				// The count read before the increment becomes the notification id: pushCnt 3 posts
				// id 3 and stores 4, so each message adds an entry instead of replacing the last
				// one.
				int cnt = common.getInt("pushCnt", 0);
				SharedPreferences.Editor editor = common.edit();
				editor.putInt("pushCnt", cnt + 1);
				editor.commit();

				// Above API 15 the framework builder adds BigTextStyle so long text expands; older
				// versions use the support builder with a ticker.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					Notification notification = new Notification.Builder(context).setContentTitle(getResources().getText(R.string.app_name))
							.setContentText(msg).setSmallIcon(R.drawable.icon).setStyle(new Notification.BigTextStyle().bigText(msg))
							.setVibrate(new long[] { 500, 300 }).setContentIntent(pendingIntent)
							.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131099649")).setAutoCancel(true).build();
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(cnt, notification);
				} else {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
					Notification notification = builder
							.setContentIntent(pendingIntent)
							.setSmallIcon(R.drawable.icon)
							.setTicker(getResources().getText(R.string.app_name))
							.setWhen(System.currentTimeMillis())
							.setVibrate(new long[] { 500, 300 })
							.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131099649"))
							.setAutoCancel(true)
							.setContentTitle(getResources().getText(R.string.app_name)).setContentText(msg).build();
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(cnt, notification);
				}
			}

		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		// 단말에서 에러가 발생했을 때 호출
		Log.d("GCMIntentService", "on_error. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// Writes to the same preferences file that onMessage reads.
		SharedPreferences common = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = common.edit();
		editor.putString("pushValue", regId);
		// Push display starts on; a later registration keeps the user's choice.
		if(!common.contains("isPush")) editor.putBoolean("isPush", true); // first setting
		editor.commit();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d("GCMIntentService", "onUnregistered. regId : " + regId);

	}
}
