/*
 * Callback that receives an update-check status and the parsed update info, which is null when the
 * check fails.
 */
package com.allavik.hy_android_comm.Update;

public interface OnCheckUpdateListener {
	public void onCheckUpdate(int status, UpdateInfo updateInfo);
}
