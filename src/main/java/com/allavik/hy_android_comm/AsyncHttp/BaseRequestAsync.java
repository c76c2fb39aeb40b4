/*
 * Base for classes implementing RequestAsync, with the same wiring as BaseRequest: an optional
 * OperalQueue whose handler becomes this object, a Handler for callbacks, and short overloads that
 * forward with mainThread set to true.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.os.Handler;

import java.util.Map;

public abstract class BaseRequestAsync implements OperalQueue.OnHandleListener, RequestAsync {
    /**
     * Both are milliseconds: 10000 gives a 10 second limit for connecting and for waiting on
     * socket data.
     */
    public static final int REQUEST_TIMEOUT = 10000;
    public static final int SO_TIMEOUT = 10000;
    /**
     * Created on the constructing thread's Looper; callbacks posted to it run on that thread,
     * which is the main thread only when the object is built there.
     */
    protected Handler mHandler = new Handler();
    protected OperalQueue mQueue;
    protected boolean mNeedQueue = false;

    public BaseRequestAsync(OperalQueue queue) {
        if (queue == null) {
            mNeedQueue = false;
        } else {
            mNeedQueue = true;
            mQueue = queue;
            mQueue.setOnHandleListener(this);
        }

    }

    @Override
    public void request(String url, Map<String, String> header, OnRequestFinishedListener listener) {
        this.request(url, header, true, listener);
    }

    @Override
    public void request(String url, Map<String, String> header, Map<String, Object> param, OnRequestFinishedListener listener) {
        this.request(url, header, param, true, listener);
    }

    @Override
    public void request(String url, Map<String, String> header, String json, OnRequestFinishedListener listener) {
        this.request(url, header, json, true, listener);
    }

    @Override
    public void postFiles(String url, Map<String, String> header, Map<String, FileInfo> files, OnRequestFinishedListener listener) {
        this.postFiles(url, header, files, true, listener);
    }

    @Override
    public void multiRequest(String url, Map<String, String> header, Map<String, Object> param, Map<String, FileInfo> files, OnRequestFinishedListener listener) {
        this.multiRequest(url, header, param, files, true, listener);
    }

}
