/*
 * Process-wide singleton that turns connectivity broadcasts into connected or disconnected
 * callbacks for a list of listeners. Listeners can be added or removed at any time, whether or not
 * the receiver is attached. mStarted keeps a repeated stop() from unregistering a receiver that is
 * not registered.
 */
package com.allavik.homemaking.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device gains or loses a network connection, from the
 * CONNECTIVITY_ACTION broadcast. The receiver is registered between start() and stop(); start()
 * may be called again while running.
 */
public class NetworkMonitor {

	public interface OnNetworkChangedListener {
		void onNetworkConnected();
		void onNetworkDisconnected();
	}

	private static NetworkMonitor mInstance;

	private Context mContext;
	private List<OnNetworkChangedListener> mListeners = new ArrayList<OnNetworkChangedListener>();
	private boolean mStarted;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean connected = info != null && info.isConnected();
			// Iterates over a copy, so a listener may register or unregister during its callback
			// without a ConcurrentModificationException. Having no active network counts as
			// disconnected.
			for (OnNetworkChangedListener listener : new ArrayList<OnNetworkChangedListener>(mListeners)) {
				if (connected) {
					listener.onNetworkConnected();
				} else {
					listener.onNetworkDisconnected();
				}
			}
		}
	};

	public static NetworkMonitor getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new NetworkMonitor(context);
		}
		return mInstance;
	}

	private NetworkMonitor(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold an Activity
		// alive.
		mContext = context.getApplicationContext();
	}

	public void register(OnNetworkChangedListener listener) {
		// The contains() check stops the same listener from being called twice per broadcast.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregister(OnNetworkChangedListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mStarted = true;
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mContext.unregisterReceiver(mReceiver);
		mStarted = false;
	}
}
