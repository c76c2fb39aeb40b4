/*
 * Connects a pull-to-refresh view to page-based loading. Pulling down asks the listener for page
 * 0, and pulling up asks for the page after the last one loaded successfully. The caller reports
 * each outcome through onLoadPageFinished, which records the page on success and ends the
 * refreshing state. The constructor also sets the header and footer label texts.
 */
package com.allavik.homemaking.utils;

import android.content.Context;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.allavik.homemaking.R;

public class WrapPullPage implements OnRefreshListener2{

	private PullToRefreshBase mPr;
	/**
	 * Last page reported as loaded successfully; it starts at 0, so the first pull up asks for
	 * page 1.
	 */
	private int mPage = 0;
	private OnPullPageListener mPullPageListener;
	
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FAILED = 0;
	
	public WrapPullPage(Context context, PullToRefreshBase pr) {
		mPr = pr;
		// Registers this object as the view's refresh listener, replacing any listener set before.
		mPr.setOnRefreshListener(this);
		
		// (false, true) selects the footer layout used when pulling up; (true, false) below
		// selects the header.
		ILoadingLayout endLabels = mPr.getLoadingLayoutProxy(false,true);
		endLabels.setPullLabel(context.getString(R.string.pull_next_label));
		endLabels.setReleaseLabel(context.getString(R.string.release_next_label));
		endLabels.setRefreshingLabel(context.getString(R.string.loading_next_label));

		ILoadingLayout startLabels = mPr.getLoadingLayoutProxy(true,false);
		startLabels.setPullLabel(context.getString(R.string.pull_refresh));
		startLabels.setReleaseLabel(context.getString(R.string.release_refresh));
		startLabels.setRefreshingLabel(context.getString(R.string.loading_refresh));
	}
	
	public void setMode(Mode mode) {
		mPr.setMode(mode);
	}
	
	public void setOnPullPageListener(OnPullPageListener pullPageListener) {
		mPullPageListener = pullPageListener;
	}
	
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		if(mPullPageListener != null) {
			// A refresh always starts over at page 0; mPage returns to 0 only when that load is
			// reported as a success.
			mPullPageListener.onLoadPage(0);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		if(mPullPageListener != null) {
			// With mPage at 2 this asks for page 3; if that load fails, mPage stays 2 and the next
			// pull up asks for page 3 again.
			mPullPageListener.onLoadPage(mPage+1);
		}
	}
	
	/**
	 * Must be called after every load, whether it succeeded or not, because onRefreshComplete is
	 * what ends the refreshing state; any status other than 200 leaves mPage unchanged.
	 */
	public void onLoadPageFinished(int status, int page) {
		if(status == STATUS_SUCCESS) {
			mPage = page;
		}
		
		mPr.onRefreshComplete();
	}
	
	public interface OnPullPageListener {
		public void onLoadPage(int page);
	}
}
