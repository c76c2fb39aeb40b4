/*
 * Static helpers that choose a notification, contact or audio implementation from the running
 * platform's API level read from Build.VERSION.SDK_INT. The dispatchers test the highest level
 * first (16, then 11) and fall back to ApiFivePlus, so exactly one helper runs per call. The
 * scale-detector and contact-name helpers instead return null below their minimum level, and
 * callers must handle that.
 */
package com.allavik.hy_android_comm.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;

public class Compatibility {
    public static Notification createInCallNotification(Context context, String title,
            String message, int iconID, Bitmap contactIcon, String contactName, PendingIntent intent) {
        // Levels are tested from highest down, so a device at 16 or above uses ApiSixteenPlus even
        // though it also passes the level-11 test; at SDK_INT 14 ApiElevenPlus is used. Below 11
        // the contact icon and name are not passed on.
        return isAboveOrEqualAPI16() ? ApiSixteenPlus.createInCallNotification(context, title, message, iconID, contactIcon, contactName, intent) : isAboveOrEqualAPI11() ? ApiElevenPlus.createInCallNotification(context, title, message, iconID, contactIcon, contactName, intent) : ApiFivePlus.createInCallNotification(context, title, message, iconID, intent);
    }

    public static Notification createNotification(Context context, String title,
            String message, int icon, int iconLevel, Bitmap largeIcon, PendingIntent intent) {
        // Below level 11 largeIcon is dropped, because the ApiFivePlus call does not take it.
        return isAboveOrEqualAPI16() ? ApiSixteenPlus.createNotification(context, title, message, icon, iconLevel, largeIcon, intent) : isAboveOrEqualAPI11() ? ApiElevenPlus.createNotification(context, title, message, icon, iconLevel, largeIcon, intent) : ApiFivePlus.createNotification(context, title, message, icon, iconLevel, intent);
    }

    public static Notification createMessageNotification(Context context, int msgCount, String name, String message, Bitmap avatar, PendingIntent intent) {
        if (isAboveOrEqualAPI16()) {
            return ApiSixteenPlus.createMessageNotification(context, msgCount, name, message, avatar, intent);
        } else if (isAboveOrEqualAPI11()) {
            return ApiElevenPlus.createMessageNotification(context, msgCount, name, message, avatar, intent);
        }
        // The fallback below level 11 receives neither msgCount nor the avatar.
        return ApiFivePlus.createMessageNotification(context, name, message, intent);
    }

    public static String refreshContactName(ContentResolver cr, String id) {
        // Returns null below level 5 instead of calling ApiFivePlus.
        return isAboveOrEqualAPI05() ? ApiFivePlus.refreshContactName(cr, id) : null;
    }

    /**
     * Returns null below level 8, so callers must check the result. At or above level 8 the
     * listener is attached before the detector is returned.
     */
    public static CompatibilityScaleGestureDetector getScaleGestureDetector(Context context,
            CompatibilityScaleGestureListener listener) {
        if (isAboveOrEqualAPI08()) {
            CompatibilityScaleGestureDetector detector = new CompatibilityScaleGestureDetector(context);
            detector.setOnScaleListener(listener);
            return detector;
        }
        return null;
    }

    /**
     * Level 11 is the threshold here; there is no separate level-16 branch.
     */
    public static void setAudioManagerInCallMode(AudioManager audioManager) {
        if (isAboveOrEqualAPI11()) {
            ApiElevenPlus.setAudioManagerInCallMode(audioManager);
        } else {
            ApiFivePlus.setAudioManagerInCallMode(audioManager);
        }
    }

    /**
     * Compares the running platform's SDK_INT against the matching Build.VERSION_CODES level.
     */
    public static boolean isAboveOrEqualAPI11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAboveOrEqualAPI08() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isAboveOrEqualAPI05() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * JELLY_BEAN is API level 16, the highest threshold the dispatchers above test.
     */
    public static boolean isAboveOrEqualAPI16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
