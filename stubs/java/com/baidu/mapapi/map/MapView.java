// Stand-in for the Baidu map SDK's MapView: a plain View holding a BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();
	private boolean zoomControls = true;
	public MapView(Context context) { super(context); }
	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
	public BaiduMap getMap() { return map; }
	public void showZoomControls(boolean show) { zoomControls = show; }
	public boolean isZoomControlsShown() { return zoomControls; }

	// Nothing is rendered, so there is nothing to resume or pause.
	public void onResume() {}
	public void onPause() {}
	public void onDestroy() { map.overlays.clear(); }
}
