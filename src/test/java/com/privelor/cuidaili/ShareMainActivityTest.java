/*
 * Tests sharing from ShareMainActivity, opened from the main menu through LoginActivityTest's
 * helpers, whose click returns the intent a click started. It checks the Kakao, WeChat and QQ
 * intents for the share text and the download link. The WeChat and QQ success answers are fed
 * back, and each must raise the user's points, read both from the app and from check_user_state.
 */
package com.privelor.cuidaili;

import static com.privelor.cuidaili.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.privelor.cuidaili.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareMainActivityTest extends AppTestBase {
	/**
	 * The download link the messages must carry.
	 */
	static final String LINK = "http://home.share-site.example/download.php";

	/**
	 * The points the backend holds for user 1, as check_user_state reports them.
	 */
	static int backendPoints() throws Exception {
		return post("check_user_state.php", "usr_id", "1").getJSONObject("retval").getJSONObject("user_info").getInt("point");
	}

	/** WeChat's "sent" answer to the request, sent back to the app's WXEntryActivity through the SDK's own channel. */
	static Intent wechatAnswer(SendMessageToWX.Req req) {
		// errCode 0 is the SDK's success code. The transaction is copied from the request so the
		// answer pairs with the request the app sent.
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = 0;
		resp.transaction = req.transaction;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		// The answer is addressed to the app's own package. The intent it produces is taken from
		// the shadow application and handed to WXEntryActivity by the test.
		args.targetPkgName = app().getPackageName();
		args.content = "weixin://sendresp?appid=" + Constant.WECHAT_APP_ID;
		MMessageActV2.send(app(), args);
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void share_kakaoMessage_wechatAndQqAnswersChargePoints() throws Exception {
		signIn();
		ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.activity.SplashActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		// A fake Kakao activity with a VIEW filter for the kakaolink scheme gives the app's intent
		// a handler to resolve to.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(talk);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(talk, filter);
		ShareMainActivity share = start(ShareMainActivity.class, menu(main(), R.id.btnSharing));
		String text = share.getString(R.string.share_str);
		Uri kakao = click(share, R.id.btnKakao).getData();
		assertEquals("kakaolink", kakao.getScheme());
		// The msg parameter is a JSON array whose entry 0 holds the text and entry 2 the link.
		JSONArray msg = new JSONArray(kakao.getQueryParameter("msg"));
		assertEquals(text, msg.getJSONObject(0).getString("text"));
		assertEquals(LINK, msg.getJSONObject(2).getString("url"));

		Intent wx = click(share, R.id.btnWechat);
		assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
		// The request is rebuilt from the started intent's extras to check the description and the
		// web page URL.
		SendMessageToWX.Req req = new SendMessageToWX.Req(wx.getExtras());
		assertEquals(text, req.message.description);
		assertEquals(LINK, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// Building WXEntryActivity with the answer delivers it; the points must then reach 105 in
		// the app and in the backend.
		Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(req)).setup();
		waitFor(() -> "105".equals(app().getUserPoint()));
		assertEquals(105, backendPoints());

		Intent qq = click(share, R.id.btnQq);
		assertEquals(Tencent.ACTION_SHARE, qq.getAction());
		// These extras mark a completed QQ share, and the result raises the points from 105 to
		// 110.
		shadowOf(share).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("key_action", "action_share").putExtra("action", "shareToQQ").putExtra("result", "complete"));
		waitFor(() -> "110".equals(app().getUserPoint()));
		assertEquals(110, backendPoints());

		// A cancelled share comes back with no intent: nothing is charged, and the screen stays.
		shadowOf(share).receiveResult(click(share, R.id.btnQq), Activity.RESULT_CANCELED, null);
		assertEquals(110, backendPoints());
	}
}
