/*
 * Stand-in for the KakaoTalk link SDK's message builder: an image and a web button as a
 * kakaolink:// link.
 */
package com.kakao.kakaolink;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {
	private final Uri.Builder link = new Uri.Builder().scheme("kakaolink").authority("send");

	KakaoTalkLinkMessageBuilder() {
	}

	public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) {
		link.appendQueryParameter("image", src).appendQueryParameter("width", "" + width).appendQueryParameter("height", "" + height);
		return this;
	}

	public KakaoTalkLinkMessageBuilder addWebButton(String text, String url) {
		link.appendQueryParameter("button", text).appendQueryParameter("url", url);
		return this;
	}

	String build() {
		return link.build().toString();
	}
}
