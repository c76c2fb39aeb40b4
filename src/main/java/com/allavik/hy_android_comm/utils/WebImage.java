/*
 * Lazily creates one process-wide wrapper that initialises Universal Image Loader with its default
 * configuration. It shares display options that cache in memory and on disk. The loadImage
 * overloads use those options or per-call options derived from them.
 */
package com.allavik.hy_android_comm.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads web images through Universal Image Loader, cached in memory and on disk.
 */
public class WebImage {
	private static WebImage mInstance;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	private WebImage(Context context) {
		mImageLoader = ImageLoader.getInstance();
		// The application context is used, so the loader never keeps the Activity passed in; only
		// the first caller's context is ever used.
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static WebImage getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WebImage(context);
		}
		return mInstance;
	}

	public void loadImage(String url, ImageView view) {
		mImageLoader.displayImage(url, view, mOptions);
	}

	public void loadImage(String url, int defaultRes, ImageView view) {
		loadImage(url, defaultRes, view, true);
	}

	/**
	 * defaultRes shows while loading and on failure; cacheOnDisk false keeps the image in memory
	 * only.
	 */
	public void loadImage(String url, int defaultRes, ImageView view, boolean cacheOnDisk) {
		// cloneFrom copies the shared options, so memory caching stays on and mOptions is left
		// unchanged for other calls.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cloneFrom(mOptions)
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
				.cacheOnDisk(cacheOnDisk).build();
		mImageLoader.displayImage(url, view, options);
	}

	public void loadImage(String url, ImageView view, ImageLoadingListener listener) {
		mImageLoader.displayImage(url, view, mOptions, listener);
	}

	public void loadImage(String url, ImageLoadingListener listener) {
		// Loads without a view, so the bitmap is delivered only through the listener.
		mImageLoader.loadImage(url, mOptions, listener);
	}
}
