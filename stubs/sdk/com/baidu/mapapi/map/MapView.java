package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Baidu map SDK's MapView: the view holding a BaiduMap. It draws no map; it only
 * shows the info window's view, its bottom center at the window's position, and passes a click on
 * that view to the window's listener.
 */
public class MapView extends FrameLayout {
	private BaiduMap mMap = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** The stand-in renders nothing, so the lifecycle calls have nothing to start or release. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	void addInfoWindow(final InfoWindow infoWindow) {
		View view = infoWindow.mView;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (infoWindow.mListener != null) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					infoWindow.mListener.onInfoWindowClick();
				}
			});
		}
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		placeInfoWindow(infoWindow);
	}

	void placeInfoWindow(InfoWindow infoWindow) {
		View view = infoWindow.mView;
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		Point p = mMap.getProjection().toScreenLocation(infoWindow.mPosition);
		view.setX(p.x - view.getMeasuredWidth() / 2);
		view.setY(p.y - view.getMeasuredHeight());
	}

	void removeInfoWindow(InfoWindow infoWindow) {
		removeView(infoWindow.mView);
	}
}
