// Stand-in for the Baidu push SDK's PushManager: startWork records the api key it got.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static String apiKey;

	// A missing api key starts nothing, as no push service would bind.
	public static void startWork(Context context, int loginType, String apiKey) {
		if (context != null && apiKey != null && !apiKey.isEmpty()) PushManager.apiKey = apiKey;
	}

	public static String getApiKey() { return apiKey; }
}
