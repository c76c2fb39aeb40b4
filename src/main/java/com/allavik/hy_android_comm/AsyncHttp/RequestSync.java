/*
 * Blocking counterpart of the asynchronous request contract. GET, parameter POST, string-body
 * POST, file upload and combined upload each return their outcome directly as a Map<String,
 * Object> instead of through a callback. There is no download and no main-thread option here.
 * REQUEST_SUCCESS repeats the 200 status value of the asynchronous interface.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.util.Map;

public interface RequestSync {
	
	public static final int REQUEST_SUCCESS		= 200;
	
	/**
	 * 同步的get请求
	 * @param url
	 * @param headers
	 * @return
	 */
	public Map<String, Object> request(String url, Map<String, String> headers);
	
	/**
	 * 同步的post请求，只传入参数
	 * @param url
	 * @param headers
	 * @param params
	 * @return
	 */
	public Map<String, Object> request(String url, Map<String, String> headers, Map<String, Object> params);
	
	/**
	 * 同步的post请求，只传入文件
	 * @param url
	 * @param headers
	 * @param files
	 * @return
	 */
	public Map<String, Object> postFiles(String url, Map<String, String> headers, Map<String, FileInfo> files);
	
	/**
	 * 同步的post请求，传入参数，并且传入文件
	 * @param url
	 * @param headers
	 * @param params
	 * @param files
	 * @return
	 */
	public Map<String, Object> multiRequest(String url, Map<String, String> headers, Map<String, Object> params, Map<String, FileInfo> files);
	
	/**
	 * 同步的请求，传入字符串body
	 * @param url
	 * @param headers
	 * @param body
	 * @return
	 */
	public Map<String, Object> request(String url, Map<String, String> headers, String body);
}
