/*
 * Collects a username and password, signs in through MemberUtils and, on success, stores the
 * returned user, records the auto-login choice and reports LOGIN_RESULT_SUCCESS to the caller
 * before closing. The login button and the keyboard's Go key on the password field both go through
 * login(). login() shows a loading dialog that the request callback dismisses on both outcomes.
 * The forgotten-password button sends the typed username to AppServer and shows the outcome in
 * dialogs. Registration is handed to RegisterActivity, and a successful registration result is
 * routed into the same onLoginSuccess path. When the base class's service binds, any pending
 * auto-login is cancelled and the stored user is reset.
 */
package com.allavik.homemaking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.constants.FindPasswordResultEnum;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.FindPasswordResult;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.DeviceIdBuilder;
import com.allavik.hy_android_comm.utils.AppUtils;

public class LoginActivity extends BaseActivity {

    private EditText mUsernameEt;
    private EditText mPasswordEt;
    private CheckBox mAutoLogin;
    /**
     * Filled from the launching intent's "logout" extra in onCreate; it is false when the extra is
     * absent.
     */
    private boolean  mIsLogout = false;
    /**
     * Created once in onCreate and reused for every attempt: shown before the login request,
     * dismissed in its callback.
     */
    private LoadingDialog mLoadingDlg;

    /**
     * Passed to setResult on success; onActivityResult also compares registration results against
     * this value.
     */
    public static final int LOGIN_RESULT_SUCCESS = 1;

    /**
     * Public request code for callers that start this screen for a result.
     */
    public static final int LOGIN_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.login);
        Button btnLogin = (Button) findViewById(R.id.login_btn);
        AppUtils.setBackgroundDrawable(btnLogin, ThemeManager.getInstance(this).getButtonSelector());
        // All three buttons share this activity's onClick, which dispatches by view id.
        btnLogin.setOnClickListener(this);
        Button btnRegister = (Button) findViewById(R.id.register_btn);
        btnRegister.setOnClickListener(this);
        Button btnForgetPasswd = (Button) findViewById(R.id.btnForgetPasswd);
        btnForgetPasswd.setTextColor(ThemeManager.getInstance(this).getTextColors());
        btnForgetPasswd.setOnClickListener(this);
        mAutoLogin = (CheckBox) findViewById(R.id.autoLogin);
        mUsernameEt = (EditText) findViewById(R.id.et_username);
        mPasswordEt = (EditText) findViewById(R.id.et_password);
        mAutoLogin.setButtonDrawable(ThemeManager.getInstance(this).getCheckBoxDrawable());

        mLoadingDlg = new LoadingDialog(this);

        // Gives the soft keyboard a Go key, whose action id the listener below checks.
        mPasswordEt.setImeOptions(EditorInfo.IME_ACTION_GO);

        mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean isDone = false;
                // Only Go is consumed: the keyboard is hidden, then login starts and true marks
                // the action handled. Other action ids return false and keep their default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager)textView.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            textView.getWindowToken(), 0);
                    login();
                    isDone = true;
                }
                return isDone;
            }
        });

        mIsLogout = getIntent().getBooleanExtra("logout", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause reported in pairs, so each lifecycle
        // method forwards to MobclickAgent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View view){
        // Base click handling runs first for every view; the id checks below cover only this
        // screen's three buttons.
        super.onClick(view);
        if(view.getId() == R.id.login_btn) {
            login();
        }
        else if(view.getId() == R.id.register_btn) {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Started for a result so that onActivityResult can treat a successful registration as
            // a login.
            startActivityForResult(intent, RegisterActivity.REGISTER_REQUEST);
        }
        else if(view.getId() == R.id.btnForgetPasswd) {
            // Captured as final so the nested dialog and request callbacks use the name typed at
            // click time.
            final String username = mUsernameEt.getText().toString();
            // An empty username only shows a hint toast; no dialog is opened and no request is
            // sent.
            if(username.length() == 0) {
                AppUtils.showToast(this, R.string.forgetpasswd_username_toast);
            }
            else {
                // The recovery request is sent only after the user confirms this dialog with OK.
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(R.string.getting_password)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppServer.getInstance(LoginActivity.this).forgetPassword(username, new OnAppRequestFinished() {
                                    @Override
                                    public void onAppRequestFinished(int code, String description, Object result) {
                                        // The result is checked at two levels: the request code
                                        // from AppServer, then FindPasswordResult's own code
                                        // against FIND_RESULT_OK. Only a match shows the mail-sent
                                        // message; any other code shows the server's description
                                        // with a call option.
                                        if(code == AppServer.REQUEST_SUCCESS) {
                                            FindPasswordResult data = (FindPasswordResult) result;
                                            if(data.getCode().intValue() == FindPasswordResultEnum.FIND_RESULT_OK.getId()) {
                                                new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialogCustom))
                                                        .setMessage(R.string.get_password_mail_send_success)
                                                        .setPositiveButton(R.string.ok, null)
                                                        .create().show();
                                            }
                                            else {
                                                new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AlertDialogCustom))
                                                        .setMessage(data.getDescription())
                                                        .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // ACTION_CALL places the call directly instead of
                                                                // opening the dialer, which on Android needs the
                                                                // CALL_PHONE permission.
                                                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:55500")));
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.cancel, null)
                                                        .create().show();
                                            }
                                        }
                                        else {
                                            // A failed request shows the description passed to the
                                            // callback as a toast.
                                            AppUtils.showToast(LoginActivity.this, description);
                                        }
                                    }
                                });
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Either field empty shows a toast and sends nothing. Otherwise the device id is sent with the
     * credentials. On success the result is cast to User, saved and passed to onLoginSuccess. On
     * failure the description is shown.
     */
    private void login() {
        String username = mUsernameEt.getText().toString();
        final String password = mPasswordEt.getText().toString();

        if(username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.login_check_toast, Toast.LENGTH_SHORT).show();
        }
        else {
            mLoadingDlg.show();
            String deviceId = DeviceIdBuilder.getDeviceId(LoginActivity.this);

            MemberUtils.getInstance(LoginActivity.this).login(username, password, deviceId, new OnAppRequestFinished() {
                @Override
                public void onAppRequestFinished(int code, String description, Object result) {
                    if (code == AppServer.REQUEST_SUCCESS) {
                        User data = (User) result;
                        MemberUtils.getInstance(LoginActivity.this).saveUser(data);
                        onLoginSuccess(data.getGuid());
                    } else {
                        AppUtils.showToast(LoginActivity.this, description);
                    }
                    // Runs on both branches; on success it comes after onLoginSuccess has already
                    // called finish().
                    mLoadingDlg.dismiss();
                }
            });
        }
    }

    /**
     * autologin_pref is written on both branches, so an earlier true is overwritten with false
     * when the box is unchecked.
     */
    private void onLoginSuccess(String guid) {
        if(mAutoLogin.isChecked()) {
            SharedPreferencesHelper.getInstance(LoginActivity.this).setBoolean("autologin_pref", true);
        }
        else {
            SharedPreferencesHelper.getInstance(LoginActivity.this).setBoolean("autologin_pref", false);
        }

        // Set before finish() so the caller's onActivityResult receives LOGIN_RESULT_SUCCESS.
        setResult(LOGIN_RESULT_SUCCESS);
        // 登陆成功开启mqtt
        if(mService != null && !mService.isMqttStart()) {
            mService.startMqtt();
        }
        // The service steps are skipped if mService is still null; the login still completes and
        // the screen still closes.
        if(mService != null) {
            mService.syncContact();
            mService.getUnreadMessage();
        }
        finish();
    }

    @Override
    protected void onServiceBind() {
        super.onServiceBind();
        // Runs once the base class reports the service as bound, which is why mService is used
        // here without a null check.
        mService.cancelAutoLogin();
        MemberUtils.getInstance(this).resetUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a registration that returned LOGIN_RESULT_SUCCESS counts as a login; the guid comes
        // from its "guid" extra.
        if(requestCode == RegisterActivity.REGISTER_REQUEST && resultCode == LOGIN_RESULT_SUCCESS) {
            onLoginSuccess(data.getStringExtra("guid"));
        }
    }
}
