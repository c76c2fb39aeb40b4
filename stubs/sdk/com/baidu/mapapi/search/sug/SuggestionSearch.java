package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu search SDK's SuggestionSearch (Baidu's suggestion server). It answers on the
 * main thread: the keyword itself in the asked city, then every known place (PlaceTable) of that city
 * whose district or street contains the keyword, as district + street + number.
 */
public class SuggestionSearch {
	private OnGetSuggestionResultListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		mListener = listener;
	}

	/** Releases the search: no listener is called after this. */
	public void destroy() {
		mListener = null;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (option == null || option.mKeyword == null || option.mKeyword.isEmpty()) {
			return false;
		}
		final SuggestionResult result = new SuggestionResult();
		result.mSuggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
		SuggestionResult.SuggestionInfo first = new SuggestionResult.SuggestionInfo();
		first.key = option.mKeyword;
		first.city = option.mCity;
		result.mSuggestions.add(first);
		for (PlaceTable.Place place : PlaceTable.inCity(option.mCity)) {
			if (place.district.contains(option.mKeyword) || place.street.contains(option.mKeyword)) {
				SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
				info.key = place.district + place.street + place.streetNumber;
				info.city = place.city;
				result.mSuggestions.add(info);
			}
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetSuggestionResult(result);
				}
			}
		});
		return true;
	}
}
