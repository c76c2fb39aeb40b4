package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position fix from the LocationClient stand-in.
 */
public class BDLocation {
	private double mLatitude;
	private double mLongitude;

	BDLocation(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
