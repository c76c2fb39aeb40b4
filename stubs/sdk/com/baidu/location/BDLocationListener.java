package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener: called with each fix of a LocationClient.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
