package com.privelor.cuidaili;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The listener ShareMainActivity hands to Tencent.shareToQQ. QQ's answer also comes back to
 * ShareMainActivity.onActivityResult, which charges the share points, so here it is only logged.
 */
public class BaseApiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		Log.d("BaseApiListener", "complete: " + response);
	}

	@Override
	public void onError(UiError e) {
		Log.e("BaseApiListener", "error: " + e);
	}

	@Override
	public void onCancel() {
		Log.d("BaseApiListener", "cancel");
	}
}
