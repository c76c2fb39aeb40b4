/*
 * Lists account payment records page by page in a pull-to-refresh list. onCreate loads page 0.
 * Each pull-up increments mPage and loads the next page, whose items are passed to the adapter's
 * addData, and a pull-down does nothing. PaymentAdapter draws each record with its reason, date
 * and a signed, coloured amount.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.util.List;

public class PaymentStreamActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
	private PullToRefreshListView mPullListView;
	private PaymentAdapter mAdapter;
	
	private LoadingDialog mLoadingDlg;
	
	/**
	 * Zero-based index of the page last requested. Example: a pull-up to page 3 that fails steps
	 * back to 2, so the next pull-up asks for page 3 again.
	 */
	private int mPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_payment_stream);
		super.onCreate(savedInstanceState);

		((TextView) this.findViewById(R.id.title)).setText(R.string.account_detail);
		
		mPullListView = (PullToRefreshListView)this.findViewById(R.id.list);
		mAdapter = new PaymentAdapter(this);
		mPullListView.setAdapter(mAdapter);
		mPullListView.setOnRefreshListener(this);
		
		mLoadingDlg = new LoadingDialog(this);
		
		loadPaymentStream();
	}
	
	private void loadPaymentStream() {
		// The dialog is shown on every load, including pull-up loads, and is dismissed in the
		// callback whatever the result.
		mLoadingDlg.show();
		
		MemberUtils.getInstance(this).getPaymentStream(mPage, new OnAppRequestFinished() {
			@Override
			public void onAppRequestFinished(int result, String msg, Object data) {
				if (result == AppServer.REQUEST_SUCCESS) {
					List<PaymentInfo> list = (List<PaymentInfo>)data;
					mAdapter.addData(list);
				} else {
					// Page 0 is never decremented, so the index cannot go negative after a failed
					// first load.
					if (mPage > 0) {
						--mPage;
					}
					
					AppUtils.showToast(PaymentStreamActivity.this, msg);
				}
				
				// Runs on both success and failure so the pull indicator always resets.
				mPullListView.onRefreshComplete();
				mLoadingDlg.dismiss();
			}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		++mPage;
		
		loadPaymentStream();
	}
	
	class PaymentAdapter extends CustomBaseAdapter {
		public PaymentAdapter(Context context) {
			super(context);
		}

		@Override
		protected View getItemView(int position, Object itemObj, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				// Rows are inflated and given a holder only on first use; recycled rows take the
				// holder from the tag and skip the view lookups.
				convertView = mInflater.inflate(R.layout.item_payment_stream, null);
				holder = new ViewHolder();
				holder.titleText = (TextView)convertView.findViewById(R.id.item_title);
				holder.dateText = (TextView)convertView.findViewById(R.id.item_date);
				holder.cashText = (TextView)convertView.findViewById(R.id.item_cash);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			PaymentInfo info = (PaymentInfo)itemObj;
			holder.titleText.setText(info.getPaymentReasonDesc());
			holder.dateText.setText(info.getLastUpdatedDate());
			// Consume and withdrawal records show "-" plus the amount in the tip colour, and
			// recharge and refund records show "+" plus the amount in the theme colour. Any other
			// reason sets neither the text nor the colour.
			if (info.getPaymentReason().intValue() == PaymentInfo.PAYMENT_REASON_CONSUME ||
					info.getPaymentReason().intValue() == PaymentInfo.PAYMENT_REASON_WITHDRAWALS) {
				holder.cashText.setTextColor(PaymentStreamActivity.this.getResources().getColor(R.color.tip));
				holder.cashText.setText("-" + info.getPaymentAmount());
			} else if (info.getPaymentReason().intValue() == PaymentInfo.PAYMENT_REASON_RECHARGE ||
						info.getPaymentReason().intValue() == PaymentInfo.PAYMENT_REASON_REFUND) {
				holder.cashText.setTextColor(PaymentStreamActivity.this.getResources().getColor(R.color.theme_color_default));
				holder.cashText.setText("+" + info.getPaymentAmount());
			}
			
			return convertView;
		}
		
		class ViewHolder {
			public TextView titleText;
			public TextView dateText;
			public TextView cashText;
		}
	}
}
