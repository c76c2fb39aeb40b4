package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's InfoWindow: a view shown over the map at a position. While it is
 * shown (BaiduMap.showInfoWindow), a click on its view calls the click listener.
 */
public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	final View mView;
	final LatLng mPosition;
	final OnInfoWindowClickListener mListener;

	public InfoWindow(View view, LatLng position, OnInfoWindowClickListener listener) {
		mView = view;
		mPosition = position;
		mListener = listener;
	}

	public View getView() {
		return mView;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
