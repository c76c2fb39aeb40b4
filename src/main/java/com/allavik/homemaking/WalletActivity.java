/*
 * Shows the user's cash balance and tops it up with Alipay. onCreate loads the account and prints
 * the balance; the recharge button validates the typed amount, asks the server for a prepayment
 * record, hands it to AlipayHelper, and on a success code confirms the payment with the server and
 * reloads the balance. The balance row opens the payment history screen. The loading dialog covers
 * only the confirm-and-reload step.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.AccountInfo;
import com.allavik.homemaking.server.bean.PaymentInfo;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AlipayHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WalletActivity extends BaseActivity {

    /**
     * Displays the cash amount from mAccountInfo with up to two decimals and the suffix 元.
     */
    private TextView mBalanceText;

    private EditText mAmountEdit;

    private LoadingDialog mLoadingDlg;

    /**
     * Last account data loaded from the server; it is replaced after a confirmed recharge.
     */
    private AccountInfo mAccountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wallet);
        super.onCreate(savedInstanceState);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.my_wallet);
        mBalanceText = (TextView) findViewById(R.id.balance_text);
        mAmountEdit = (EditText) findViewById(R.id.amount_edit);
        Button button = (Button) findViewById(R.id.recharge_btn);
        AppUtils.setBackgroundDrawable(button, ThemeManager.getInstance(this).getButtonSelector());
        AppUtils.setBackgroundDrawable(mAmountEdit,ThemeManager.getInstance(this).getEditBgDrawable());
        button.setOnClickListener(this);
        findViewById(R.id.item_balance).setOnClickListener(this);
        mLoadingDlg = new LoadingDialog(this);
        // Loads the balance once on create with the flag false; a failed request leaves the
        // balance text as laid out.
        MemberUtils.getInstance(this).getUserAccount(false, new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String msg, Object data) {
                if (status == AppServer.REQUEST_SUCCESS) {
                    mAccountInfo = (AccountInfo) data;
                    // The "#.##" pattern prints at most two decimals and drops trailing zeros, so
                    // 12.5 shows "12.5" and 10.0 shows "10".
                    DecimalFormat decimalFormat=new DecimalFormat("#.##");
                    mBalanceText.setText(decimalFormat.format(mAccountInfo.getCashAmount())+"元");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.item_balance) {
            startActivity(new Intent(this, PaymentStreamActivity.class));
        } else if (view.getId() == R.id.recharge_btn) {
            // An empty field and zero share one toast, while text that does not parse as a number
            // ends in the catch below.
            String value = mAmountEdit.getText().toString();

            if (value.isEmpty()) {
                AppUtils.showToast(this, R.string.amount_not_zero);
            } else {
                try {
                    final Double amount = Double.valueOf(value);
                    // The boxed Double is unboxed for the comparison, so both "0" and "0.00" are
                    // rejected here.
                    if (amount == 0){
                        AppUtils.showToast(this, R.string.amount_not_zero);
                    } else {
                        // The user is read before the request because its id builds the trade
                        // number inside the callback.
                        final User user = MemberUtils.getInstance(this).getUser();
                        MemberUtils.getInstance(this).prePaymentForRecharge(amount, new OnAppRequestFinished() {
                            @Override
                            public void onAppRequestFinished(int status, String msg, Object data) {
                                if (status == AppServer.REQUEST_SUCCESS) {
                                    final PaymentInfo info = (PaymentInfo) data;
                                    // The trade number is the user id, an underscore and the
                                    // current time as 14 digits, e.g. id 42 gives "42_" followed
                                    // by yyyyMMddHHmmss.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    String outTradeNo = user.getId() + "_" + sdf.format(new Date(System.currentTimeMillis()));
                                    // The prepayment id is passed to Alipay as text and reused
                                    // below to confirm the same payment with the server.
                                    AlipayHelper.getInstance(WalletActivity.this).pay(outTradeNo, getString(R.string.recharge1),
                                            info.getId().toString(), amount, new AlipayHelper.OnAlipayResultListener() {
                                                @Override
                                                public void onAlipayResult(int result) {
                                                    // Code 1 confirms the payment and reloads the
                                                    // balance, 2 reports it as pending, 0 as failed; any
                                                    // other code does nothing.
                                                    switch (result) {
                                                        case 1:
                                                            mLoadingDlg.show();
                                                            // The payment is marked finished on the server
                                                            // before the balance is reloaded, so the new amount
                                                            // includes this recharge.
                                                            MemberUtils.getInstance(WalletActivity.this).finishPayment(info.getId(), new OnAppRequestFinished() {
                                                                @Override
                                                                public void onAppRequestFinished(int status, String msg, Object data) {
                                                                    if (status == AppServer.REQUEST_SUCCESS) {
                                                                        AppUtils.showToast(WalletActivity.this, R.string.recharge_success);
                                                                        // The reload passes true, unlike the first load in
                                                                        // onCreate, and updates the label only on success.
                                                                        MemberUtils.getInstance(WalletActivity.this).getUserAccount(true, new OnAppRequestFinished() {
                                                                            @Override
                                                                            public void onAppRequestFinished(int status, String msg, Object data) {
                                                                                if (status == AppServer.REQUEST_SUCCESS) {
                                                                                    mAccountInfo = (AccountInfo) data;
                                                                                    DecimalFormat decimalFormat=new DecimalFormat("#.##");
                                                                                    mBalanceText.setText(decimalFormat.format(mAccountInfo.getCashAmount())+"元");
                                                                                }
                                                                                // The dialog is dismissed whether or not the reload
                                                                                // succeeded, ending the step started at the case 1
                                                                                // branch.
                                                                                mLoadingDlg.dismiss();
                                                                            }
                                                                        });
                                                                    } else {
                                                                        AppUtils.showToast(WalletActivity.this, msg);
                                                                        mLoadingDlg.dismiss();
                                                                    }
                                                                }
                                                            });
                                                            break;
                                                        case 2:
                                                            AppUtils.showToast(WalletActivity.this, R.string.payment_pending);
                                                            break;
                                                        case 0:
                                                            AppUtils.showToast(WalletActivity.this, R.string.payment_failed);
                                                            break;
                                                    }
                                                }
                                            });
                                } else {
                                    // A failed prepayment shows a fixed recharge error and not the
                                    // server message, and Alipay is never started.
                                    AppUtils.showToast(WalletActivity.this, R.string.recharge_exception);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches the NumberFormatException from Double.valueOf, and also anything
                    // thrown while starting the prepayment request.
                    AppUtils.showToast(this, R.string.amount_not_avalible);
                }
            }
        }
    }
}
