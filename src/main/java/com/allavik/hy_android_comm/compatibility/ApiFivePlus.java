/*
 * The same notification builders and audio setter for older devices, built with the support
 * library's NotificationCompat. They have no large icons or message counts, and there is also a
 * contact-name lookup by id.
 */
package com.allavik.hy_android_comm.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.allavik.hy_android_comm.R;

/**
 * Notifications and audio for API 5 to 10.
 */
public class ApiFivePlus {

	public static Notification createInCallNotification(Context context, String title, String msg, int iconID, PendingIntent intent) {
		// Unlike the newer variants, this takes no contact icon or name and shows title as the
		// title.
		return new NotificationCompat.Builder(context).setSmallIcon(iconID).setContentTitle(title)
				.setContentText(msg).setContentIntent(intent).setOngoing(true).getNotification();
	}

	public static Notification createNotification(Context context, String title, String message, int icon, int iconLevel, PendingIntent intent) {
		return new NotificationCompat.Builder(context).setSmallIcon(icon, iconLevel).setContentTitle(title)
				.setContentText(message).setContentIntent(intent).getNotification();
	}

	public static Notification createMessageNotification(Context context, String name, String msg, PendingIntent intent) {
		return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(name)
				.setContentText(msg).setTicker(msg).setContentIntent(intent).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).getNotification();
	}

	/**
	 * The display name of the contact with this id, or null.
	 */
	public static String refreshContactName(ContentResolver cr, String id) {
		String name = null;
		// The id binds to the "?" placeholder as a selection argument. Only DISPLAY_NAME is
		// requested, so column 0 is the name.
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts._ID + " = ?", new String[] { id }, null);
		if (c != null) {
			// An empty result leaves name null; the cursor is closed whether or not a row was
			// found.
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	public static void setAudioManagerInCallMode(AudioManager audioManager) {
		// Uses MODE_IN_CALL, where the API 11 variant uses MODE_IN_COMMUNICATION.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
	}
}
