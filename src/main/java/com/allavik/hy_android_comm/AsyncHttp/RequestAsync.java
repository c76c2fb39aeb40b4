/*
 * Defines the asynchronous HTTP contract: GET, POST with a parameter map, POST with a raw string
 * body, file upload, upload of parameters and files together, and file download. Each call returns
 * at once and reports its outcome through an OnRequestFinishedListener, which in the shown callers
 * receives the status code and the response body as a string. Every request or upload operation
 * comes as a pair, where one overload adds a flag choosing whether the callback runs on the main
 * thread; download exists only in the flagged form.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.util.Map;

/**
 * Instances come from AsyncHttp.createRequest, as in UpdateManager, which passes a method name and
 * null, and also passes null headers to the GET overload. Callers judge success by comparing the
 * callback's status code with REQUEST_SUCCESS, so for them any other code, including other 2xx
 * values and redirects, counts as failure.
 */
public interface RequestAsync {

    /**
     * 请求成功状态码
     */
    public static final int REQUEST_SUCCESS = 200;

    /**
     * get请求
     * @param url 请求url地址
     * @param headers 请求头部
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, OnRequestFinishedListener listener);

    /**
     * get请求
     * @param url 请求url地址
     * @param headers 请求头部
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, boolean mainThread, OnRequestFinishedListener listener);

    /**
     * post请求，传入参数
     * @param url 请求url地址
     * @param headers 请求头部
     * @param params 请求参数，格式为Map<String, Object>
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, Map<String, Object> params, OnRequestFinishedListener listener);

    /**
     * post请求，传入参数
     * @param url 请求url地址
     * @param headers 请求头部
     * @param params 请求参数，格式为Map<String, Object>
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, Map<String, Object> params, boolean mainThread, OnRequestFinishedListener listener);

    /**
     * post请求,只传入字符类型
     * @param url 请求url地址
     * @param headers 请求头部
     * @param body 请求body
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, String body, OnRequestFinishedListener listener);


    /**
     * post请求,只传入字符类型
     * @param url 请求url地址
     * @param headers 请求头部
     * @param body 请求body
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void request(String url, Map<String, String> headers, String body, boolean mainThread, OnRequestFinishedListener listener);

    /**
     * post 请求只传入文件
     * @param url 请求url地址
     * @param headers 请求头部
     * @param files 上传的文件内容，格式为 Map<String, FileInfo>
     * @param listener 请求完成回调
     */
    public void postFiles(String url, Map<String, String> headers, Map<String, FileInfo> files, OnRequestFinishedListener listener);

    /**
     * post 请求只传入文件
     * @param url 请求url地址
     * @param headers 请求头部
     * @param files 上传的文件内容，格式为 Map<String, FileInfo>
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void postFiles(String url, Map<String, String> headers, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener);

    /**
     * post 请求，传入参数和文件
     * @param url 请求url地址
     * @param headers 请求头部
     * @param params 上传参数
     * @param files 上传的文件内容，格式为 Map<String, FileInfo>
     * @param listener 请求完成回调
     */
    public void multiRequest(String url, Map<String, String> headers, Map<String, Object> params, Map<String, FileInfo> files, OnRequestFinishedListener listener);

    /**
     * post 请求，传入参数和文件
     * @param url 请求url地址
     * @param headers 请求头部
     * @param params 上传参数
     * @param files 上传的文件内容，格式为 Map<String, FileInfo>
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void multiRequest(String url, Map<String, String> headers, Map<String, Object> params, Map<String, FileInfo> files, boolean mainThread, OnRequestFinishedListener listener);

    /**
     * 下载文件
     * @param url 下载文件地址
     * @param savePath 保存目录地址
     * @param headers 请求头部
     * @param mainThread 是否在主线程回调结果
     * @param listener 请求完成回调
     */
    public void download(String url, String savePath, Map<String, String> headers, boolean mainThread, OnRequestFinishedListener listener);

}
