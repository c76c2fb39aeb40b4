package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * Stand-in for the Baidu search SDK's SuggestionResult: the suggested place names for a keyword.
 */
public class SuggestionResult extends SearchResult {
	public static class SuggestionInfo {
		public String key;
		public String city;
	}

	List<SuggestionInfo> mSuggestions;

	public List<SuggestionInfo> getAllSuggestions() {
		return mSuggestions;
	}
}
