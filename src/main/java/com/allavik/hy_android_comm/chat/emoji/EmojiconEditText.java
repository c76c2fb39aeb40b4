/*
 * EditText that lets one extra touch listener watch every touch while keeping normal editing.
 */
package com.allavik.hy_android_comm.chat.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Chat input field. The listener set with setMyTouchListener sees every touch before the field
 * handles it, so the field still takes focus and places the caret.
 */
public class EmojiconEditText extends EditText {
	private OnTouchListener mMyTouchListener;

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMyTouchListener(OnTouchListener listener) {
		mMyTouchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMyTouchListener != null) {
			// The listener's return value is ignored, so it cannot consume the event.
			// super.onTouchEvent always runs afterwards, and its result is what the view reports.
			mMyTouchListener.onTouch(this, event);
		}
		return super.onTouchEvent(event);
	}
}
