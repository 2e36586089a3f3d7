// Stand-in for the Baidu map SDK's RouteLine: a route as the points it passes.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import java.util.*;

public class RouteLine {
	private final List<LatLng> wayPoints;
	protected RouteLine(List<LatLng> wayPoints) { this.wayPoints = new ArrayList<>(wayPoints); }
	public List<LatLng> getWayPoints() { return wayPoints; }
}
