/*
 * Gives the app a per-install device token. The first call takes a hardware identifier, or a
 * timestamp when none is readable, and hashes it with 64-bit FNV-1a. It saves the hex form in
 * private preferences, which later calls read back.
 */
package com.allavik.hy_android_comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.allavik.hy_android_comm.utils.FNVHash;

public class DeviceIdBuilder {
	private static final String PREF_NAME = "device_id_pref";
	private static final String KEY_DEVICE_ID = "deviceId";

	/**
	 * A stable hex token for this device, made once from the hardware id and kept in preferences.
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String deviceId = pref.getString(KEY_DEVICE_ID, null);
		// Only a missing value triggers a rebuild, so the token stays fixed until app data is
		// cleared.
		if (deviceId == null) {
			String origin = getOriginDeviceId(context);
			if (TextUtils.isEmpty(origin)) {
				origin = String.valueOf(System.nanoTime());
			}
			// toString(16) drops leading zeros, so the token has at most 16 hex digits and may be
			// shorter.
			deviceId = FNVHash.fnv1a_64(origin.getBytes()).toString(16);
			pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	/**
	 * The IMEI, else the Wi-Fi MAC, else ANDROID_ID; null when none is readable.
	 */
	@SuppressWarnings("deprecation")
	public static String getOriginDeviceId(Context context) {
		String deviceId = null;
		// Any exception here, a null manager included, leaves deviceId null, so the Wi-Fi source
		// is tried next.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			// no permission to read the IMEI
		}
		if (TextUtils.isEmpty(deviceId)) {
			try {
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				deviceId = wifi.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
				// no Wi-Fi
			}
		}
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
}
