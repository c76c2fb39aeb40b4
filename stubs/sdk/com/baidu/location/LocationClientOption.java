package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span has an effect on the
 * LocationClient stand-in: 1000 ms or more repeats the fix at that interval, less gives one fix.
 */
public class LocationClientOption {
	boolean mOpenGps;
	String mCoorType;
	int mScanSpan;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
