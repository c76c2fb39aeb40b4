/*
 * Lets the signed-in user change the password using three fields: current, new and confirmation. A
 * checkbox shows or masks all three fields at once. The save button and the Go action on the
 * confirmation field both run checkInput and call save only when it passes. save sends the
 * passwords through MemberUtils while a loading dialog is shown. On success it stores the
 * encrypted new password under "password_pref" and closes the screen; otherwise it shows the
 * server's error and keeps the input for a retry.
 */
package com.allavik.homemaking;

import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.homemaking.widges.LoadingDialog;
import com.allavik.hy_android_comm.utils.AppUtils;

public class ModifyPasswordActivity extends BaseActivity {

    private EditText mCurrentPasswd;
    private EditText mNewPasswd;
    private EditText mConfirmPasswd;
    private LoadingDialog mLoadingDlg;
    private CheckBox mShowPasswd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_password);
        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.modify_passwd);
        mCurrentPasswd = (EditText) findViewById(R.id.currentPasswd);
        mNewPasswd = (EditText) findViewById(R.id.newPasswd);
        mConfirmPasswd = (EditText) findViewById(R.id.confirmPasswd);

        AppUtils.setBackgroundDrawable(mCurrentPasswd, ThemeManager.getInstance(this).getEditBgDrawable());
        AppUtils.setBackgroundDrawable(mNewPasswd, ThemeManager.getInstance(this).getEditBgDrawable());
        AppUtils.setBackgroundDrawable(mConfirmPasswd, ThemeManager.getInstance(this).getEditBgDrawable());
        mShowPasswd = (CheckBox) findViewById(R.id.show_passwd);
        mShowPasswd.setButtonDrawable(ThemeManager.getInstance(this).getCheckBoxDrawable());
        mShowPasswd.setTextColor(ThemeManager.getInstance(this).getTitleColors());
        // One dialog is created here and reused for every save attempt.
        mLoadingDlg = new LoadingDialog(this);

        mShowPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checked switches to HideReturnsTransformationMethod so the text is readable;
                // unchecked restores dot masking. All three fields always change together.
                if(checked) {
                    mCurrentPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNewPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mConfirmPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else {
                    mCurrentPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNewPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mConfirmPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        Button saveBtn = (Button) findViewById(R.id.save_btn);
        AppUtils.setBackgroundDrawable(saveBtn, ThemeManager.getInstance(this).getButtonSelector());
        // The activity itself is the listener, and onClick dispatches on the view id.
        saveBtn.setOnClickListener(this);

        // The Go key on the last field lets the user submit without reaching the button.
        mConfirmPasswd.setImeOptions(EditorInfo.IME_ACTION_GO);
        mConfirmPasswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before validation runs, so it closes even when
                    // checkInput then fails.
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            0); // hide
                    if(checkInput()) {
                        save();
                    }

                    // Returning true consumes the Go action; any other action returns false so
                    // default handling applies.
                    return true;
                }
                return false;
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
    public void onClick(View view) {
        // BaseActivity's handler runs first; after that only save_btn is handled here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.save_btn:{
                if(checkInput()) {
                    save();
                }
            }
            break;
        }
    }

    private boolean checkInput() {
        boolean valid = false;
        // Checks run in order and stop at the first failure, showing one toast: an empty field,
        // then a mismatch, then a new password under 6 characters. For example, new "abc" with
        // confirm "abc" passes the match check but fails on length. The current password is only
        // checked for being non-empty.
        if(mCurrentPasswd.getText().length() == 0 || mNewPasswd.getText().length() == 0 || mConfirmPasswd.getText().length() ==0) {
            AppUtils.showToast(this, R.string.password_not_null);
        }
        else if(!mNewPasswd.getText().toString().equals(mConfirmPasswd.getText().toString())) {
            AppUtils.showToast(this, R.string.password_not_same);
        }
        else if(mNewPasswd.getText().length() < 6) {
            AppUtils.showToast(this, R.string.invalid_password);
        }
        else{
            valid = true;
        }
        return valid;
    }

    private void save() {
        // The dialog stays up until the callback dismisses it, on both success and failure.
        mLoadingDlg.show();
        // The new password is passed first and the current one second.
        MemberUtils.getInstance(this).modifyPassword(mNewPasswd.getText().toString(), mCurrentPasswd.getText().toString(), new OnAppRequestFinished() {
            @Override
            public void onAppRequestFinished(int status, String error, Object object) {

                if(status == AppServer.REQUEST_SUCCESS) {
                    if(ModifyPasswordActivity.this != null) {
                        // Stores MemberUtils' encrypted form of the new password. The text is read
                        // from the field again when the callback runs.
                        SharedPreferencesHelper.getInstance(ModifyPasswordActivity.this).setString("password_pref", MemberUtils.getInstance(ModifyPasswordActivity.this).encryptPassword(mNewPasswd.getText().toString()));
                    }
                    // finish comes before dismiss, but the dismiss below still runs afterwards.
                    ModifyPasswordActivity.this.finish();
                }
                else {
                    // On failure the screen stays open with the entered text intact.
                    AppUtils.showToast(ModifyPasswordActivity.this, error);
                }
                mLoadingDlg.dismiss();
            }
        });

    }
}
