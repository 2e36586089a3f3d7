package com.privelor.cuidaili.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privelor.cuidaili.Constant;
import com.privelor.cuidaili.WechatListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this activity with the answer to a request sent by the app; the share's result
 * code goes on to the screen that shared.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static WechatListener shareActivity;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID, false);
		// An intent WeChat did not send brings no answer, so nothing would ever close the screen.
		if (!api.handleIntent(getIntent(), this))
			finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!api.handleIntent(intent, this))
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (shareActivity != null)
			shareActivity.wechat_callback(resp.errCode);
		finish();
	}
}
