/*
 * Holds no state or logic; it only scopes the tap callback interface that PhotoView calls.
 */
package com.allavik.hy_android_comm.photoview;

import android.view.View;

/**
 * Holds the listener type of PhotoView.
 */
public class PhotoViewAttacher {

	public interface OnPhotoTapListener {
		/**
		 * x and y are the tap's position as fractions (0 to 1) of the view's width and height.
		 */
		void onPhotoTap(View view, float x, float y);
	}
}
