/*
 * A small popup view inflated from pop_search, with the theme's button selector as its background
 * and two text views exposed as public fields for callers to fill in.
 */
package com.allavik.homemaking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.utils.ThemeManager;
import com.allavik.hy_android_comm.utils.AppUtils;

public class SearchPopView extends FrameLayout {

    public TextView mPopName;
    public TextView mPopType;

    public SearchPopView(Context context) {
        super(context);
        initView(context);
    }

    public SearchPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchPopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // inflate with this as root and attachToRoot true returns the root, so v is this view and
        // the background below covers the whole popup rather than a child.
        View v = LayoutInflater.from(context).inflate(R.layout.pop_search, this);
        AppUtils.setBackgroundDrawable(v, ThemeManager.getInstance(context).getButtonSelector());
        mPopName = (TextView) findViewById(R.id.pop_name);
        mPopType = (TextView) findViewById(R.id.pop_type);
    }
}
