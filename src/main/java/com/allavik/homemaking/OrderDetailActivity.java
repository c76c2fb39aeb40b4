/*
 * Shows one order fetched by id. onCreate wires the views, shows a loading dialog and starts
 * loadDetail. The loadDetail callback stores the order, calls initView and dismisses the dialog.
 * initView fills the staff card, amount, dates, contact and status from the order, and changes
 * labels and layout by care category. Clicks open the task list for this order or dial the
 * contact's phone, and both handlers check mOrder first because it stays null until the load
 * succeeds. Resume and pause are reported to the analytics agent.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.views.StaffDetailView;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;
import com.allavik.hy_android_comm.utils.WebImage;

public class OrderDetailActivity extends BaseActivity {
	/**
	 * Card at the top of the page; initView sets its public title, address, info, username and
	 * avatar views directly.
	 */
	private StaffDetailView mStaffView;
	
	private TextView mOrderAmount;  //订单金额
	private TextView mPaymentStatus;  //支付状态
	private TextView mServType;  //服务类型
	private TextView mServTime;  //服务时间
	private TextView mStartDate;  //开始日期
	private TextView mEndDate;  //结束日期
	private TextView mQuantity;  //预订数量
	private TextView mLinkman;  //联系人
	private TextView mServAddr;  //地址
	private TextView mOrderStatus;  //订单状态
	private TextView mOrderNo;  //订单号
	private TextView mPaymentType;  //付款方式
	private TextView mCreateDate;  //下单时间
	
	private TextView mPatientText;
	private View mPatientView;
	
	/**
	 * This label and the two after it keep their layout text unless initView renames them for one
	 * of the four product-style categories.
	 */
	private TextView mQuantityLabel; //数量标签
	private TextView mServTypeLabel; //服务/产品 名称 标签
	private TextView mLeftTimesLabel;
	
	private TextView mLeftTimes;
	
	/**
	 * Taken from the "orderId" extra, 0 when the extra is missing; sent to the server and to
	 * TaskListActivity.
	 */
	private long mOrderId;
	/**
	 * Null until loadDetail succeeds; initView and both click handlers test it before use.
	 */
	private Order mOrder;
	
	private LoadingDialog mLoadingDlg;
    private Button mCallBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    setContentView(R.layout.activity_order_detail);
		super.onCreate(savedInstanceState);

		((TextView)this.findViewById(R.id.title)).setText(R.string.order_detail);
		
		mOrderId = this.getIntent().getLongExtra("orderId", 0);
		
		mStaffView = (StaffDetailView)this.findViewById(R.id.staffView);
		
		mOrderAmount = (TextView)this.findViewById(R.id.orderAemount);
		mPaymentStatus = (TextView)this.findViewById(R.id.paymentStatus);
		mServType = (TextView)this.findViewById(R.id.servType);
		mServTime = (TextView)this.findViewById(R.id.servTime);
		mStartDate = (TextView)this.findViewById(R.id.startDate);
		mEndDate = (TextView)this.findViewById(R.id.endDate);
		mQuantity = (TextView)this.findViewById(R.id.quantity);
		mLinkman = (TextView)this.findViewById(R.id.linkman);
		mServAddr = (TextView)this.findViewById(R.id.servAddr);
		mOrderStatus = (TextView)this.findViewById(R.id.orderStatus);
		mOrderNo = (TextView)this.findViewById(R.id.orderNo);
		
		mLeftTimesLabel = (TextView)this.findViewById(R.id.left_times_label);
        mQuantityLabel = (TextView)this.findViewById(R.id.quantity_label);
        mServTypeLabel = (TextView)this.findViewById(R.id.servtype_label);
		
		mPaymentType = (TextView)this.findViewById(R.id.paymentType);
		mCreateDate = (TextView)this.findViewById(R.id.createDate);
		
		mCallBtn = (Button)this.findViewById(R.id.call_btn);
        AppUtils.setBackgroundDrawable(mCallBtn, ThemeManager.getInstance(this).getButtonSelector());
        mCallBtn.setOnClickListener(this);
		
		mPatientView = this.findViewById(R.id.patientView);
		mPatientText = (TextView)this.findViewById(R.id.patientText);
		
		mLeftTimes = (TextView)this.findViewById(R.id.left_times);
		this.findViewById(R.id.taskList).setOnClickListener(this);
		((TextView)this.findViewById(R.id.tv_task)).setTextColor(ThemeManager.getInstance(this).getTextColors());
		
		// Shown here and dismissed only in the loadDetail callback, on success and failure alike.
		mLoadingDlg = new LoadingDialog(this);
		
		mLoadingDlg.show();
		
		loadDetail();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Paired with the call in onPause so the analytics agent brackets the time this screen is
	    // visible.
	    MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
	    super.onClick(v);
	    if (v.getId() == R.id.taskList) {
            // The task list opens even before the order has loaded; the staff name extra is added
            // only once mOrder exists.
            Intent intent = new Intent(OrderDetailActivity.this, TaskListActivity.class);
            intent.putExtra("orderId", mOrderId);
            if (mOrder != null) {
                intent.putExtra("staffName", mOrder.getStaffInfo().getRealName());
            }
            startActivity(intent);
	    } else if (v.getId() == R.id.call_btn) {
            // ACTION_CALL places the call directly instead of opening the dialer, and the phone is
            // rechecked here as well as in initView's visibility rule.
            if (mOrder != null && mOrder.getUserContactInfo() != null && mOrder.getUserContactInfo().getPhone() != null) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrder.getUserContactInfo().getPhone()));
                startActivity(intent);
            }
        }
	}
	
	//加载订单明细
	private void loadDetail() {
		// On failure the server message is toasted and mOrder keeps its previous value, null on
		// first load, so initView is skipped.
		MemberUtils.getInstance(this).getOrderDetail(mOrderId, new OnAppRequestFinished() {
			@Override
			public void onAppRequestFinished(int result, String msg, Object data) {
				if (result == AppServer.REQUEST_SUCCESS) {
					mOrder = (Order)data;
					initView();
				} else {
					AppUtils.showToast(OrderDetailActivity.this, msg);
				}
				
				mLoadingDlg.dismiss();
			}
		});
	}
	
	//更新UI
	private void initView() {
		if (mOrder != null) {
			// These four categories are shown in product form. The card switches to its product
			// layout and shows only the staff name and city plus address, without level, age or
			// username.
			if (mOrder.getCareCategory() == AppConstants.ZHUDONGHUANAI_CAREID ||
                    mOrder.getCareCategory() == AppConstants.JUJIABAO_CAREID ||
                    mOrder.getCareCategory() == AppConstants.YIJIANTONG_CAREID ||
                    mOrder.getCareCategory() == AppConstants.LINTUO_CAREID) {
                mStaffView.mItemTitle.setText(mOrder.getStaffInfo().getRealName());
                mStaffView.mItemAddress.setText(mOrder.getStaffInfo().getCity() + mOrder.getStaffInfo().getAddress());
                mStaffView.switchProductLayout();

                // The outer check guarantees that one of these four cases matches. Each case sets
                // the remaining-count, quantity and name labels, for example remaining sets,
                // booked quantity and product name for JUJIABAO.
                switch (mOrder.getCareCategory()) {
                    case AppConstants.JUJIABAO_CAREID:
                        mLeftTimesLabel.setText("剩余套数");
                        mQuantityLabel.setText("预订数量");
                        mServTypeLabel.setText("产品名称");
                        break;
                    case AppConstants.YIJIANTONG_CAREID:
                        mLeftTimesLabel.setText("剩余年期");
                        mQuantityLabel.setText("服务年期");
                        mServTypeLabel.setText("产品名称");
                        break;
                    case AppConstants.ZHUDONGHUANAI_CAREID:
                        mLeftTimesLabel.setText("剩余次数");
                        mQuantityLabel.setText("服务次数");
                        mServTypeLabel.setText("服务类型");
                        break;
                    case AppConstants.LINTUO_CAREID:
                        mLeftTimesLabel.setText("剩余天数");
                        mQuantityLabel.setText("服务天数");
                        mServTypeLabel.setText("服务类型");
                        break;
                }
            } else {
                mStaffView.mItemTitle.setText(mOrder.getStaffInfo().getRealName());
                mStaffView.mItemAddress.setText(mOrder.getStaffInfo().getCity() + mOrder.getStaffInfo().getAddress());

                // The age is appended with "岁" only when present, so level "A" with age 45 shows
                // "A  45岁", and a missing age shows just "A".
                if (mOrder.getStaffInfo().getAge() != null) {
                    mStaffView.mItemInfo.setText(mOrder.getStaffInfo().getLevel() + "  " + mOrder.getStaffInfo().getAge() + "岁");
                } else {
                    mStaffView.mItemInfo.setText(mOrder.getStaffInfo().getLevel());
                }
                mStaffView.mItemUsername.setText(mOrder.getStaffInfo().getUsername());
            }

			// The portrait path is joined to the static host; with no path the default avatar is
			// set directly, and it also serves as the placeholder while loading.
			if (mOrder.getStaffInfo().getPortraitUrl() != null) {
				WebImage.getInstance(this).loadImage(AppConstants.getStaticHost() + mOrder.getStaffInfo().getPortraitUrl(),
						R.drawable.default_avatar,
						mStaffView.mItemAvatar);
			} else {
				mStaffView.mItemAvatar.setImageResource(R.drawable.default_avatar);
			}
			
			// The patient section appears only for CATEGORY_CARE; its text is filled only when
			// both the patient info and its description exist, otherwise the layout text stays.
			if (mOrder.getCareCategory() == AppConstants.CATEGORY_CARE) {
				mPatientView.setVisibility(View.VISIBLE);
				
				if (mOrder.getPatientInfo() != null &&
						mOrder.getPatientInfo().getPatientDesc() != null) {
					mPatientText.setText(mOrder.getPatientInfo().getPatientDesc());
				}
			} else {
				mPatientView.setVisibility(View.GONE);
			}
			
			// A present amount shows as "￥" plus the value in the tip colour. A missing amount
			// shows the general tip string in normal text colour when the status is 10, and "￥0"
			// in the tip colour otherwise.
			if (mOrder.getAmount() != null) {
                mOrderAmount.setText("￥" + mOrder.getAmount());
                mOrderAmount.setTextColor(this.getResources().getColor(R.color.tip));
            } else {
                if (mOrder.getCurrentStatus() == 10) {
                    mOrderAmount.setText(R.string.order_general_tip);
                    mOrderAmount.setTextColor(this.getResources().getColor(R.color.text));
                } else {
                    mOrderAmount.setText("￥0");
                    mOrderAmount.setTextColor(this.getResources().getColor(R.color.tip));
                }
            }
            mPaymentStatus.setText(mOrder.getPaymentStatusDesc());
			
			mServType.setText(mOrder.getCareCategoryDesc());
			
			// The time range is written only when both ends exist; each date below is filled on
			// its own null check.
			if (mOrder.getTimeStart() != null && mOrder.getTimeEnd() != null) {
			    mServTime.setText(mOrder.getTimeStart() + " - " + mOrder.getTimeEnd());
			}
			
			if (mOrder.getDateStart() != null) {
				mStartDate.setText(mOrder.getDateStart());
			}
			
			if (mOrder.getDateEnd() != null) {
				mEndDate.setText(mOrder.getDateEnd());
			}
			
			// Both counts go through String.valueOf because setText with an int would be taken as
			// a string resource id.
			mQuantity.setText(String.valueOf(mOrder.getQuantity()));
            mLeftTimes.setText(String.valueOf(mOrder.getRemainingQuantity()));
			
			mLinkman.setText(mOrder.getUserContactInfo().getName());
			
			// The call button appears only when a phone exists, matching the check the click
			// handler makes.
			if (mOrder.getUserContactInfo().getPhone() != null) {
			    mCallBtn.setVisibility(View.VISIBLE);
            } else {
                mCallBtn.setVisibility(View.GONE);
            }
			
			// City and address are joined with no separator, the same way as on the staff card.
			mServAddr.setText(mOrder.getUserContactInfo().getCity() + mOrder.getUserContactInfo().getAddress());
			
			mOrderStatus.setText(mOrder.getCurrentStatusDesc());
			mOrderNo.setText(String.valueOf(mOrder.getId()));
			mPaymentType.setText(mOrder.getPaymentTypeDesc());
			
			mCreateDate.setText(mOrder.getCreatedDate());
		}
	}
}
