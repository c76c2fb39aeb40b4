/*
 * Lets the user pay the order passed in the intent by Alipay, by account balance, or by both.
 * onCreate builds the page, then fetches the account and compares the cash balance with the order
 * amount to decide which payment boxes start ticked. Pressing OK reads those boxes. Account only
 * runs a server pre-payment and then a confirmation. Any choice with Alipay ticked runs the
 * pre-payment, hands the uncovered amount to AlipayHelper, and confirms only when Alipay reports
 * result 1. A confirmed payment re-requests the account and closes the page, while a failed
 * confirmation keeps the page open and refreshes the balance text.
 */
package com.allavik.homemaking;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.AccountInfo;
import com.allavik.homemaking.server.bean.Order;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.utils.AlipayHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OnlinePayActivity extends BaseActivity {
	/**
	 * Read from the "order" extra in onCreate; its id, amount string and category description feed
	 * every payment request below.
	 */
	private Order mOrder;                //购买的订单
    private TextView mBalanceText;       //账户余额
    /**
     * Null until the first account request succeeds; replaced again whenever a failed confirmation
     * triggers a refresh, so the Alipay share uses the latest fetched cash amount.
     */
    private AccountInfo mAccountInfo;  //个人账务信息

    /**
     * Together with mAccountCheck this is the payment choice that onClick reads: Alipay only,
     * account only, or both when both are ticked.
     */
    private CheckBox mAlipayCheck;
    private CheckBox mAccountCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    setContentView(R.layout.activity_online_pay);
		super.onCreate(savedInstanceState);

		((TextView) this.findViewById(R.id.title)).setText(R.string.pay_online);

        mOrder = (Order)getIntent().getParcelableExtra("order");
        this.findViewById(R.id.payment_alipay).setOnClickListener(this);
        this.findViewById(R.id.payment_account).setOnClickListener(this);
        Button okBtn = (Button)this.findViewById(R.id.ok_btn);
        AppUtils.setBackgroundDrawable(okBtn, ThemeManager.getInstance(this).getButtonSelector());
        okBtn.setOnClickListener(this);

        mBalanceText = (TextView)this.findViewById(R.id.balance);

        final TextView payTip = (TextView) this.findViewById(R.id.online_pay_tip);

        mAlipayCheck = (CheckBox)this.findViewById(R.id.alipay_check);
        mAccountCheck = (CheckBox)this.findViewById(R.id.account_check);

        mAlipayCheck.setButtonDrawable(ThemeManager.getInstance(this).getCheckBoxDrawable());
        mAccountCheck.setButtonDrawable(ThemeManager.getInstance(this).getCheckBoxDrawable());
        // Alipay starts ticked so a payment path is selected even if the account request fails, in
        // which case these defaults are never changed.
        mAlipayCheck.setChecked(true);

        // Passes false here, whereas the post-payment refreshes pass true; only a successful
        // result changes the text or the boxes.
        MemberUtils.getInstance(this).getUserAccount(false, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int result, String msg, Object data) {
                if (result == AppServer.REQUEST_SUCCESS) {
                    mAccountInfo = (AccountInfo) data;
                    mBalanceText.setText(mAccountInfo.getCashAmount() + "元");

                    // The order amount is a string parsed to double for the comparison. Example:
                    // cash 30 against "100" shows the tip and ticks both boxes, so Alipay is later
                    // asked for 70; cash 150 hides the tip and ticks only the account box.
                    if (mAccountInfo.getCashAmount() < Double.valueOf(mOrder.getAmount())) {
                        payTip.setVisibility(View.VISIBLE);
                        mAlipayCheck.setChecked(true);
                        // With no cash at all the account box is cleared, so the Alipay branch
                        // charges the full order amount without subtracting anything.
                        if (mAccountInfo.getCashAmount().doubleValue() == 0) {
                            mAccountCheck.setChecked(false);
                        } else {
                            mAccountCheck.setChecked(true);
                        }
                    } else {
                        payTip.setVisibility(View.GONE);
                        mAlipayCheck.setChecked(false);
                        mAccountCheck.setChecked(true);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.payment_alipay) {

        } else if (v.getId() == R.id.payment_account) {

        } else if (v.getId() == R.id.ok_btn) {
            // Held in final locals so the nested callbacks further down can read them.
            final String subject = mOrder.getCareCategoryDesc();
            final Double amount = Double.valueOf(mOrder.getAmount());

            // The account-only path needs Alipay unticked; whenever Alipay is ticked the next
            // branch runs, whatever the account box says.
            if (!mAlipayCheck.isChecked() && mAccountCheck.isChecked()) {
                //账户支付
                //第一步：预支付
                MemberUtils.getInstance(this).prePaymentForTrans(mOrder.getId(), new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int result, String msg, Object data) {
                        if (result == AppServer.REQUEST_SUCCESS) {
                            final PaymentInfo paymentInfo = (PaymentInfo)data;

                            //第二步：确认支付
                            MemberUtils.getInstance(OnlinePayActivity.this).finishPayment(paymentInfo.getId(),
                                    new OnAppRequestFinished() {
                                @Override
                                public void onAppRequestFinished(int result, String msg, Object data) {
                                    if (result == AppServer.REQUEST_SUCCESS) {
                                        AppUtils.showToast(OnlinePayActivity.this, R.string.payment_success);
                                        // The account is requested again with the result ignored,
                                        // and then the activity closes.
                                        MemberUtils.getInstance(OnlinePayActivity.this).getUserAccount(true, null);
                                        finish();
                                    } else {
                                        // On a failed confirmation the page stays open and the
                                        // balance is re-fetched and shown, so the user sees the
                                        // current cash before trying again.
                                        AppUtils.showToast(OnlinePayActivity.this, R.string.payment_failed);

                                        //更新账户信息
                                        MemberUtils.getInstance(OnlinePayActivity.this).getUserAccount(true,
                                                new OnAppRequestFinished() {
                                                    @Override
                                                    public void onAppRequestFinished(int result, String msg, Object data) {
                                                        if (result == AppServer.REQUEST_SUCCESS) {
                                                            mAccountInfo = (AccountInfo) data;
                                                            mBalanceText.setText(mAccountInfo.getCashAmount() + "元");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });

                        } else {
                            // Pre-payment failed, so no confirmation was attempted and only a
                            // toast is shown.
                            AppUtils.showToast(OnlinePayActivity.this, R.string.payment_exception);
                        }
                    }
                });

            } else if (mAlipayCheck.isChecked()) {
                //支付宝支付
                BigDecimal amountBD = BigDecimal.valueOf(amount);
                if (mAccountCheck.isChecked()) {
                    // With both boxes ticked, Alipay is asked only for the part the balance does
                    // not cover: order 100 and cash 30 give 70.
                    amountBD = amountBD.subtract(BigDecimal.valueOf(mAccountInfo.getCashAmount().doubleValue()));
                }
                final Double alipayAmount = amountBD.doubleValue();

                //第一步：预支付
                MemberUtils.getInstance(this).prePaymentForTrans(mOrder.getId(), new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int result, String msg, Object data) {
                        if (result == AppServer.REQUEST_SUCCESS) {

                            final PaymentInfo paymentInfo = (PaymentInfo)data;
                            // The trade number is the order id, an underscore and the local time
                            // as 14 digits down to the second. Retries on the same order therefore
                            // get distinct numbers unless two fall within the same second.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            String outTradeNo = mOrder.getId() + "_" + sdf.format(new Date(System.currentTimeMillis()));
                            // The pre-payment id is passed as a string alongside the amount; the
                            // integer given to the listener decides what follows.
                            AlipayHelper.getInstance(OnlinePayActivity.this).pay(outTradeNo, subject,
                                    paymentInfo.getId().toString(), alipayAmount,
                                    new AlipayHelper.OnAlipayResultListener() {
                                @Override
                                public void onAlipayResult(int result) {
                                    switch (result) {
                                        // Result 1 is the only case that goes on to confirm the
                                        // payment on the server.
                                        case 1:
                                            //第二步：确认支付
                                            MemberUtils.getInstance(OnlinePayActivity.this).finishPayment(paymentInfo.getId(),
                                                    new OnAppRequestFinished() {
                                                        @Override
                                                        public void onAppRequestFinished(int result, String msg, Object data) {
                                                            if (result == AppServer.REQUEST_SUCCESS) {
                                                                AppUtils.showToast(OnlinePayActivity.this, R.string.payment_success);

                                                                MemberUtils.getInstance(OnlinePayActivity.this).getUserAccount(true, null);
                                                                finish();
                                                            } else {
                                                                // This path shows the server's own message, whereas
                                                                // the account path shows a fixed failure string.
                                                                AppUtils.showToast(OnlinePayActivity.this, msg);

                                                                //更新账户信息
                                                                MemberUtils.getInstance(OnlinePayActivity.this).getUserAccount(true,
                                                                        new OnAppRequestFinished() {
                                                                            @Override
                                                                            public void onAppRequestFinished(int result, String msg, Object data) {
                                                                                if (result == AppServer.REQUEST_SUCCESS) {
                                                                                    mAccountInfo = (AccountInfo) data;
                                                                                    mBalanceText.setText(mAccountInfo.getCashAmount() + "元");
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        }
                                                    });
                                            break;
                                        // Results 0 and 2 only show a toast, and the pre-payment
                                        // stays unconfirmed. Any other value matches no case and
                                        // gives no feedback.
                                        case 0:
                                            AppUtils.showToast(OnlinePayActivity.this, R.string.payment_failed);
                                            break;
                                        case 2:
                                            AppUtils.showToast(OnlinePayActivity.this, R.string.payment_pending);
                                            break;
                                    }
                                }
                            });
                        } else {
                            AppUtils.showToast(OnlinePayActivity.this, R.string.payment_exception);
                        }
                    }
                });
            }
        }
    }
}
