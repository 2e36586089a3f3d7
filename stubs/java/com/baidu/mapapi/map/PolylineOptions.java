// Stand-in for the Baidu map SDK's PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.*;

public final class PolylineOptions extends OverlayOptions {
	private List<LatLng> points;
	public PolylineOptions points(List<LatLng> points) { this.points = points; return this; }

	@Override
	Overlay create() {
		if (points == null || points.size() < 2) throw new IllegalArgumentException("a polyline needs two points or more");
		return new Polyline(new ArrayList<>(points));
	}
}
