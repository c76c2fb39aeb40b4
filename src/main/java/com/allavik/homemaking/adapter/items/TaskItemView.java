/*
 * A task list row: it inflates item_task and exposes date, time, name and status TextViews.
 * setData fills the date from the part of the start time before the space, a "HH:mm - HH:mm" range
 * from the start and end, and the status description. It does not set the name field.
 */
package com.allavik.homemaking.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.server.bean.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskItemView extends FrameLayout {

	public TextView mItemDate;
	public TextView mItemTime;
	public TextView mItemName;
	public TextView mItemStatus;

	public TaskItemView(Context context) {
		super(context);
		initView(context);
	}

	public TaskItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	@SuppressLint("NewApi")
	public TaskItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_task, this);
		mItemDate = (TextView) findViewById(R.id.itemDate);
		mItemTime = (TextView) findViewById(R.id.itemTime);
		mItemName = (TextView) findViewById(R.id.itemName);
		mItemStatus = (TextView) findViewById(R.id.itemStatus);
	}
	
	/**
	 * Both timestamps must use "yyyy-MM-dd HH:mm:ss", and the start must contain a space for the
	 * date part. For example, a start ending "09:30:00" and an end ending "11:00:00" give "09:30 -
	 * 11:00".
	 */
	public void setData(Task task) {
		mItemDate.setText(task.getTaskStart().substring(0,
				task.getTaskStart().indexOf(" ")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date start = sdf.parse(task.getTaskStart());
			Date end = sdf.parse(task.getTaskEnd());
			// The same variable is reused as the output formatter only after both times have been
			// parsed with the input pattern.
			sdf = new SimpleDateFormat("HH:mm");
			String time = sdf.format(start) + " - " + sdf.format(end);
			mItemTime.setText(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mItemStatus.setText(task.getCurrentStatusDesc());
	}
}
