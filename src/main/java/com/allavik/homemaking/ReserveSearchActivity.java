/*
 * Shows staff for the service category passed in the "category" extra, either as a list or on a
 * map, around a search center held in mCenter. onCreate wires up both fragments, a reverse
 * geocoder and a location client. A position cached in MainApplication sets the center and starts
 * a search at once. Without one, the client is started and onReceiveLocation supplies the center.
 * The list fragment reports loaded staff through onStaffLoad, which refreshes the map, and address
 * or city picks come back through onActivityResult to rerun the list search by keywords.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.fragment.SearchListFragment;
import com.allavik.homemaking.fragment.SearchMapFragment;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.OpenGpsDialog;
import com.allavik.homemaking.widges.TutorialDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.Iterator;
import java.util.List;

public class ReserveSearchActivity extends BaseFragmentActivity implements
		BDLocationListener, SearchListFragment.OnStaffLoadListener {
	private LocationClient mLocClient;
	private Button mListBtn;
	private Button mMapBtn, mCityBtn;
	private ImageButton mClearBtn;
	private View mAddressBtn;
	private TextView mAddressText;
	/**
	 * Created with the activity on the main thread, so every delayed map move and tutorial dialog
	 * posted here runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Search center, null until a cached position, a forward geocode result or a valid fix sets
	 * it. searchByLocation does nothing while it is null.
	 */
	private LatLng mCenter;
	private SearchListFragment mListFragment;
	private SearchMapFragment mMapFragment;

	/**
	 * Fragment now shown. It starts null, so the first switch always runs a transaction, even when
	 * it goes back to the list fragment added in onCreate.
	 */
	private Fragment mContent;

	private CareCategory mCareCategory;
	private GeoCoder mGeoSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_search);
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.title);
		// The caller must pass a "category" extra, because its description becomes the title and
		// both fragments are given the same category.
		mCareCategory = (CareCategory) getIntent().getParcelableExtra(
				"category");
		title.setText(mCareCategory.getDescription());

		CityItem item = MainApplication.getCityItem(this);

		mListBtn = (Button) findViewById(R.id.btn_list);
		mMapBtn = (Button) findViewById(R.id.btn_map);

		mListBtn.setBackgroundResource(ThemeManager.getInstance(this)
				.getSegSelectorResource());
		mListBtn.setTextColor(ThemeManager.getInstance(this)
				.getSegTitleColors());
		mMapBtn.setBackgroundResource(ThemeManager.getInstance(this)
				.getSegSelectorResource());
		mMapBtn.setTextColor(ThemeManager.getInstance(this).getSegTitleColors());

		mCityBtn = (Button) findViewById(R.id.city_btn);
		AppUtils.setBackgroundDrawable(mCityBtn, ThemeManager.getInstance(this)
				.getButtonSelector());
		mCityBtn.setOnClickListener(this);

		mClearBtn = (ImageButton) findViewById(R.id.clear_btn);
		mClearBtn.setOnClickListener(this);

		mListBtn.setOnClickListener(this);
		mMapBtn.setOnClickListener(this);
		// The list tab starts selected to match the list fragment, which is added below as the
		// first content.
		mListBtn.setSelected(true);
		findViewById(R.id.btn_location).setOnClickListener(this);
		mAddressBtn = findViewById(R.id.btn_address);
		AppUtils.setBackgroundDrawable(mAddressBtn, ThemeManager.getInstance(this)
				.getEditBgDrawable());
		mAddressBtn.setOnClickListener(this);
		mAddressText = (TextView) findViewById(R.id.address_text);

		// Both fragments are created up front, but only the list is added here. The map is added
		// by switchFragment the first time the map tab is chosen.
		mListFragment = new SearchListFragment();
		mMapFragment = new SearchMapFragment();

		mListFragment.setCareCategory(mCareCategory);
		mListFragment.setOnStaffLoadListener(this);
		mMapFragment.setCareCategory(mCareCategory);

		mGeoSearch = GeoCoder.newInstance();
		mGeoSearch.setOnGetGeoCodeResultListener(mGeoListener);

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this);

		if (!AppUtils.isOpenGPS(this)) {
			OpenGpsDialog.showDialog(this);
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.content, mListFragment).commit();

		Double lat = MainApplication.getLatitude();
		Double lng = MainApplication.getLongitude();
		
		// Clears the list before any search, whether or not a cached position exists.
		mListFragment.reset();
		
		if (lat != null && lng != null) {
			mCenter = new LatLng(lat, lng);

			mListFragment.setCenter(mCenter);
			mMapFragment.setMyLocation(mCenter.latitude, mCenter.longitude);

			// mCenter is read when the runnable runs, not when it is posted. If a fix arrives
			// within the 500 ms, the map moves to the newer center.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mMapFragment.moveTo(mCenter);
				}
			}, 500);

			// The result arrives in mGeoListener, which fills the address text and, when no city
			// name is stored yet, the city button.
			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			option.location(mCenter);
			mGeoSearch.reverseGeoCode(option);

			searchByLocation();
		}
		// The options are set with or without a cached position, as the locate button starts the
		// client too. bd09ll matches the LatLng coordinates used by the map. The 1000 ms span
		// repeats fixes until onReceiveLocation stops the client, started here only when no
		// position is cached.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		if (lat == null || lng == null) {
			mLocClient.start();
		}

		// With no stored city, or one with an empty name, the button shows the default city string
		// until a fix or a geocode result replaces it.
		if (item != null && item.getName() != null && !item.getName().isEmpty()) {
			mCityBtn.setText(item.getName());
		} else {
			mCityBtn.setText(R.string.city_shanghai);
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		mLocClient.stop();
		mGeoSearch.destroy();
		super.onDestroy();
	}

	/**
	 * Forward results move the map to the found point. Reverse results fill the address field and
	 * may fill the city.
	 */
	OnGetGeoCoderResultListener mGeoListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				// A forward result replaces the search center and moves the map, but it does not
				// rerun the staff search.
				mCenter = result.getLocation();
				mMapFragment.moveTo(mCenter);
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				// District, street and street number are joined with no separator.
				mAddressText.setText(result.getAddressDetail().district
						+ result.getAddressDetail().street
						+ result.getAddressDetail().streetNumber);
				mClearBtn.setVisibility(View.VISIBLE);

				// A stored city name takes precedence. Only when it is missing or empty is it
				// filled from the geocoded city.
				CityItem item = MainApplication.getCityItem(ReserveSearchActivity.this);
				if(item.getName() != null && !item.getName().isEmpty()) {
					return;
				}
				
				String city = result.getAddressDetail().city;
				
				// Drops everything from the first occurrence of the suffix character onward, so
				// only the part before it is shown and stored.
				if(city.contains("市")) {
					city = city.substring(0, city.indexOf("市"));
				}
				
				item.setName(city);
				mCityBtn.setText(city);
			}
		}
	};

	/**
	 * Refreshes the map markers, then, 1000 ms later, moves the map to the first staff member
	 * whose latitude and longitude are both nonzero, or to mCenter if there is none. For example,
	 * with staff at (0, 0) and (31.2, 121.4), the map moves to the second. An empty list moves
	 * nothing.
	 */
	@Override
	public void onStaffLoad(List<Staff> list) {
		mMapFragment.refresh(list);

		if (list.size() > 0) {
			Staff s;
			double lat = 0.0, lng = 0.0;
			Iterator<Staff> it = list.iterator();
			while (it.hasNext()) {
				s = it.next();
				// A zero in either coordinate counts as no position, so that staff member is
				// skipped.
				if (s.getLatitude() != 0.0 && s.getLongitude() != 0.0) {
					lat = s.getLatitude();
					lng = s.getLongitude();
					break;
				}
			}
			if (lat != 0.0 && lng != 0.0) {
				final LatLng latLng = new LatLng(lat, lng);

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMapFragment.moveTo(latLng);
					}
				}, 1000);
			} else {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mMapFragment.moveTo(mCenter);
					}
				}, 1000);
			}
		}
		
		if (this != null 
				&& TutorialDialog.isShowSearchTutorials(this)) {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					new TutorialDialog(ReserveSearchActivity.this).showSearchTutorials();
				}
			}, 100);
		}
	}

	/**
	 * Synchronized on the activity. The center is pushed before the load so the fragment searches
	 * around the latest mCenter.
	 */
	public synchronized void searchByLocation() {
		if (mCenter != null) {
			mListFragment.setCenter(mCenter);
			mListFragment.beginLoadByLocation();
		}
	}

	/**
	 * Unlike searchByLocation, this one loads even with no center. In that case the fragment's
	 * center is left as it was.
	 */
	public synchronized void searchByKeywords(String keywords) {
		if (mCenter != null) {
			mListFragment.setCenter(mCenter);
		}
		mListFragment.beginLoadByKeywords(keywords);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.clear_btn:
			// Clearing the address reruns the list search with empty keywords around the current
			// center.
			mAddressText.setText("");
			mClearBtn.setVisibility(View.GONE);
			searchByKeywords("");
			break;
		case R.id.city_btn:
			// Request code 2 is the city picker and code 1 is the address picker. Both are handled
			// in onActivityResult.
			startActivityForResult(
					new Intent(ReserveSearchActivity.this,
							CityPickActivity.class), 2);
			break;
		case R.id.btn_address:
			startActivityForResult(new Intent(ReserveSearchActivity.this,
					AddressActivity.class), 1);
			break;
		case R.id.btn_location:
			// Restarts location. onReceiveLocation stops the client again after the first valid
			// fix.
			mLocClient.start();
			AppUtils.showToast(ReserveSearchActivity.this, "正在定位...");
			break;
		case R.id.btn_list:
			mListBtn.setSelected(true);
			mMapBtn.setSelected(false);
			switchTo(0);
			break;
		case R.id.btn_map:
			mListBtn.setSelected(false);
			mMapBtn.setSelected(true);
			switchTo(1);
			if (TutorialDialog.isShowMapTutorials(this)) {
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new TutorialDialog(ReserveSearchActivity.this).showMapTutorials();
					}
				}, 100);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the target is already current. The target is added on its first showing
	 * and shown after that, and the source is always hidden, even on the first switch when it may
	 * not be added yet.
	 */
	private void switchFragment(FragmentTransaction ft, Fragment from, Fragment to) {
		if (mContent != to) {
			mContent = to;
			if (!to.isAdded()) { // 先判断是否被add过

				ft.hide(from).add(R.id.content, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				ft.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
		}
	}

	/**
	 * Seg 0 shows the list and seg 1 shows the map. Any other value is ignored. The enter and exit
	 * animations of the two directions mirror each other.
	 */
	private void switchTo(int seg) {
		if (seg == 0) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit,
					R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);

			switchFragment(ft, mMapFragment, mListFragment);
		} else if (seg == 1) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);

			switchFragment(ft, mListFragment, mMapFragment);
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// With no fix, or a failed one, the search still runs on the current center, which is a
		// no-op if there is none.
		if (location == null || !MainApplication.isFix(location)) {
			searchByLocation();
		} else {
			// Caching the fix lets the next onCreate start a search right away instead of waiting
			// for location.
			MainApplication.setLatlng(location.getLatitude(), location.getLongitude());
			mCenter = new LatLng(location.getLatitude(),
					location.getLongitude());
			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			option.location(new LatLng(location.getLatitude(), location
					.getLongitude()));
			mGeoSearch.reverseGeoCode(option);

			//获取城市
			AppServer.getInstance(this).getCityName(location.getLatitude(), location.getLongitude(), 
					new OnAppRequestFinished() {
				
				@Override
				public void onAppRequestFinished(int result, String msg, Object obj) {
					if(result == AppServer.REQUEST_SUCCESS) {
						CityItem city = (CityItem)obj;
						if(city != null) {
							if(city.getName() != null && !city.getName().isEmpty()) {	
								if(ReserveSearchActivity.this != null) {
									MainApplication.setCityItem(ReserveSearchActivity.this, city);
									MainApplication app = (MainApplication) getApplication();
									app.setCity(city.getName());
								}
								
			       		    	mCityBtn.setText(city.getName());
							}
							
							if(!city.getCovered()) {
								AppUtils.showToast(ReserveSearchActivity.this, R.string.city_uncovered_toast);
							}
						}
					}
				}
			});
			
			// Stops the client after the first valid fix. Otherwise the 1000 ms scan span would
			// keep calling back and re-running the search.
			mLocClient.stop();

			searchByLocation();
			// Unlike in onCreate, the map moves to the fix at once, with no delay.
			mMapFragment.setMyLocation(location.getLatitude(),
					location.getLongitude());
			mMapFragment.moveTo(mCenter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 means a pick was made; any other code leaves the screen unchanged. An
		// address pick reloads the list by those keywords around mCenter, which may still be null.
		if (requestCode == 1) {
			if (resultCode == 1) {
				String keywords = data.getStringExtra("keywords");
				mAddressText.setText(keywords);
				mClearBtn.setVisibility(View.VISIBLE);
				mListFragment.reset();
				mListFragment.setCenter(mCenter);
				mListFragment.beginLoadByKeywords(keywords);
			}
		} else if (requestCode == 2) {
			// A city pick stores the city, clears the address text and reloads the list with empty
			// keywords.
			if (resultCode == 1) {
				CityItem city = data.getParcelableExtra("city");
				MainApplication.setCityItem(ReserveSearchActivity.this, city);
				mListFragment.reset();
				mCityBtn.setText(city.getName());
				mAddressText.setText("");
				searchByKeywords("");
			}
		}
	}
}
