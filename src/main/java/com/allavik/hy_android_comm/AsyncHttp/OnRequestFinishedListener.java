/*
 * Callback receiving a request's HTTP status code and its response text or file path.
 */
package com.allavik.hy_android_comm.AsyncHttp;

public interface OnRequestFinishedListener {
    void onRequestFinished(int statusCode, String content);
}
