/*
 * A contact list row: it inflates item_contact into itself and exposes name, mobile and address
 * TextViews for callers to fill. The text colours come from ThemeManager when the row is built.
 * setItemSelected sets the selected state of all three fields together.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.utils.ThemeManager;

public class ContactItemView extends FrameLayout {

	/**
	 * Public so adapters can write to them directly. Every constructor sets them through initView.
	 */
	public TextView mItemName;
	public TextView mItemMobile;
	public TextView mItemAddress;

	public ContactItemView(Context context) {
		super(context);
		initView(context);
	}

	public ContactItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("NewApi")
	public ContactItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Called by each constructor after super, so the inflated children attach to this FrameLayout
	 * before the fields are looked up.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_contact, this);
		mItemName = (TextView) findViewById(R.id.itemName);
		mItemMobile = (TextView) findViewById(R.id.itemMobile);
		mItemAddress = (TextView) findViewById(R.id.itemAddress);
		// Colours are read once at construction, so a later theme change does not reach rows that
		// already exist.
		mItemName.setTextColor(ThemeManager.getInstance(context).getTextColors());
		mItemMobile.setTextColor(ThemeManager.getInstance(context).getTextColors());
		mItemAddress.setTextColor(ThemeManager.getInstance(context).getTextColors());
	}
	
	/**
	 * Sets the selected state of all three fields at once so they never disagree.
	 */
	public void setItemSelected(boolean selected) {
		mItemName.setSelected(selected);
		mItemMobile.setSelected(selected);
		mItemAddress.setSelected(selected);
	}
}
