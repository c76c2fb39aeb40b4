/*
 * Gives a list widget a mutable list of rows. setData, addData and reset change the list and call
 * notifyDataSetChanged so the widget redraws. getView hands each row's item to the subclass's
 * getItemView.
 */
package com.allavik.hy_android_comm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items; subclasses build each row in getItemView.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class CustomBaseAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	// The list given to setData is kept as is, not copied, so edits here show up in the caller's
	// list and the reverse.
	private List mData;

	public CustomBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	protected abstract View getItemView(int position, Object data, View convertView, ViewGroup parent);

	/**
	 * Replaces the items; null leaves the adapter empty.
	 */
	public void setData(List data) {
		mData = data;
		notifyDataSetChanged();
	}

	public void addData(List data) {
		if (mData == null) {
			mData = new ArrayList();
		}
		if (data != null) {
			// Appends into whatever list setData stored, so that list must accept additions.
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addData(Object item) {
		if (mData == null) {
			mData = new ArrayList();
		}
		mData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * The adapter's own list, or null when none was set.
	 */
	public List getData() {
		return mData;
	}

	public void reset() {
		if (mData != null) {
			mData.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null, so getItemView must handle null data.
		if (position < 0 || position >= getCount()) {
			return null;
		}
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, getItem(position), convertView, parent);
	}
}
