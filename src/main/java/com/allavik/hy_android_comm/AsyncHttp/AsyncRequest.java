/*
 * Contract for non-blocking HTTP calls that report their outcome through
 * OnRequestFinishedListener. Each call shape comes in a pair, one without a mainThread flag and
 * one with it, where the flag chooses the thread on which the listener is invoked; the base
 * classes here make the short form pass true.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.util.Map;

public interface AsyncRequest {

    /**
     * Status code callers can compare with the one handed to the listener; 200 is HTTP OK.
     */
    int REQUEST_SUCCESS = 200;

    /**
     * 默认在主线程回调结果
     */
    void request(String url,
                 Map<String, String> header,
                 OnRequestFinishedListener listener);

    /**
     * In the DELETE implementations, false runs the listener on the worker thread that performed
     * the request.
     */
    void request(String url,
                 Map<String, String> header,
                 boolean mainThread,
                 OnRequestFinishedListener listener);

    void request(String url,
                 Map<String, String> header,
                 String json,
                 OnRequestFinishedListener listener);

    void request(String url,
                 Map<String, String> header,
                 String json,
                 boolean mainThread,
                 OnRequestFinishedListener listener);

    /**
     * 默认在主线程回调结果
     */
    void request(String url,
                 Map<String, String> header,
                 Map<String, Object> param,
                 OnRequestFinishedListener listener);
    /**
     * The DELETE implementations turn param into key=value query pairs appended to url.
     */
    void request(String url,
                 Map<String, String> header,
                 Map<String, Object> param,
                 boolean mainThread,
                 OnRequestFinishedListener listener);

    /**
     * 默认在主线程回调结果
     */
    void postFiles(String url,
                   Map<String, String> header,
                   Map<String, FileInfo> files,
                   OnRequestFinishedListener listener);
    void postFiles(String url,
                   Map<String, String> header,
                   Map<String, FileInfo> files,
                   boolean mainThread,
                   OnRequestFinishedListener listener);

    /**
     * 默认在主线程回调结果
     */
    void multiRequest(String url,
                      Map<String, String> header,
                      Map<String, Object> param,
                      Map<String, FileInfo> files,
                      OnRequestFinishedListener listener);
    void multiRequest(String url,
                      Map<String, String> header,
                      Map<String, Object> param,
                      Map<String, FileInfo> files,
                      boolean mainThread,
                      OnRequestFinishedListener listener);

}
