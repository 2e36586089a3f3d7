// Stand-in for the Baidu map SDK's SDKInitializer: it only records that it ran.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static boolean initialized;
	public static void initialize(Context context) { initialized = context != null; }
	public static boolean isInitialized() { return initialized; }
}
