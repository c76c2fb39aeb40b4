/*
 * A detail card inflated from view_staff_detail that exposes its title, type, username, name
 * label, info, address and avatar views as public fields for a caller to fill. switchProductLayout
 * turns the same card into a variant without the username and its label.
 */
package com.allavik.homemaking.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class StaffDetailView extends FrameLayout {

    public TextView mItemTitle;
    public TextView mItemType;
    public TextView mItemUsername;
    public TextView mItemNameLabel;
    public TextView mItemInfo;
    public TextView mItemAddress;
    public ImageView mItemAvatar;

    public StaffDetailView(Context context) {
        super(context);
        initView(context);
    }

    public StaffDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StaffDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_staff_detail, this);
        mItemTitle = (TextView) findViewById(R.id.item_title);
        mItemType = (TextView) findViewById(R.id.item_type);
        mItemUsername = (TextView) findViewById(R.id.username);
        mItemNameLabel = (TextView) findViewById(R.id.name_label);
        mItemInfo = (TextView) findViewById(R.id.item_info);
        mItemAddress = (TextView) findViewById(R.id.item_address);
        mItemAvatar = (ImageView) findViewById(R.id.item_avatar);
    }

    /**
     * Uses GONE rather than INVISIBLE, so both views give up their space and the rest of the card
     * closes up. Nothing here makes them visible again, so a card stays in this layout once
     * switched.
     */
    public void switchProductLayout() {
        mItemNameLabel.setVisibility(View.GONE);
        mItemUsername.setVisibility(View.GONE);
    }

}
