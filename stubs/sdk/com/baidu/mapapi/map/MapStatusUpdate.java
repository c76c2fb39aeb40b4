package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a new center and/or zoom level for BaiduMap.
 */
public class MapStatusUpdate {
	LatLng mTarget;
	Float mZoom;
}
