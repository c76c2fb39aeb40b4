/*
 * Thin wrapper around SharedPreferences. It caches one helper for the default file and one per
 * named file, so repeated lookups share the same SharedPreferences object. Getters return the
 * given default when a key is absent. Every setter opens its own editor and applies it.
 */
package com.allavik.homemaking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes one preferences file: the app's default file, or a named one. There is one
 * instance per file; the first caller's application context is kept.
 */
public class SharedPreferencesHelper {
	private static SharedPreferencesHelper mInstance;
	private static Map<String, SharedPreferencesHelper> mNamedInstances = new HashMap<String, SharedPreferencesHelper>();

	private SharedPreferences mPreferences;

	/**
	 * synchronized, so two threads cannot both see mInstance as null and each create a helper.
	 */
	public static synchronized SharedPreferencesHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SharedPreferencesHelper(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
		}
		return mInstance;
	}

	public static synchronized SharedPreferencesHelper getInstance(Context context, String prefName) {
		// The map lookup and insert happen under the same class lock, so each name maps to exactly
		// one helper.
		SharedPreferencesHelper helper = mNamedInstances.get(prefName);
		if (helper == null) {
			helper = new SharedPreferencesHelper(context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE));
			mNamedInstances.put(prefName, helper);
		}
		return helper;
	}

	private SharedPreferencesHelper(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void setString(String key, String value) {
		// apply() updates memory at once and writes to disk in the background, so a following get
		// sees the new value, but a failed disk write is not reported.
		mPreferences.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}

	public void removeItem(String key) {
		mPreferences.edit().remove(key).apply();
	}
}
