package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position fix from the LocationClient stand-in.
 */
public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	private double mLatitude;
	private double mLongitude;
	private int mLocType;

	BDLocation(double latitude, double longitude, int locType) {
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
	}

	/** What kind of fix this is, or why it failed: one of the Type constants. */
	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
