// Stand-in for the Kakao SDK's KakaoLink: sendMessage views kakaolink://send?appPkg=<package>&msg=<message> (KakaoTalk).
package com.kakao.kakaolink;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import com.kakao.util.KakaoParameterException;

public class KakaoLink {
	private final String appPackage;
	private KakaoLink(String appPackage) { this.appPackage = appPackage; }

	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		if (context == null) throw new KakaoParameterException("a context is needed");
		return new KakaoLink(context.getPackageName());
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() { return new KakaoTalkLinkMessageBuilder(); }

	public void sendMessage(String message, Context context) throws KakaoParameterException {
		if (message == null || message.isEmpty()) throw new KakaoParameterException("the message is empty");
		Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
				.appendQueryParameter("appPkg", appPackage).appendQueryParameter("msg", message).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new KakaoParameterException("KakaoTalk is not installed");
		}
	}
}
