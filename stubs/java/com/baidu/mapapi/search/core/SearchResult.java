// Stand-in for the Baidu map SDK's SearchResult: a search answer's error state.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND, AMBIGUOUS_ROURE_ADDR }
	public ERRORNO error = ERRORNO.NO_ERROR;
}
