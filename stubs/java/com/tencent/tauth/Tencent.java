// Stand-in for the QQ SDK's Tencent: shareToQQ starts QQ, for a result, with an intent carrying the share params.
package com.tencent.tauth;

import android.app.Activity;
import android.content.*;
import android.os.Bundle;

public class Tencent {
	public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
	public static final int REQUEST_QQ_SHARE = 10103;
	private final String appId;
	private Tencent(String appId) { this.appId = appId; }
	public static Tencent createInstance(String appId, Context context) { return new Tencent(appId); }

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(ACTION_SHARE).putExtras(params)
				.putExtra("appId", appId).putExtra("key_action", "action_share").putExtra("action", "shareToQQ");
		try {
			activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
		} catch (ActivityNotFoundException e) {
			listener.onError(new UiError(-1, "QQ is not installed", null));
		}
	}
}
