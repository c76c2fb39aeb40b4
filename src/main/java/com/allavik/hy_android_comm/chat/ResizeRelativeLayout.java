/*
 * RelativeLayout that forwards every size change to one optional listener, called after the layout
 * has recorded its new size.
 */
package com.allavik.hy_android_comm.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells its listener each time its size changes, e.g. when the soft keyboard opens or closes.
 */
public class ResizeRelativeLayout extends RelativeLayout {
	private OnResizeListener mListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeRelativeLayout(Context context) {
		super(context);
	}

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On first layout Android passes 0 for oldw and oldh, so a listener comparing heights
		// should allow for that case; setting a null listener stops the callbacks.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
