/*
 * Collects free-text feedback from a signed-in user and sends it through MemberUtils. If nobody is
 * logged in, onCreate starts LoginActivity. onActivityResult then closes this screen unless the
 * login returns LOGIN_RESULT_SUCCESS.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    private EditText mCommentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_feedback);

        super.onCreate(savedInstanceState);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.feedback);

        mCommentEdit = (EditText) findViewById(R.id.feedbackEdit);
        AppUtils.setBackgroundDrawable(mCommentEdit,
            ThemeManager.getInstance(this).getEditBgDrawable());

        Button commitBtn = (Button) findViewById(R.id.commit_btn);
        AppUtils.setBackgroundDrawable(commitBtn,
            ThemeManager.getInstance(this).getButtonSelector());
        commitBtn.setOnClickListener(this);

        // The form is created underneath the login screen. Any login result other than success
        // finishes this activity.
        if (!MemberUtils.getInstance(this).haveLogin()) {
            startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.LOGIN_REQUEST);
        }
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
        case R.id.commit_btn:
            // An empty comment is rejected with a toast, and nothing is sent.
            if (mCommentEdit.getText().length() == 0) {
                AppUtils.showToast(this, "请输入意见反馈");
            } else {
                // No callback is passed, so the thank-you toast and finish follow the send call
                // directly, and this screen does not report a failed send.
                MemberUtils.getInstance(this).feedback(mCommentEdit.getText().toString(),
                    null);
                AppUtils.showToast(this, "谢谢您的支持!");
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled here. A cancelled or failed login closes the feedback
        // screen, because feedback needs a signed-in user.
        if (requestCode == LoginActivity.LOGIN_REQUEST && resultCode != LoginActivity.LOGIN_RESULT_SUCCESS) {
            finish();
        }
    }
}
