/*
 * A staff search result row: it inflates item_search_staff and exposes the avatar, name, tag, type
 * and address views as public fields. It holds no logic, so callers set their content.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.R;

public class SearchStaffItemView extends FrameLayout {

	public ImageView mItemAvatar;
	public TextView mItemName;
	public TextView mItemTag;
	public TextView mItemType;
	public TextView mItemAddress;

	public SearchStaffItemView(Context context) {
		super(context);
		initView(context);
	}

	public SearchStaffItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("NewApi")
	public SearchStaffItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Every constructor ends here, so all five fields are set after construction, provided the
	 * layout contains the ids.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_search_staff, this);
		mItemAvatar = (ImageView) findViewById(R.id.item_avatar);
		// The name field is bound to the layout's item_title id.
		mItemName = (TextView) findViewById(R.id.item_title);
		mItemTag = (TextView) findViewById(R.id.item_tag);
		mItemType = (TextView) findViewById(R.id.item_type);
		mItemAddress = (TextView) findViewById(R.id.item_address);
	}
}
