/*
 * Draws staff search results and the user's own position as markers on a Baidu map, and opens
 * staff details from a marker's pop-up. refresh, setMyLocation and moveTo store their input and
 * apply it at once only when the map exists; onActivityCreated sets zoom 14, then one second after
 * the first layout replays own location, overlays and centering. Each staff marker carries its
 * Staff in a Bundle so the click listener can build the pop-up. The own-location marker is kept in
 * mMarker so it can be removed before being drawn again.
 */
package com.allavik.homemaking.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.R;
import com.allavik.homemaking.StaffDetailActivity;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.views.SearchPopView;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.LogUtil;

import java.util.List;

public class SearchMapFragment extends SupportMapFragment {
	private static final String TAG = SearchMapFragment.class.getName();
	private List<Staff> mItemList;
	/**
	 * The own-location marker; staff markers are not kept.
	 */
	private Marker mMarker;
	/**
	 * updateOverlays draws nothing until moveTo has set this.
	 */
	private LatLng mCenter;

	/**
	 * A zero coordinate means the own location is unknown.
	 */
	private double myLat = 0, myLng = 0;
	private LatLng mMyLoc;
	private CareCategory mCareCategory;

	public void refresh(List<Staff> staffs) {
		mItemList = staffs;
		if (getBaiduMap() != null) {
			updateOverlays();
		}
	}

	/**
	 * mMyLoc is built even for 0, 0; updateOverlays draws any non-null mMyLoc, while
	 * updateMyLocation skips zero coordinates.
	 */
	public void setMyLocation(double lat, double lng) {
		myLat = lat;
		myLng = lng;

		mMyLoc = new LatLng(myLat, myLng);
		if (getBaiduMap() != null) {
			updateMyLocation();
		}
	}

	private void updateMyLocation() {
		// Either coordinate being exactly 0 leaves the map untouched.
		if (myLat != 0 && myLng != 0) {
			if (mMarker != null) {
				mMarker.remove();
			}

			OverlayOptions option = new MarkerOptions().position(mMyLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding));
			mMarker = (Marker) getBaiduMap().addOverlay(option);
		}
	}

	private void updateOverlays() {
		if (mCenter != null) {
			// clear() also drops the own-location marker, which is why it is added again after the
			// staff markers, once the own location is known.
			getBaiduMap().clear();
			if (mItemList != null) {
				initOverlay(mItemList);
			}

			if (mMarker != null) {
				mMarker.remove();
			}

			if (mMyLoc != null) {
				OverlayOptions option = new MarkerOptions().position(mMyLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding));
				mMarker = (Marker) getBaiduMap().addOverlay(option);
			}
		}
	}

	/**
	 * The center is kept even when the map is not ready, so the delayed layout task can replay it.
	 */
	public void moveTo(LatLng center) {
		LogUtil.debug(TAG, "moveTo: " + center);
		mCenter = center;
		if (getBaiduMap() != null) {
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(center);
			getBaiduMap().animateMapStatus(update);
		}
	}

	public void setCareCategory(CareCategory category) {
		mCareCategory = category;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		getBaiduMap().setMapStatus(msu);
		getBaiduMap().setMyLocationEnabled(false);

		// The listener removes itself on first layout, so the one-second replay runs once.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				AppUtils.removeOnGlobalLayoutListener(getView(), this);
				getView().postDelayed(new Runnable() {

					@Override
					public void run() {
						updateMyLocation();
						updateOverlays();

						if (mCenter != null) {
							moveTo(mCenter);
						}
					}
				}, 1000);
			}
		});
		getBaiduMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle data = marker.getExtraInfo();
				// Markers without a staff extra, such as the own-location marker, get no pop-up.
				if (data != null && data.getParcelable("staff") != null) {
					final Staff item = (Staff) data.getParcelable("staff");
					LatLng pt = new LatLng(item.getLatitude(), item.getLongitude());
					Point p = getBaiduMap().getProjection().toScreenLocation(pt);
					// The anchor is moved 47 screen pixels up from the staff position and
					// converted back to map coordinates, placing the pop-up above the marker.
					p.y -= 47;
					LatLng llPt = getBaiduMap().getProjection().fromScreenLocation(p);

					SearchPopView popView = new SearchPopView(getActivity());
					popView.mPopName.setText(item.getRealName());
					if (item.getAge() != null) {
						popView.mPopType.setText(item.getLevel() + "  " + item.getAge() + "岁");
					} else {
						popView.mPopType.setText(item.getLevel());
					}
					
					InfoWindow infoWindow = new InfoWindow(popView, llPt, new InfoWindow.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick() {
							// Unlike the list, this always opens StaffDetailActivity whatever the
							// category.
							Intent intent = new Intent(getActivity(), StaffDetailActivity.class);
							intent.putExtra("staff1", item);
							intent.putExtra("category", mCareCategory);
							startActivity(intent);
						}
					});
					getBaiduMap().showInfoWindow(infoWindow);
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Search map fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Search map fragment");
	}

	/**
	 * Each staff gets a marker with the theme's location icon and its Staff stored under the key
	 * the click listener reads.
	 */
	private void initOverlay(List<Staff> staffs) {
		for (Staff item : staffs) {
			OverlayOptions option = new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).icon(
					BitmapDescriptorFactory.fromResource(ThemeManager.getInstance(getActivity()).getLocationIconResource()));
			Marker marker = (Marker) getBaiduMap().addOverlay(option);
			Bundle data = new Bundle();
			data.putParcelable("staff", item);
			marker.setExtraInfo(data);
		}
	}
}
