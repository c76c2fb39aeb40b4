/*
 * The LinkedHashMap keeps fields in insertion order, and setting an existing key replaces its
 * value in place.
 */
package com.allavik.hy_android_comm.AsyncHttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields, rendered by toString as an application/x-www-form-urlencoded body in UTF-8.
 */
public class FormData {
	private Map<String, Object> mValues = new LinkedHashMap<String, Object>();

	public void setValue(String key, Object value) {
		mValues.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : mValues.entrySet()) {
				if (builder.length() > 0) {
					builder.append('&');
				}
				// Values go through String.valueOf, so null becomes the text "null". URLEncoder
				// turns spaces into '+', so "a b" becomes "a+b".
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
}
