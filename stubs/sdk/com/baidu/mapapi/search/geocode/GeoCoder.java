package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu search SDK's GeoCoder (Baidu's geocoding server). reverseGeoCode answers on
 * the main thread with the nearest place of PlaceTable, or RESULT_NOT_FOUND when no known place is
 * near.
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/** Releases the coder: no listener is called after this. */
	public void destroy() {
		mListener = null;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option == null || option.mLocation == null) {
			return false;
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		PlaceTable.Place place = PlaceTable.nearest(option.mLocation.latitude, option.mLocation.longitude);
		if (place == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
			detail.province = place.province;
			detail.city = place.city;
			detail.district = place.district;
			detail.street = place.street;
			detail.streetNumber = place.streetNumber;
			result.mAddressDetail = detail;
			result.mAddress = place.getAddress();
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
