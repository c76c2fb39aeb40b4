/*
 * Owns a ScaleGestureDetector and is its own listener. Callers forward touch events to
 * onTouchEvent, and each onScale step goes to the listener along with this wrapper, whose
 * getScaleFactor reads the current step.
 */
package com.allavik.hy_android_comm.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Wraps ScaleGestureDetector and reports each scale step to a CompatibilityScaleGestureListener.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private ScaleGestureDetector mDetector;
	private CompatibilityScaleGestureListener mListener;

	public CompatibilityScaleGestureDetector(Context context) {
		mDetector = new ScaleGestureDetector(context, this);
	}

	public void setOnScaleListener(CompatibilityScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Without a listener this returns false, so the detector keeps accumulating the factor
		// instead of starting a new step.
		return mListener != null && mListener.onScale(this);
	}
}
