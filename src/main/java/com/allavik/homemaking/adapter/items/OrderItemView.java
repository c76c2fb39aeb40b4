/*
 * An order list row: it inflates item_order and looks up the avatar, text fields, an extra view
 * and the payment button, exposing them as public fields. It has no logic of its own, so callers
 * set the text, images, visibility and click handling.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class OrderItemView extends FrameLayout {

	public ImageView mItemAvatar;
	public TextView mItemTitle;
	public TextView mItemType;
	public TextView mItemDate;
    /**
     * Bound to the "times" id in onCreate's layout lookup below.
     */
    public TextView mItemTimes;
	public TextView mItemAddress;
	public TextView mItemStatus;
	public TextView mItemMoney;
    /**
     * Typed as a plain View, so callers can use only View methods such as visibility or click
     * listeners without a cast.
     */
    public View mItemExternal;
    public Button mPaymentBtn;

	public OrderItemView(Context context) {
		super(context);
		initView(context);
	}

	public OrderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("NewApi")
	public OrderItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Every constructor routes here. Each cast fails with a ClassCastException if the layout's
	 * view under that id has a different type.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_order, this);
		mItemAvatar = (ImageView) findViewById(R.id.item_avatar);
		mItemTitle = (TextView) findViewById(R.id.item_title);
		mItemType = (TextView) findViewById(R.id.item_type);
		mItemDate = (TextView) findViewById(R.id.item_date);
		mItemAddress = (TextView) findViewById(R.id.item_address);
		mItemStatus = (TextView) findViewById(R.id.item_status);
		// This field uses the order_money id rather than an item_-prefixed one.
		mItemMoney = (TextView) findViewById(R.id.order_money);
        mItemExternal = findViewById(R.id.external_view);
        mItemTimes = (TextView)findViewById(R.id.times);
        mPaymentBtn = (Button)findViewById(R.id.payment_btn);
	}
}
