// Stand-in for the Baidu map SDK's RoutePlanSearch (Baidu's route server): a walking search answers, on the main looper, with one line from start to end.
package com.baidu.mapapi.search.route;

import android.os.*;
import java.util.*;

public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;
	private RoutePlanSearch() {}
	public static RoutePlanSearch newInstance() { return new RoutePlanSearch(); }
	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) { this.listener = listener; }

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		if (option.from == null || option.to == null) throw new IllegalArgumentException("no start or end");
		final OnGetRoutePlanResultListener l = listener;
		if (l == null) return false;
		WalkingRouteLine line = new WalkingRouteLine(Arrays.asList(option.from.getLocation(), option.to.getLocation()));
		WalkingRouteResult result = new WalkingRouteResult(Collections.singletonList(line));
		handler.post(() -> l.onGetWalkingRouteResult(result));
		return true;
	}
}
