/*
 * Shared base for asynchronous request classes. It stores an optional queue, registers itself as
 * that queue's handler, and turns every overload lacking a mainThread flag into the flagged
 * overload with true, leaving the real work to subclasses.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.os.Handler;

import java.util.Map;

public abstract class BaseRequest implements OperalQueue.OnHandleListener, AsyncRequest {
    /**
     * Connection and socket-read timeouts in milliseconds, so 10 seconds each when subclasses pass
     * them to HttpConnectionParams.
     */
    public static final int REQUEST_TIMEOUT = 10000;
    public static final int SO_TIMEOUT = 10000;
    /**
     * Handler() binds to the Looper of the thread that constructs the object, so runnables posted
     * through it run on that thread.
     */
    protected Handler mHandler = new Handler();
    protected OperalQueue mQueue;
    protected boolean mNeedQueue = false;

    public BaseRequest(OperalQueue queue) {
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
