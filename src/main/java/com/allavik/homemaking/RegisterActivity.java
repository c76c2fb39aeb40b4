/*
 * Registers a new account: it reads a mobile number, a password with its confirmation and an
 * optional invite code, and checks them locally before sending a registration request. Both the
 * register button and the GO action on the confirmation field run checkInput() first, and they
 * call register() only when it passes. On success the user is saved and an intent with the number,
 * password, user id and guid is set as the result with REGISTER_RESULT_SUCCESS, and then the
 * screen finishes. On failure the server message is shown as a toast and the form stays open.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.utils.AppUtils;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Request code that callers can use to start this screen for a result. REGISTER_RESULT_SUCCESS
     * is the result code, and it is set only after a successful registration.
     */
    public static final int REGISTER_REQUEST = 2;
    public static final int REGISTER_RESULT_SUCCESS = 1;
    private EditText mMobilephoneEt;
    private EditText mPasswordEt;
    private EditText mPasswordConfirmEt;
    private EditText mInviteCodeEt;
    /**
     * Created once in onCreate and shown for the whole request. The request callback dismisses it
     * whatever the outcome.
     */
    private LoadingDialog mLoadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.register);

        mMobilephoneEt = (EditText) findViewById(R.id.et_mobile);
        mPasswordEt = (EditText) findViewById(R.id.et_password);
        mPasswordConfirmEt = (EditText) findViewById(R.id.et_confirm_password);
        mInviteCodeEt = (EditText) findViewById(R.id.et_invite_code);
        mLoadingDlg = new LoadingDialog(this);
        Button registerBtn = (Button) findViewById(R.id.register_btn);
        AppUtils.setBackgroundDrawable(registerBtn, ThemeManager.getInstance(this).getButtonSelector());
        registerBtn.setOnClickListener(this);

        // The confirmation field is the last input, so its keyboard action is GO, which submits
        // the form the same way the register button does.
        mPasswordConfirmEt.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPasswordConfirmEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only GO is consumed. Other actions return false so the editor keeps its default
                // handling. The keyboard is hidden before validation, so it closes whether or not
                // the form is then submitted.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    if (checkInput()) {
                        register();
                    }
                    result = true;
                }
                return result;
            }
        });

    }

    /**
     * Expects checkInput() to have just passed. The fields are read at call time into final
     * locals, which the callback captures, so the result intent reports exactly the values that
     * were sent.
     */
    private void register() {
        final String mobilePhone = mMobilephoneEt.getText().toString();
        final String password = mPasswordEt.getText().toString();

        mLoadingDlg.show();

        // An empty invite code field is sent as null, not as an empty string.
        String refereeCode = null;
        if (mInviteCodeEt.getText().length() > 0) {
            refereeCode = mInviteCodeEt.getText().toString();
        }
        // The phone number is passed as both of the first two arguments, together with the device
        // id.
        MemberUtils.getInstance(this).register(mobilePhone, mobilePhone, password,
                DeviceIdBuilder.getDeviceId(this), refereeCode, new OnAppRequestFinished() {
                    @Override
                    public void onAppRequestFinished(int status, String message, Object obj) {
                        // On success the returned object is cast to User and saved before the
                        // result intent is built from it.
                        if (status == AppServer.REQUEST_SUCCESS) {
                            User user = (User) obj;
                            MemberUtils.getInstance(RegisterActivity.this).saveUser(user);
                            Intent result = new Intent();
                            result.putExtra("username", mobilePhone);
                            result.putExtra("password", password);
                            result.putExtra("userid", user.getId());
                            result.putExtra("guid", user.getGuid());
                            setResult(REGISTER_RESULT_SUCCESS, result);
                            finish();
                        } else {
                            AppUtils.showToast(RegisterActivity.this, message);
                        }
                        // This also runs after finish() on success, so the dialog is closed in
                        // every outcome.
                        mLoadingDlg.dismiss();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        switch (v.getId()) {
            case R.id.register_btn:
                if (checkInput()) {
                    register();
                }
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown as a toast: an empty number
     * or password, then the mobile format, then a password shorter than 6 characters, then a
     * mismatch with the confirmation. For example, a valid number with "abc12" fails at the length
     * step. A 6-character password with an empty confirmation passes the length step and fails at
     * the match.
     */
    private boolean checkInput() {
        boolean result = false;
        String mobile = mMobilephoneEt.getText().toString();
        String password = mPasswordEt.getText().toString();
        String confirmPassword = mPasswordConfirmEt.getText().toString();
        if (mobile.length() == 0 || password.length() == 0) {
            AppUtils.showToast(this, R.string.intact_toast);
        } else if (!AppUtils.validateMobile(mobile)) {
            AppUtils.showToast(this, R.string.invalid_phone);
        } else if (password.length() < 6) {
            AppUtils.showToast(this, R.string.invalid_password);
        } else if (!password.equals(confirmPassword)) {
            AppUtils.showToast(this, R.string.password_not_same);
        } else {
            result = true;
        }
        return result;
    }

}
