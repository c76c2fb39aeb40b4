/*
 * A frameless progress dialog. Its message can be given at construction, as a string resource or
 * as text, or changed later with setText.
 */
package com.allavik.homemaking.widges;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class LoadingDialog extends Dialog {
    private TextView mTextTv;

    public LoadingDialog(Context context) {
        super(context, R.style.dialog_no_frame);
        setContentView(R.layout.dialog_loading);
        mTextTv = (TextView) findViewById(R.id.loading_text);
        // Touches outside do not close it. The back key still can, because a Dialog stays
        // cancelable by default.
        setCanceledOnTouchOutside(false);
    }

    public LoadingDialog(Context context, int textRes) {
        this(context);
        mTextTv.setText(textRes);
    }

    public LoadingDialog(Context context, String text) {
        this(context);
        mTextTv.setText(text);
    }

    public void setText(String text) {
        mTextTv.setText(text);
    }
}
