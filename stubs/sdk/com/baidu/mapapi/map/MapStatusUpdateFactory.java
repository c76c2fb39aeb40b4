/*
 * Each factory method fills only one field, leaving the other null.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory.
 */
public class MapStatusUpdateFactory {
	public static MapStatusUpdate newLatLng(LatLng latLng) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.mTarget = latLng;
		return update;
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		MapStatusUpdate update = new MapStatusUpdate();
		update.mZoom = zoom;
		return update;
	}
}
