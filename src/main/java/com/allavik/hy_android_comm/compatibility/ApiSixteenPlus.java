/*
 * Notification builders for newer devices that match the other compatibility classes but finish
 * with build(); the notifications are returned unposted.
 */
package com.allavik.hy_android_comm.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.allavik.hy_android_comm.R;

/**
 * Notifications for API 16 and up.
 */
@SuppressWarnings("deprecation")
public class ApiSixteenPlus {

	public static Notification createInCallNotification(Context context, String title, String msg, int iconID,
			Bitmap contactIcon, String contactName, PendingIntent intent) {
		// title goes into the sub-text line rather than the content-info slot the API 11 variant
		// uses. The contact name stays the title, and setOngoing keeps it pinned.
		return new Notification.Builder(context).setSmallIcon(iconID).setLargeIcon(contactIcon).setContentTitle(contactName)
				.setContentText(msg).setSubText(title).setContentIntent(intent).setOngoing(true).build();
	}

	public static Notification createNotification(Context context, String title, String message, int icon, int iconLevel,
			Bitmap largeIcon, PendingIntent intent) {
		return new Notification.Builder(context).setSmallIcon(icon, iconLevel).setLargeIcon(largeIcon).setContentTitle(title)
				.setContentText(message).setContentIntent(intent).build();
	}

	public static Notification createMessageNotification(Context context, int msgCount, String name, String msg,
			Bitmap avatar, PendingIntent intent) {
		// Same as the API 11 message notification: the count as the number, auto-cancel on tap,
		// and default sound, vibration and lights.
		return new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(avatar)
				.setContentTitle(name).setContentText(msg).setTicker(msg).setNumber(msgCount)
				.setContentIntent(intent).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).build();
	}
}
