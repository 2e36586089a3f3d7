// Stand-in for the Baidu map SDK's TransitRouteResult (the app never searches for one).
package com.baidu.mapapi.search.route;

public class TransitRouteResult extends com.baidu.mapapi.search.core.SearchResult {}
