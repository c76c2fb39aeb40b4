package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Marker: an icon at a position. getPosition is a test hook.
 */
public class Marker extends Overlay {
	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	Marker(LatLng position, BitmapDescriptor icon) {
		mPosition = position;
		mIcon = icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
