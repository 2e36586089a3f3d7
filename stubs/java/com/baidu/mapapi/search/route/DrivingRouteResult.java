// Stand-in for the Baidu map SDK's DrivingRouteResult (the app never searches for one).
package com.baidu.mapapi.search.route;

public class DrivingRouteResult extends com.baidu.mapapi.search.core.SearchResult {}
