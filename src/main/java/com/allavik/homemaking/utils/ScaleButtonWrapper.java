/*
 * Gives a view a shrink-on-press effect and a click that tolerates small finger movement. The
 * constructor installs its own touch listener on the view. A finger down stores the touch point in
 * fields and animates the view to 90% scale; lifting or cancelling animates it back. A lift within
 * 8 pixels of the down point on both axes calls the click listener 200 ms later through a Handler.
 */
package com.allavik.homemaking.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class ScaleButtonWrapper {

	private View mScaleView;
	private OnClickListener mClickListener;
	
	private float mOriginX;
	private float mOriginY;
	
	/**
	 * Bound to the looper of the thread that builds the wrapper, so it must be built on a thread
	 * with a looper, and the delayed click runs on that thread.
	 */
	private Handler mHandler = new Handler();
	
	public ScaleButtonWrapper(View view, OnClickListener clickListener) {
		mScaleView = view;
		mClickListener = clickListener;
		// The listener field is already set here, because field initializers run before the
		// constructor body; this replaces any touch listener the view had.
		mScaleView.setOnTouchListener(mOnTouchClickListener);
	}
	
	private OnTouchListener mOnTouchClickListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN: {
                mOriginX = event.getX();
                mOriginY = event.getY();
                scaleDown();
                // Returning true claims the gesture, so the view keeps receiving the up and cancel
                // events that follow.
                return true;
		    }
                
		    case MotionEvent.ACTION_UP: {
		    	scaleReset();
		    	
		    	// Distance in pixels from the down point: down at (10,10) and up at (15,20) gives
		    	// 5 and 10, so no click.
		    	float moveX = Math.abs(mOriginX-event.getX());
		    	float moveY = Math.abs(mOriginY-event.getY());
		    	
		    	// treat as a click only if the finger barely moved
		    	if(moveX < 8 && moveY < 8 && mClickListener != null) {
		    		// The delay equals the 200 ms reset animation, so the click runs once the view
		    		// is back to full size.
		    		mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mClickListener.onClick(mScaleView);
						}
					}, 200);
		    		
		    	}
		    	break;
		    }

		    // A cancelled gesture only restores the size and never clicks.
		    case MotionEvent.ACTION_CANCEL:
		    	scaleReset();
		    	break;

		    default:
		    	break;
			}
			
			return false;
		}
	};
	
	 private void scaleDown() {
	        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mScaleView, "scaleX", 0.9f);
	        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mScaleView, "scaleY", 0.9f);
	        AnimatorSet scaleDown = new AnimatorSet();
	        scaleDown.playTogether(scaleX, scaleY);
	        scaleDown.setDuration(200);
	        scaleDown.start();
	    }
	    
	    private void scaleReset() {
	    	ObjectAnimator scaleX = ObjectAnimator.ofFloat(mScaleView, "scaleX", 1f);
	        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mScaleView, "scaleY", 1f);
	        AnimatorSet scaleBack = new AnimatorSet();
	        scaleBack.playTogether(scaleX, scaleY);
	        scaleBack.setDuration(200);
	        scaleBack.start();
	    }
}
