/*
 * A popup panel inflated from view_sign_pop and painted in the theme color. It holds an avatar,
 * two text lines, an OK button styled with the theme's button selector, and a progress bar. All of
 * them are public fields, so the caller fills in the content and toggles the indicator itself.
 */
package com.allavik.homemaking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

public class SignPopView extends FrameLayout {

    public ImageView mAvatar;
    public TextView mInfo;
    public TextView mAddress;
    public Button mOkBtn;
    public ProgressBar mIndicator;

    public SignPopView(Context context) {
        super(context);
        initView(context);
    }

    public SignPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SignPopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.view_sign_pop, this);
        // inflate attaches to this view and returns it, so the theme color fills the entire panel.
        v.setBackgroundColor(ThemeManager.getInstance(context).getThemeColor());
        mAvatar = (ImageView) findViewById(R.id.avatar);
        mInfo = (TextView) findViewById(R.id.info);
        mAddress = (TextView) findViewById(R.id.address);
        mOkBtn = (Button) findViewById(R.id.ok_btn);
        // The selector drawable changes with the button's pressed state, unlike the flat theme
        // color behind it.
        AppUtils.setBackgroundDrawable(mOkBtn,ThemeManager.getInstance(context).getButtonSelector());
        mIndicator = (ProgressBar) findViewById(R.id.indicator);
    }
}
