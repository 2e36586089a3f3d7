// Stand-in for the Baidu map SDK's BaiduMap: it keeps the map status and the overlays added.
package com.baidu.mapapi.map;

import java.util.*;

public class BaiduMap {
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

	final List<Overlay> overlays = new ArrayList<>();
	private MapStatus status = new MapStatus.Builder().build();
	private OnMarkerClickListener markerClickListener;

	BaiduMap() {}
	public void setMapStatus(MapStatusUpdate update) { status = update.status; }
	public MapStatus getMapStatus() { return status; }

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.create();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	// The overlays now on the map, in the order added.
	public List<Overlay> getOverlays() { return new ArrayList<>(overlays); }
	public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
	public OnMarkerClickListener getOnMarkerClickListener() { return markerClickListener; }
}
