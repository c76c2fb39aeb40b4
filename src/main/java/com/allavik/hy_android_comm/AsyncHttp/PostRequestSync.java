/*
 * Runs POST requests synchronously through PostRequestAsync's static helpers: a form for a params
 * map, a raw body for a string, and multipart for files.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.util.Map;

/**
 * Blocking POSTs on the calling thread, done by PostRequestAsync's request code.
 */
public class PostRequestSync extends BaseRequestSync {

	@Override
	public Map<String, Object> request(String url, Map<String, String> header, Map<String, Object> params) {
		return PostRequestAsync.httpPostForm(url, header, params);
	}

	@Override
	public Map<String, Object> request(String url, Map<String, String> header, String body) {
		return PostRequestAsync.httpPostJson(url, header, body);
	}

	@Override
	public Map<String, Object> postFiles(String url, Map<String, String> header, Map<String, FileInfo> files) {
		// Null params make the multipart request carry only the files; multiRequest below sends
		// params and files through the same helper.
		return PostRequestAsync.httpPostFiles(url, header, null, files);
	}

	@Override
	public Map<String, Object> multiRequest(String url, Map<String, String> header, Map<String, Object> params, Map<String, FileInfo> files) {
		return PostRequestAsync.httpPostFiles(url, header, params, files);
	}
}
