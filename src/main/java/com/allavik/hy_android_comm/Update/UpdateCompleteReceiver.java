/*
 * Listens for DownloadManager broadcasts. When a finished download's id matches the id that
 * UpdateManager.download stored in shared preferences under the package name plus "update", it
 * queries that download's local file path and launches the package installer on it. Clicks on the
 * download notification are received but ignored.
 */
package com.allavik.hy_android_comm.Update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.allavik.MessageService.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.utils.LogUtil;

public class UpdateCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
	        // -1 means no update download has ever been recorded, and the check below then rejects
	        // every completion.
	        long updateid = SharedPreferencesHelper.getInstance(context).getLong(context.getPackageName() + "update", -1);
	        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	        if (updateid != -1 && updateid == id) {
	        	DownloadManager.Query query = new DownloadManager.Query();  
	            query.setFilterById(id);  
	            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	            Cursor c = dm.query(query);
	            int columnCount = c.getColumnCount();
	            String path = null;
	            while (c.moveToNext()) {  
	                for (int j = 0; j < columnCount; j++) {  
	                    String columnName = c.getColumnName(j);  
	                    String value = c.getString(j);
	                    LogUtil.debug("upate", columnName + ": " + value);
	                    if (columnName.equals("local_filename")) {
	                    	path = value;
	                    	// The break only leaves the column loop. Filtering by a single id
	                    	// yields at most one row, so one path is found.
	                    	break;
	                    }
	                }  
	            }
	            c.close();
	            LogUtil.debug("upate", "path: " + path);
	            if (path != null) {
	            	Intent installIntent = new Intent(Intent.ACTION_VIEW);  
		            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		            installIntent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");  
		            context.startActivity(installIntent);
		            
		            clearData(context);
	            }
	        }
	    } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
	    	
	    }
	}
	
	private void clearData(Context context) {
	}
}
