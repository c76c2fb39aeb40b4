/*
 * Caches one helper per preferences file name in a static map, so repeated lookups share one
 * SharedPreferences. Each helper opens its file in private mode through the application context.
 * Setters write with commit, so the value is on disk before they return. Getters hand back the
 * given default when the key is absent.
 */
package com.allavik.MessageService.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One helper per preferences file name.
 */
public class SharedPreferencesHelper {
	private static final String DEFAULT_NAME = "MessageServicePref";
	private static Map<String, SharedPreferencesHelper> mInstances = new HashMap<String, SharedPreferencesHelper>();
	private SharedPreferences mPref;

	private SharedPreferencesHelper(Context context, String name) {
		mPref = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static SharedPreferencesHelper getInstance(Context context) {
		return getInstance(context, DEFAULT_NAME);
	}

	/**
	 * Synchronized so two threads cannot create two helpers for one name. A later call with
	 * another context still returns the helper made with the first one.
	 */
	public static synchronized SharedPreferencesHelper getInstance(Context context, String name) {
		SharedPreferencesHelper helper = mInstances.get(name);
		if (helper == null) {
			helper = new SharedPreferencesHelper(context, name);
			mInstances.put(name, helper);
		}
		return helper;
	}

	public void setString(String key, String value) {
		// commit writes synchronously and returns whether it succeeded; that result is dropped
		// here, as in the other setters.
		mPref.edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public void setLong(String key, long value) {
		mPref.edit().putLong(key, value).commit();
	}

	public long getLong(String key, long defValue) {
		return mPref.getLong(key, defValue);
	}

	public void removeItem(String key) {
		mPref.edit().remove(key).commit();
	}
}
