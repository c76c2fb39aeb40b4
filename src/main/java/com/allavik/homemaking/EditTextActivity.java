/*
 * Edits a single text value passed in by the caller and returns it. The caller supplies the title,
 * the starting text and whether input is single-line. Optional editMobilephone or editEmail flags
 * pick the keyboard type and the validation applied on OK. Accepted text comes back under "result"
 * with result code 1.
 */
package com.allavik.homemaking;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

public class EditTextActivity extends BaseActivity {

    private EditText mContentEdit;
    private boolean mEditMobilephone = false;
    private boolean mEditEmail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_text);

        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        boolean singleLine = getIntent().getBooleanExtra("singleLine", false);
        String text = getIntent().getStringExtra("text");

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);

        mContentEdit = (EditText) findViewById(R.id.edit);
        AppUtils.setBackgroundDrawable(mContentEdit,
            ThemeManager.getInstance(this).getEditBgDrawable());
        mContentEdit.setSingleLine(singleLine);
        if (text != null) {
            mContentEdit.setText(text);
        }

        // 是否要修改手机
        mEditMobilephone = getIntent().getBooleanExtra("editMobilephone", false);

        // 是否要修改邮箱
        mEditEmail = getIntent().getBooleanExtra("editEmail", false);

        // When both flags are set the phone keyboard wins, so the email input type applies only
        // when editMobilephone is false.
        if (mEditMobilephone) {
            mContentEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (mEditEmail) {
            mContentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        Button okBtn = (Button) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        AppUtils.setBackgroundDrawable(okBtn,
            ThemeManager.getInstance(this).getButtonSelector());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.ok_btn:
            // Empty text is always rejected. After that, the phone check runs if its flag is set,
            // and the email check runs if its flag is set and the phone check did not fail. Only
            // when no toast is shown is the result set and the activity finished.
            if (mContentEdit.getText().length() == 0) {
                AppUtils.showToast(this, R.string.no_empty_edit);
            } else {
                if (mEditMobilephone && !AppUtils.validateMobile(mContentEdit.getText().toString())) {
                    AppUtils.showToast(this, R.string.invalid_phone);
                } else if (mEditEmail && !AppUtils.validateEmail(mContentEdit.getText().toString())) {
                    AppUtils.showToast(this, R.string.invalid_email);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", mContentEdit.getText().toString());
                    setResult(1, intent);
                    finish();
                }
            }
            break;
        default:
            break;
        }
    }

}
