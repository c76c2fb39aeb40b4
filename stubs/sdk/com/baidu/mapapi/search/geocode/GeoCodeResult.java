package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

/**
 * Stand-in for the Baidu search SDK's GeoCodeResult (address to position). The GeoCoder stand-in
 * makes none, since the app asks only for reverse geocoding.
 */
public class GeoCodeResult extends SearchResult {
	private LatLng mLocation;

	public LatLng getLocation() {
		return mLocation;
	}
}
