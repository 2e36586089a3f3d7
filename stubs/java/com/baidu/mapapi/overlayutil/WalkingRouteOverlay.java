// Stand-in for the Baidu map SDK's WalkingRouteOverlay: a walking route as a line with a start and an end marker.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.*;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import java.util.*;

public class WalkingRouteOverlay extends OverlayManager {
	private WalkingRouteLine line;
	public WalkingRouteOverlay(BaiduMap baiduMap) { super(baiduMap); }
	public void setData(WalkingRouteLine line) { this.line = line; }

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<>();
		if (line == null) return options;
		List<LatLng> pts = line.getWayPoints();
		BitmapDescriptor st = getStartMarker(), en = getTerminalMarker();
		options.add(new PolylineOptions().points(pts));
		options.add(new MarkerOptions().position(pts.get(0))
				.icon(st != null ? st : BitmapDescriptorFactory.fromAsset("Icon_start.png")));
		options.add(new MarkerOptions().position(pts.get(pts.size() - 1))
				.icon(en != null ? en : BitmapDescriptorFactory.fromAsset("Icon_end.png")));
		return options;
	}

	// The markers' pictures; null means the default ones.
	public BitmapDescriptor getStartMarker() { return null; }

	public BitmapDescriptor getTerminalMarker() { return null; }

	@Override
	public boolean onMarkerClick(Marker marker) { return false; }
}
