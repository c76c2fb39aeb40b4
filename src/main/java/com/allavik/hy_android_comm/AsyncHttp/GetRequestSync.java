/*
 * Runs GET requests synchronously by handing the finished URL to GetRequestAsync.httpRequest, so
 * the calling thread blocks until the result map comes back.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import android.net.Uri;

import java.util.Map;

/**
 * Blocking GET on the calling thread, done by GetRequestAsync's request code.
 */
public class GetRequestSync extends BaseRequestSync {

	@Override
	public Map<String, Object> request(String url, Map<String, String> header) {
		return GetRequestAsync.httpRequest(url, header);
	}

	/**
	 * The params are appended to url as GetRequestAsync does, so url should end with "?".
	 */
	@Override
	public Map<String, Object> request(String url, Map<String, String> header, Map<String, Object> params) {
		StringBuilder getUrl = new StringBuilder(url);
		if (params != null) {
			// Each pair is key=value with only the value URI-encoded, and a null value is sent as
			// "null". The builder grows past url only after the first pair, so "&" comes before
			// every later pair. For url "u?" with a=1 and b="x y" this gives "u?a=1&b=x%20y".
			for (String key : params.keySet()) {
				if (getUrl.length() > url.length()) {
					getUrl.append("&");
				}
				getUrl.append(key + "=" + Uri.encode(String.valueOf(params.get(key))));
			}
		}
		return GetRequestAsync.httpRequest(getUrl.toString(), header);
	}
}
