// Stand-in for the Baidu map SDK's OverlayManager: puts a group of overlays on a map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.*;
import com.baidu.mapapi.model.LatLng;
import java.util.*;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected final BaiduMap mBaiduMap;
	private final List<Overlay> overlays = new ArrayList<>();
	public OverlayManager(BaiduMap baiduMap) { mBaiduMap = baiduMap; }
	public abstract List<OverlayOptions> getOverlayOptions();

	public void addToMap() {
		removeFromMap();
		for (OverlayOptions o : getOverlayOptions()) overlays.add(mBaiduMap.addOverlay(o));
	}

	public void removeFromMap() {
		for (Overlay o : overlays) o.remove();
		overlays.clear();
	}

	// Centres the map on the overlays, zoomed so that all are in view.
	public void zoomToSpan() {
		// Unlike the SDK, which fits only the markers' bounds to the view, this also counts
		// polyline points and takes zoom as floor(log2(360/span)), held within 3–21.
		double s = 90, n = -90, w = 180, e = -180;
		for (Overlay o : overlays) {
			List<LatLng> pts = o instanceof Marker ? Collections.singletonList(((Marker) o).getPosition())
					: o instanceof Polyline ? ((Polyline) o).getPoints() : Collections.<LatLng>emptyList();
			for (LatLng p : pts) {
				s = Math.min(s, p.latitude); n = Math.max(n, p.latitude);
				w = Math.min(w, p.longitude); e = Math.max(e, p.longitude);
			}
		}
		if (s > n) return;
		double span = Math.max(n - s, e - w);
		float zoom = span <= 0 ? mBaiduMap.getMapStatus().zoom
				: (float) Math.max(3, Math.min(21, Math.floor(Math.log(360 / span) / Math.log(2))));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(new LatLng((s + n) / 2, (w + e) / 2)).zoom(zoom).build()));
	}
}
