/*
 * Shows the sign-in or sign-out point from the "signAction" extra on a map and lets the user
 * confirm it by tapping an info window above the marker. onCreate places the marker and fetches
 * the detail of the order in "orderId". Only when that request succeeds does setupPopView fill the
 * pop view with the staff portrait, start a reverse geocode for the address and, one second later,
 * build the clickable window. A confirmed sign-in finishes with a result, while a sign-out first
 * opens a comment screen and finishes with the same result once that screen returns code 1.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.service.SignAction;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.views.SignPopView;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

public class SignMapActivity extends BaseActivity implements OnGetGeoCoderResultListener {
	private MapView mMapView;
	private GeoCoder mGeoSearch;

	private Staff mStaff;
	private SignPopView mPopView;
	private Handler mHandler = new Handler();
	private LatLng mCenter;
	private InfoWindow mInfoWindow;
	private LoadingDialog mLoadingDlg;

	private SignAction mSignAction;

	private long mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_sign_map);
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.title);

		// Both extras come from the caller. The action picks the title and, later, the confirm
		// action, and "orderId" defaults to 0 when absent.
		mSignAction = getIntent().getParcelableExtra("signAction");
		mOrderId = getIntent().getLongExtra("orderId", 0L);

		if (mSignAction.getAction() == AppConstants.ACTION_SIGN_IN) {
			title.setText(R.string.signin_title);
		} else if (mSignAction.getAction() == AppConstants.ACTION_SIGN_OUT) {
			title.setText(R.string.signout_title);
		}

		mLoadingDlg = new LoadingDialog(this);

		mMapView = (MapView) findViewById(R.id.mapView);

		mCenter = new LatLng(mSignAction.getLat(), mSignAction.getLng());
		// Zooms in to level 20 first, then centers on the sign point.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(20);
		mMapView.getMap().setMapStatus(msu);

		OverlayOptions options = new MarkerOptions().position(mCenter).icon(
				BitmapDescriptorFactory.fromResource(ThemeManager.getInstance(this).getLocationIconResource()));
		Marker marker = (Marker) mMapView.getMap().addOverlay(options);
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(mCenter);
		mMapView.getMap().setMapStatus(update);

		mPopView = new SignPopView(this);

		MemberUtils.getInstance(this).getOrderDetail(mOrderId, new OnAppRequestFinished() {

			@Override
			public void onAppRequestFinished(int status, String msg, Object data) {
				// If the request fails, setupPopView never runs, so no info window appears and
				// nothing can be confirmed.
				if (status == AppServer.REQUEST_SUCCESS) {
					Order order = (Order) data;
					mStaff = order.getStaffInfo();
					setupPopView();
				}
			}

		});
	}

	private void setupPopView() {

		mPopView.mInfo.setText(mSignAction.getDesc());
		WebImage.getInstance(this).loadImage(
				AppConstants.getStaticHost() + mStaff.getPortraitUrl(),
				R.drawable.default_avatar, mPopView.mAvatar);

		mGeoSearch = GeoCoder.newInstance();
		mGeoSearch.setOnGetGeoCodeResultListener(this);

		ReverseGeoCodeOption option = new ReverseGeoCodeOption();
		option.location(mCenter);
		mGeoSearch.reverseGeoCode(option);

		// The projection is read when the runnable runs, 1000 ms after the order detail arrives,
		// rather than straight away.
		mMapView.postDelayed(new Runnable() {

			@Override
			public void run() {
				Point p = mMapView.getMap().getProjection().toScreenLocation(mCenter);
				// Moves the anchor 47 pixels up on screen and converts it back to a map point so
				// the window sits above the marker. For example, a marker at screen (540, 960)
				// anchors the window at (540, 913).
				p.y -= 47;
				LatLng llPt = mMapView.getMap().getProjection().fromScreenLocation(p);
				mInfoWindow = new InfoWindow(mPopView, llPt, new InfoWindow.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick() {
						mLoadingDlg.show();
						
						// Any action other than sign-in or sign-out keeps the sign-in confirm
						// default.
						int action = AppConstants.ACTION_SIGN_IN_CONFIRM;
						if (mSignAction.getAction() == AppConstants.ACTION_SIGN_IN) {
							action = AppConstants.ACTION_SIGN_IN_CONFIRM;
						} else if (mSignAction.getAction() == AppConstants.ACTION_SIGN_OUT) {
							action = AppConstants.ACTION_SIGN_OUT_CONFIRM;
						}
						
						MemberUtils.getInstance(SignMapActivity.this).signConfirmTo(mStaff.getId(), mSignAction.getTaskId(), 
								action, 
								new OnAppRequestFinished() {
							
							@Override
							public void onAppRequestFinished(int status, String msg, Object data) {
								if(status == AppServer.REQUEST_SUCCESS) {
									if (mSignAction.getAction() == AppConstants.ACTION_SIGN_IN) {
										Intent i = new Intent();
										i.putExtra("action",  mSignAction.getAction());
										// Passes back the "index" the caller supplied, or -1 when
										// it gave none.
										i.putExtra("index", getIntent().getIntExtra("index", -1));
										setResult(1, i);
										finish();
									} else {
										Intent intent = new Intent(SignMapActivity.this, CommentActivity.class);
										intent.putExtra("staff1", mStaff);
										intent.putExtra("taskId", mSignAction.getTaskId());
										// The comment screen answers with request code 1, which
										// onActivityResult turns into the same result as the
										// sign-in path.
										startActivityForResult(intent, 1);
									}
								} else {
									AppUtils.showToast(SignMapActivity.this, msg);
								}
								// The loading dialog is dismissed on both success and failure.
								mLoadingDlg.dismiss();
							}
						});
					}
				});
				mMapView.getMap().showInfoWindow(mInfoWindow);
			}
		}, 1000);
	}

	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The geocoder exists only once the order detail has come back.
		if (mGeoSearch != null) {
			mGeoSearch.destroy();
		}
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Swaps the loading indicator for the address. Hiding and reshowing the info window makes
		// it redraw with the new content. A result that comes before the window is built has
		// nothing to redraw; the window is then built with the address already set.
		mPopView.mIndicator.setVisibility(View.GONE);
		mPopView.mAddress.setText(result.getAddress());
		mPopView.mAddress.setVisibility(View.VISIBLE);
		if (mInfoWindow != null) {
			mMapView.getMap().hideInfoWindow();
			mMapView.getMap().showInfoWindow(mInfoWindow);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the comment screen returns the action and the caller's index, then
		// closes the map. Other codes leave it open.
		if (requestCode == 1) {
			if (resultCode == 1) {
				Intent intent = new Intent();
				intent.putExtra("action",  mSignAction.getAction());
				intent.putExtra("index", getIntent().getIntExtra("index", -1));
				setResult(1, intent);
				finish();
			}
		}
	}
}
