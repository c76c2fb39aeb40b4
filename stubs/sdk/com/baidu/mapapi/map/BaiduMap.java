package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap (the map renderer). It draws nothing; it keeps the map
 * status, the overlays, the shown info window and the marker click listener the app sets. Test
 * hooks: getOverlays, getInfoWindow, getCenter, getZoom and performMarkerClick.
 */
public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private MapView mMapView;
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private LatLng mCenter = new LatLng(0, 0);
	private float mZoom = 12;
	private boolean mMyLocationEnabled;
	private OnMarkerClickListener mMarkerClickListener;
	private InfoWindow mInfoWindow;

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.mTarget != null) {
			mCenter = update.mTarget;
		}
		if (update.mZoom != null) {
			mZoom = update.mZoom;
		}
		if (mInfoWindow != null) {
			mMapView.placeInfoWindow(mInfoWindow);
		}
	}

	/** The stand-in does not animate: the new status applies at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.mMap = this;
		mOverlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		for (Overlay overlay : mOverlays) {
			overlay.mMap = null;
		}
		mOverlays.clear();
		hideInfoWindow();
	}

	/**
	 * Only stored and never read; the real map turns on its my-location layer here.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, mMapView.getWidth(), mMapView.getHeight());
	}

	/** Shows the window in place of any other; null shows nothing. */
	public void showInfoWindow(InfoWindow infoWindow) {
		hideInfoWindow();
		if (infoWindow != null) {
			mInfoWindow = infoWindow;
			mMapView.addInfoWindow(infoWindow);
		}
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mMapView.removeInfoWindow(mInfoWindow);
			mInfoWindow = null;
		}
	}

	/** Test hook: the overlays now on the map, oldest first. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(mOverlays);
	}

	/** Test hook: the info window now shown, or null. */
	public InfoWindow getInfoWindow() {
		return mInfoWindow;
	}

	/** Test hook: the map center. */
	public LatLng getCenter() {
		return mCenter;
	}

	/** Test hook: the zoom level. */
	public float getZoom() {
		return mZoom;
	}

	/** Test hook: a tap on the marker, as the map would report it to the marker click listener. */
	public boolean performMarkerClick(Marker marker) {
		return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}
}
