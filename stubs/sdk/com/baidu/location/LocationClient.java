package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient (the device's positioning). After start() it
 * reports, on the main thread, the position given by the system properties "stub.latitude" and
 * "stub.longitude" (read at each fix; default: 31.2304/121.4737, the seeded 上海 of the
 * replacement backend), as a network fix; "stub.locType" gives another BDLocation type, such as a
 * failure. With a scan span of 1000 ms or more it repeats the fix at that interval
 * until stop().
 */
public class LocationClient {
	public static final double DEFAULT_LATITUDE = 31.2304;
	public static final double DEFAULT_LONGITUDE = 121.4737;

	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption;
	private boolean mStarted;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mFix = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = new BDLocation(
					Double.parseDouble(System.getProperty("stub.latitude", String.valueOf(DEFAULT_LATITUDE))),
					Double.parseDouble(System.getProperty("stub.longitude", String.valueOf(DEFAULT_LONGITUDE))),
					Integer.getInteger("stub.locType", BDLocation.TypeNetWorkLocation));
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(location);
			}
			if (mStarted && mOption != null && mOption.mScanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.mScanSpan);
			}
		}
	};

	/**
	 * The context is ignored; the real client uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mHandler.post(mFix);
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mFix);
	}
}
