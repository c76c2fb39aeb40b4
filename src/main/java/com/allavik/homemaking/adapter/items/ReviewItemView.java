/*
 * A review list row: it inflates item_review and exposes the level, date and comment TextViews
 * that ReviewAdapter fills for each review.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class ReviewItemView extends FrameLayout {
	public TextView mItemLevel;
	public TextView mItemCreateDate;
	public TextView mItemComments;
	public ReviewItemView(Context context) {
		super(context);
		initView(context);
	}

	public ReviewItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

	}

	@SuppressLint("NewApi")
	public ReviewItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Each constructor calls this after super, so the inflated children belong to this FrameLayout
	 * before the fields are found.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_review, this);
		mItemLevel = (TextView) findViewById(R.id.item_level);
		mItemCreateDate = (TextView) findViewById(R.id.item_date);
		mItemComments = (TextView) findViewById(R.id.item_comments);
	}

}
