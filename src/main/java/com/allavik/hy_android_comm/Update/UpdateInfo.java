/*
 * Read-only holder of an update check's result; no constructor or setter here assigns the fields,
 * so unset ones read 0 or null.
 */
package com.allavik.hy_android_comm.Update;

/**
 * The update file: the newest versionCode, its name and the APK's URL.
 */
public class UpdateInfo {
	private int version;
	private String versionName;
	private String packageUrl;

	public int getVersion() {
		return version;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getPackageUrl() {
		return packageUrl;
	}
}
