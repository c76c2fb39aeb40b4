/*
 * A staff list row: it inflates its layout into itself and exposes the avatar, title, type, date,
 * count and a dot ImageView as public fields. It has no behaviour of its own, so callers fill the
 * fields.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class StaffItemView extends FrameLayout {

	public ImageView mItemAvatar;
	public TextView mItemTitle;
	public TextView mItemType;
	public TextView mItemDate;
	public TextView mItemCount;
	/**
	 * A separate ImageView, so callers can show or hide it apart from the text.
	 */
	public ImageView mItemDot;

	public StaffItemView(Context context) {
		super(context);
		initView(context);
	}

	public StaffItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	
	public StaffItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	@TargetApi(12)
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_stuff, this);
		mItemAvatar = (ImageView) findViewById(R.id.item_avatar);
		mItemTitle = (TextView) findViewById(R.id.item_title);
		mItemType = (TextView) findViewById(R.id.item_type);
		mItemDate = (TextView) findViewById(R.id.item_date);
		mItemCount = (TextView) findViewById(R.id.item_count);
		mItemDot = (ImageView) findViewById(R.id.dot);
	}
}
