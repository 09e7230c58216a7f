/*
 * Stand-in for the KakaoTalk link SDK: a message is handed to KakaoTalk as the kakaolink:// link
 * that its builder makes; with no KakaoTalk on the device, nothing opens it.
 */
package com.kakao.kakaolink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class KakaoLink {
	private KakaoLink() {
	}

	public static KakaoLink getKakaoLink(Context context) {
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(builder.build()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.i("KakaoLink", "KakaoTalk is not installed");
		}
	}
}
