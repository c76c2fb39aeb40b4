package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: converts between map positions and view pixels. The
 * stand-in map is a plain grid of 256 * 2^zoom pixels per 360 degrees, centered in the view.
 */
public class Projection {
	private final LatLng mCenter;
	private final double mPixelsPerDegree;
	private final int mWidth;
	private final int mHeight;

	Projection(LatLng center, float zoom, int width, int height) {
		mCenter = center;
		// Unlike the real map's Mercator projection, a degree of latitude and one of longitude
		// span equal pixels here.
		mPixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng latLng) {
		return new Point((int) Math.round(mWidth / 2 + (latLng.longitude - mCenter.longitude) * mPixelsPerDegree),
				(int) Math.round(mHeight / 2 - (latLng.latitude - mCenter.latitude) * mPixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(mCenter.latitude - (point.y - mHeight / 2) / mPixelsPerDegree,
				mCenter.longitude + (point.x - mWidth / 2) / mPixelsPerDegree);
	}
}
