/*
 * Fills review list rows. Recycled rows are reused when convertView is given. Each row shows a
 * rating label, the date part of the creation time and the comment text.
 */
package com.allavik.homemaking.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.homemaking.adapter.items.ReviewItemView;
import com.allavik.homemaking.server.bean.Review;
import com.allavik.hy_android_comm.adapter.CustomBaseAdapter;

public class ReviewAdapter extends CustomBaseAdapter {

	public ReviewAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getItemView(int position, Object data,
			View convertView, ViewGroup viewGroup) {
		ReviewItemView itemView;
		if (convertView == null) {
			itemView = new ReviewItemView(mContext);
			convertView = itemView;
		} else {
			itemView = (ReviewItemView) convertView;
		}
		Review review = (Review) data;
		// The rate is cast to int, which truncates. For example, 0.5 becomes 0 and shows the
		// middle label. -1, 0 and 1 have their own labels, and any other value, such as 2, shows
		// the same label as 1.
		switch ((int) review.getRate()) {
		case -1:
			itemView.mItemLevel.setText("差评");
			break;
		case 0:
			itemView.mItemLevel.setText("中评");
			break;
		case 1:
			itemView.mItemLevel.setText("好评");
			break;
		default:
			itemView.mItemLevel.setText("好评");
			break;
		}
		// The created date must contain a space; only the text before the first space is shown.
		itemView.mItemCreateDate.setText(review.getCreatedDate().substring(0,
				review.getCreatedDate().indexOf(" ")));
		if (review.getComments() != null) {
			itemView.mItemComments.setText(review.getComments());
		}
		return convertView;
	}
}
