/*
 * Abstract work queue backed by its own HandlerThread. The constructor starts the thread and binds
 * mHandler to its looper, with the thread as the callback. Every message sent to mHandler
 * therefore reaches the subclass's handleMessage on that background thread, and subclasses supply
 * add() to enqueue work.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public abstract class OperalQueue {

    protected QueueThread mHandlerThread;
    protected Handler mHandler;
    protected OnHandleListener mHandleListener;

    public OperalQueue() {
        mHandlerThread = new QueueThread(getThreadName());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), mHandlerThread);
    }

    public void setOnHandleListener(OnHandleListener listener) {
        mHandleListener = listener;
    }

    /**
     * Drops pending messages whose what field equals type; a message already being handled is not
     * affected.
     */
    public void remove(int type) {
        mHandler.removeMessages(type);
    }

    protected String getThreadName() {
        return OperalQueue.class.getName();
    }

    public abstract void handleMessage(Message msg);

    public abstract void add(int type, Object... objects);

    public interface OnHandleListener {

        void onHandle(int type, Object... objects);

    }

    private class QueueThread extends HandlerThread implements Handler.Callback {
        public QueueThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message message) {
            OperalQueue.this.handleMessage(message);
            return false;
        }
    }
}
