/*
 * Shows a paged, pull-to-refresh list of staff for one care category, found either near a map
 * point or by keywords within the user's city. A caller sets the center and category, then calls
 * beginLoadByLocation or beginLoadByKeywords; each posts loadData(0) after 300 ms, and
 * WrapPullPage calls onLoadPage for further pages. A keyword search first needs a CityItem, which
 * is fetched from the center's coordinates when none is stored. Every successful request goes
 * through onLoadFinish, which fills the adapter and passes the current staff list to the
 * registered OnStaffLoadListener.
 */
package com.allavik.homemaking.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.ProductDetailActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.StaffDetailActivity;
import com.allavik.homemaking.adapter.items.SearchStaffItemView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.CityItem;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.WrapPullPage;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

import java.util.List;

public class SearchListFragment extends Fragment implements WrapPullPage.OnPullPageListener, AdapterView.OnItemClickListener {
	private static final String TAG = SearchListFragment.class.getName();

	/**
	 * Bound to the looper of the thread that constructs the fragment; the delayed first-page loads
	 * run there.
	 */
	private Handler mHandler = new Handler();
	private PullToRefreshListView mPullListView;
	private SearchAdapter mAdapter;
	/**
	 * Page 0 stores the page just loaded; a later non-empty page is replaced by the adapter's
	 * whole data; a later empty page leaves the empty or null result here, and that is what the
	 * listener receives.
	 */
	private List<Staff> mStaffList;
	private WrapPullPage mWrapList;
	/**
	 * Must be set before any load, click or row binding, since loadData, onItemClick and
	 * SearchAdapter call getId on it without a null check.
	 */
	private CareCategory mCareCategory;
	private TextView mEmptyText;
	/**
	 * When null, loadData sends 0 for both latitude and longitude.
	 */
	private LatLng mCenter;
	private View mProgressView;

	/**
	 * Stays 0 until a beginLoad method runs, and loadData does nothing for any value other than
	 * the two constants below.
	 */
	private int mSearchMode;
	private String mKeywords;
	private CityItem mCityItem;
	private LoadingDialog mLoadingDlg;
	private OnStaffLoadListener mListener;

	public static final int SEARCH_BY_LOCATION = 1;
	public static final int SEARCH_BY_KEYWORDS = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pull_listview_indicator, null);
		mProgressView = root.findViewById(R.id.progressView);
		mPullListView = (PullToRefreshListView) root.findViewById(R.id.list);

		// Both pull directions are enabled; WrapPullPage turns them into page numbers that reach
		// onLoadPage.
		mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
		mWrapList = new WrapPullPage(getActivity(), mPullListView);
		mWrapList.setOnPullPageListener(this);

		// Built here but attached as the list's empty view only when a first page comes back
		// empty.
		mEmptyText = new TextView(getActivity());
		mEmptyText.setTextSize(13);
		mEmptyText.setTextColor(getResources().getColor(com.allavik.homemaking.R.color.text));
		mEmptyText.setGravity(Gravity.CENTER);
		mEmptyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return root;
	}

	public void setCenter(LatLng center) {
		mCenter = center;
	}

	public void setCareCategory(CareCategory category) {
		mCareCategory = category;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter exists only from here on, and onLoadFinish, onItemClick and the row views
		// rely on it.
		mAdapter = new SearchAdapter(getActivity());
		mPullListView.getRefreshableView().setAdapter(mAdapter);
		mLoadingDlg = new LoadingDialog(getActivity());
		mPullListView.getRefreshableView().setOnItemClickListener(SearchListFragment.this);
		mPullListView.getRefreshableView().setBackgroundColor(Color.WHITE);
		mPullListView.getRefreshableView().setSelector(R.drawable.item_selector);
		mPullListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.line)));
		mPullListView.getRefreshableView().setDividerHeight(1);
		// A transparent cache hint keeps scrolling from drawing a solid color behind the white
		// list.
		mPullListView.getRefreshableView().setCacheColorHint(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Search list fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Search list fragment");
	}

	/**
	 * Only shows the spinner again; list data and search mode stay as they are.
	 */
	public void reset() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The mode is set before the post so the delayed loadData sees it. Before onCreateView has
	 * run, only the load is scheduled; otherwise a stale empty message is cleared and the spinner
	 * shown.
	 */
	public void beginLoadByLocation() {
		mSearchMode = SEARCH_BY_LOCATION;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadData(0);
			}
		}, 300);

		if (mProgressView != null) {
			mEmptyText.setText("");
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keywords and mode are stored before the delayed load reads them.
	 */
	public void beginLoadByKeywords(String keywords) {
		mKeywords = keywords;
		mSearchMode = SEARCH_BY_KEYWORDS;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadData(0);
			}
		}, 300);

		if (mProgressView != null) {
			mEmptyText.setText("");
			mProgressView.setVisibility(View.VISIBLE);
		}
	}

	public void setOnStaffLoadListener(OnStaffLoadListener listener) {
		mListener = listener;
	}

	/**
	 * Page 0 replaces the list and higher pages append to it.
	 */
	private void loadData(final int page) {
		double lat = mCenter == null ? 0 : mCenter.latitude;
		double lng = mCenter == null ? 0 : mCenter.longitude;

		if (mSearchMode == SEARCH_BY_LOCATION) {
			AppServer.getInstance(getActivity()).searchStaffByCategoryAndLocation(mCareCategory.getId(), lat, lng,
					page, new OnAppRequestFinished() {

						@SuppressWarnings("unchecked")
						@Override
						public void onAppRequestFinished(int status, String msg, Object data) {
							// Success or not, the pager is told the page finished and the spinner
							// is hidden, after onLoadFinish has returned.
							if (status == AppServer.REQUEST_SUCCESS) {
								onLoadFinish(page, (List<Staff>) data);
							} else {
								AppUtils.showToast(getActivity(), msg);
							}
							mWrapList.onLoadPageFinished(status, page);
							mProgressView.setVisibility(View.GONE);
						}
					});
		} else if (mSearchMode == SEARCH_BY_KEYWORDS) {
			// Read from MainApplication on each keyword load rather than reused from an earlier
			// call.
			mCityItem = MainApplication.getCityItem(getActivity());
			if (mCityItem == null) {
				AppServer.getInstance(getActivity()).getCityName(lat, lng, new OnAppRequestFinished() {

					@Override
					public void onAppRequestFinished(int status, String msg, Object data) {
						if (status == AppServer.REQUEST_SUCCESS) {
							mCityItem = (CityItem) data;
							// If the fragment has been detached by the time the city arrives, the
							// method stops here: the city is not stored, no keyword search runs
							// and the pager is not notified.
							if (getActivity() == null) {
								return;
							}
							MainApplication.setCityItem(getActivity(), mCityItem);
							MainApplication application = (MainApplication) getActivity().getApplication();
							application.setCity(mCityItem.getName());

							// An uncovered city only adds a toast; the search still goes ahead.
							if (!mCityItem.getCovered()) {
								AppUtils.showToast(getActivity(), R.string.city_uncovered_toast);
							}

							loadByKeywords(page);
						} else {
							AppUtils.showToast(getActivity(), msg);
							mWrapList.onLoadPageFinished(status, page);
							mProgressView.setVisibility(View.GONE);
						}
					}
				});
			} else {
				loadByKeywords(page);
			}
		}
	}

	/**
	 * Requires mCityItem to be non-null; the search is scoped by category id, city name, keywords
	 * and page.
	 */
	private void loadByKeywords(final int page) {
		AppServer.getInstance(getActivity()).searchStaffByCategoryAndKeywords(mCareCategory.getId(), mCityItem.getName(), mKeywords, page, new OnAppRequestFinished() {

			@SuppressWarnings("unchecked")
			@Override
			public void onAppRequestFinished(int status, String msg, Object data) {
				if (status == AppServer.REQUEST_SUCCESS) {
					onLoadFinish(page, (List<Staff>) data);
				} else {
					AppUtils.showToast(getActivity(), msg);
				}
				mWrapList.onLoadPageFinished(status, page);
				mProgressView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Example: page 0 with 3 staff sets the adapter and the listener gets 3; page 1 with 2 more
	 * appends, and the listener gets the adapter's 5; an empty page 1 shows a toast, leaves the
	 * adapter unchanged and the listener gets the empty or null list.
	 */
	private void onLoadFinish(int page, List<Staff> list) {
		mStaffList = list;
		if (page > 0) {
			if (mStaffList == null || mStaffList.size() <= 0) {
				AppUtils.showToast(getActivity(), R.string.no_more_data);
			} else {
				mAdapter.addData(mStaffList);
				mStaffList = mAdapter.getData();
			}
		} else {
			mAdapter.setData(mStaffList);

			if (mStaffList == null || mStaffList.size() == 0) {
				mEmptyText.setText(R.string.empty_search_list);
				mPullListView.setEmptyView(mEmptyText);
			}

			// Cross-fades only while the spinner is still visible; the request callback hides it
			// right after this method returns.
			if (mProgressView.getVisibility() == View.VISIBLE) {
				if (getActivity() != null) {
					mProgressView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
					mPullListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}
			}
		}
		if (mListener != null) {
			mListener.onStaffLoad(mStaffList);
		}
	}

	/**
	 * The list passed in may be null or empty, as onLoadFinish forwards it unchecked.
	 */
	public interface OnStaffLoadListener {
		public void onStaffLoad(List<Staff> staffs);
	}

	@Override
	public void onLoadPage(int page) {
		loadData(page);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// ListView positions count header views, which are subtracted to index into the adapter.
		Staff staff = (Staff) mAdapter.getItem(position - mPullListView.getRefreshableView().getHeaderViewsCount());
		
		// Five care categories open ProductDetailActivity and all others open StaffDetailActivity,
		// both with the same two extras.
		if (mCareCategory.getId() == AppConstants.ZHUDONGHUANAI_CAREID || mCareCategory.getId() == AppConstants.YIJIANTONG_CAREID || mCareCategory.getId() == AppConstants.JUJIABAO_CAREID || mCareCategory.getId() == AppConstants.JINGSHENWEIJIE_CAREID || mCareCategory.getId() == AppConstants.JINJIYUANZHU_CAREID) {
			Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
			intent.putExtra("staff1", staff);
			intent.putExtra("category", mCareCategory);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), StaffDetailActivity.class);
			intent.putExtra("staff1", staff);
			intent.putExtra("category", mCareCategory);
			startActivity(intent);
		}
	}

	/**
	 * A non-static inner class, so each row reads the fragment's current category and activity.
	 */
	class SearchAdapter extends CustomBaseAdapter {

		public SearchAdapter(Context context) {
			super(context);
		}

		@Override
		protected View getItemView(int position, Object data, View convertView, ViewGroup parent) {
			SearchStaffItemView contentView = null;
			// Recycled rows are cast back directly, since this adapter only ever creates
			// SearchStaffItemView rows.
			if (convertView == null) {
				contentView = new SearchStaffItemView(getActivity());
				convertView = contentView;
			} else {
				contentView = (SearchStaffItemView) convertView;
			}
			Staff item = (Staff) data;
			contentView.mItemName.setText(item.getRealName());
			contentView.mItemAddress.setText(item.getCity() + item.getAddress());
			// Category id 103 shows organization and office, with null parts as empty strings, and
			// fills the tag with the level; other categories show the level, plus the age with a 岁
			// suffix when present.
			if (mCareCategory.getId() == 103) {
				contentView.mItemType.setText((item.getOrganization() == null ? "" : item.getOrganization()) + "  " + (item.getOffice() == null ? "" : item.getOffice()));
				contentView.mItemTag.setText(item.getLevel());
			} else {
				if (item.getAge() != null) {
					contentView.mItemType.setText(item.getLevel() + "  " + item.getAge() + "岁");
				} else {
					contentView.mItemType.setText(item.getLevel());
				}
			}
			// Portrait paths are relative and get the static host prefixed; the default avatar
			// serves as placeholder and as the fallback when no path is set.
			if (item.getPortraitUrl() != null) {
				WebImage.getInstance(getActivity()).loadImage(AppConstants.getStaticHost() + item.getPortraitUrl(),
						R.drawable.default_avatar, contentView.mItemAvatar);
			} else {
				contentView.mItemAvatar.setImageResource(R.drawable.default_avatar);
			}

			return convertView;
		}

	}
}
