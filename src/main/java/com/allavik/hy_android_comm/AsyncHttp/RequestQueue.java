/*
 * A lazily created singleton queue that turns each add call into a Handler message, with the
 * action as what and the parameter array as obj. When a message is delivered it goes to the
 * registered handle listener.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.os.Message;

public class RequestQueue extends OperalQueue {

    private static final String TAG = RequestQueue.class.getName();
	
	private static RequestQueue mQueue = null;
	
	public static OperalQueue share() {
		if (mQueue == null) {
			mQueue = new RequestQueue();
		}
		return mQueue;
	}
	
	@Override
	public void add(int action, Object... params) {
		mHandler.obtainMessage(action, params).sendToTarget();
	}

	@Override
	public void handleMessage(Message message) {
		// A message that arrives while no listener is registered is dropped.
		if (mHandleListener != null) {
			mHandleListener.onHandle(message.what, message.obj);
		}
	}

	@Override
	protected String getThreadName() {
		return TAG;
	}
}
