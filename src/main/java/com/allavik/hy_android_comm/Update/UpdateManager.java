/*
 * Checks a server for a newer app version and downloads it. checkUpdate sends an asynchronous GET
 * and parses the JSON body into UpdateInfo with Gson. download enqueues the file with the system
 * DownloadManager and records the returned id in shared preferences, so that
 * UpdateCompleteReceiver can recognise the finished download and start installation.
 */
package com.allavik.hy_android_comm.Update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.allavik.MessageService.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.AsyncHttp.AsyncHttp;
import com.allavik.hy_android_comm.AsyncHttp.OnRequestFinishedListener;
import com.allavik.hy_android_comm.AsyncHttp.RequestAsync;

public class UpdateManager {
	
	private static final String TAG = UpdateManager.class.getName();
	
	public static final int CHECK_UPDATE_FAILED		= 0;
	public static final int CHECK_UPDATE_SUCCESS	= 1;
	
	private static UpdateManager mInstance;
	public static UpdateManager getInstance() {
		if (mInstance == null) {
			mInstance = new UpdateManager();
		}
		return mInstance;
	}
	
	public void checkUpdate(String url, final OnCheckUpdateListener listener) {
		RequestAsync request = AsyncHttp.createRequest("GET", null);
		request.request(url, null, new OnRequestFinishedListener() {
			
			@Override
			public void onRequestFinished(int statusCode, String content) {
				if (statusCode == RequestAsync.REQUEST_SUCCESS) {
					Gson gson = new Gson();
					UpdateInfo updateInfo;
					try {
						updateInfo = gson.fromJson(content, UpdateInfo.class);
					} catch (JsonSyntaxException e) {
						updateInfo = null;
					}
					if (listener != null) {
						// SUCCESS is reported only when the response was 200 and the body parsed.
						// Malformed JSON is caught and reported as FAILED with null info instead
						// of throwing out of the callback.
						listener.onCheckUpdate(updateInfo != null ? UpdateManager.CHECK_UPDATE_SUCCESS : UpdateManager.CHECK_UPDATE_FAILED, updateInfo);
					}
				} else {
					if (listener != null) {
						listener.onCheckUpdate(UpdateManager.CHECK_UPDATE_FAILED, null);
					}
				}
			}
		});
	}
	
	public void download(Context context, String url, String title, String description) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);  
		DownloadManager.Request request = new DownloadManager.Request(uri);
        // Limited to Wi-Fi, so on mobile data the download stays queued until Wi-Fi is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(title);
        request.setDescription(description);
        request.setVisibleInDownloadsUi(true);
		long downloadId = downloadManager.enqueue(request);
		// The key must match the one read in UpdateCompleteReceiver. Each call overwrites the
		// stored id, so only the most recent download triggers installation.
		SharedPreferencesHelper.getInstance(context).setLong(context.getPackageName() + "update", downloadId);
	}
}
