/*
 * Keeps an index of voice files in the voicecache table, keyed by user, group and voice id, and
 * trims the cache directory once it grows past 10 MiB. addVoiceInfo upserts a row stamped with the
 * current time and then calls checkAndReleaseCacheSize. That method runs on a new thread, totals
 * the bytes in the getCacheDir directory and, when over the limit, deletes the files and rows
 * created before the middle row's time. getVoiceInfoByVoiceId is the lookup side. Both public
 * methods query the resolver on the calling thread.
 */
package com.allavik.homemaking.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.allavik.hy_android_comm.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoiceCacheHelper {
    private static VoiceCacheHelper mInstance;
    /**
     * Static, and set only when getInstance creates the instance, so the trim thread can reach the
     * resolver.
     */
    private static Context mContext;
    /**
     * 10*1024*1024 = 10,485,760 bytes, compared against the summed size of the files in the cache
     * directory.
     */
    private static final long MAX_CACHE_SIZE = 10*1024*1024;
    /**
     * Non-null while a trim pass is running; it is checked before starting another and cleared by
     * the thread itself.
     */
    private static Thread mRecycleThread;

    public static VoiceCacheHelper getInstance(Context context) {
        if (mInstance == null) {
            mContext = context.getApplicationContext();
            mInstance = new VoiceCacheHelper();
        }
        return mInstance;
    }

    /**
     * Appends Voice to the AppUtils cache path with no separator and creates the directory if it
     * is missing. The trim thread lists this same directory.
     */
    public static String getCacheDir() {
        String cacheDir = AppUtils.getCacheDir("/Homemaking/cache/");
        cacheDir += "Voice";
        File fileFolder = new File(cacheDir);
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns null when no row matches the user, group and voice id triple; otherwise it uses the
     * first matching row's path and duration. voiceId must be non-null, because longValue() is
     * called on it.
     */
    public VoiceInfo getVoiceInfoByVoiceId(long userId, long groupId, Long voiceId) {
        VoiceInfo info = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri voiceCacheUri = Uri.parse(VoiceCacheTable.URI);
        Cursor cursor = contentResolver.query(voiceCacheUri, null, VoiceCacheTable.VOICE_ID + "=" + voiceId.longValue() +
                        " AND " + VoiceCacheTable.USER_ID + "=" + userId + " AND " + VoiceCacheTable.GROUP_ID + "=" + groupId,
                null, null);
        // The cursor is closed on both branches, whether or not a row was found.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            info = new VoiceInfo();
            info.voiceId = voiceId;
            info.voicePath = cursor.getString(cursor.getColumnIndex(VoiceCacheTable.VOICE_PATH));
            info.voiceDuration = cursor.getInt(cursor.getColumnIndex(VoiceCacheTable.VOICE_DURATION));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return info;
    }

    /**
     * Upserts by the user, group and voice id triple: a matching row is overwritten, otherwise a
     * new row is inserted.
     */
    public void addVoiceInfo(long userId, long groupId, Long voiceId, String voicePath, Integer voiceDuration) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri voiceCacheUri = Uri.parse(VoiceCacheTable.URI);

        Cursor cursor = contentResolver.query(voiceCacheUri, null, VoiceCacheTable.VOICE_ID + "=" + voiceId.longValue() +
                        " AND " + VoiceCacheTable.USER_ID + "=" + userId + " AND " + VoiceCacheTable.GROUP_ID + "=" + groupId,
                null, null);

        ContentValues values = new ContentValues();
        values.put(VoiceCacheTable.USER_ID, userId);
        values.put(VoiceCacheTable.GROUP_ID, groupId);
        values.put(VoiceCacheTable.VOICE_ID, voiceId);
        values.put(VoiceCacheTable.VOICE_PATH, voicePath);
        values.put(VoiceCacheTable.VOICE_DURATION, voiceDuration);
        // The timestamp is refreshed on update too, so a re-added voice counts as new when the
        // trim removes rows by creation date.
        values.put(VoiceCacheTable.CREATED_DATE, System.currentTimeMillis());
        if (cursor != null && cursor.getCount() > 0) {
            contentResolver.update(voiceCacheUri, values,  VoiceCacheTable.VOICE_ID + "=" + voiceId.longValue() +
                    " AND " + VoiceCacheTable.USER_ID + "=" + userId + " AND " + VoiceCacheTable.GROUP_ID + "=" + groupId, null);
        } else {
            contentResolver.insert(voiceCacheUri, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        // Runs after every add, whether or not this entry changed the directory's size.
        this.checkAndReleaseCacheSize();
    }

    private void checkAndReleaseCacheSize() {
        if (mRecycleThread == null) {
            mRecycleThread = new Thread() {
                @Override
                public void run() {
                    long totalSize = 0;
                    File cacheDir = new File(VoiceCacheHelper.getCacheDir());
                    File[] files = cacheDir.listFiles();
                    for (File file : files) {
                        try {
                            // Each file is opened and its available() value taken as its byte
                            // count. A file that cannot be opened throws an IOException, which is
                            // printed and adds nothing to the total.
                            FileInputStream fis = new FileInputStream(file);
                            totalSize += fis.available();
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // For example, three files of 4 MiB each total 12,582,912 bytes, which is over
                    // the limit, so trimming runs.
                    if (totalSize > MAX_CACHE_SIZE) {
                        ContentResolver contentResolver = mContext.getContentResolver();
                        Uri voiceCacheUri = Uri.parse(VoiceCacheTable.URI);
                        // Sorting ascending by CREATED_DATE makes index count/2 the middle
                        // timestamp. With a single row, the cutoff is that row's own date and
                        // nothing is removed.
                        Cursor cursor = contentResolver.query(voiceCacheUri, null, null, null, VoiceCacheTable.CREATED_DATE + " ASC");
                        if (cursor!= null && cursor.getCount() > 0) {
                            // The row at index count/2 gives the cutoff: with 10 rows, index 5.
                            cursor.moveToPosition(cursor.getCount()/2);
                            long createDate = cursor.getLong(cursor.getColumnIndex(VoiceCacheTable.CREATED_DATE));
                            // The comparison is strictly less than, so the cutoff row and any row
                            // sharing its date are kept. With 10 distinct dates, 5 rows go.
                            Cursor expiredCursor = contentResolver.query(voiceCacheUri, null, VoiceCacheTable.CREATED_DATE + "<" + createDate, null, null);
                            if (expiredCursor != null && expiredCursor.getCount() > 0 ) {
                                if (expiredCursor.moveToFirst()) {
                                    do {
                                        // Files are deleted while the expired rows still exist, so
                                        // their paths can be read. A path whose file is already
                                        // gone is skipped, but its row is still deleted below.
                                        String filePath = expiredCursor.getString(expiredCursor.getColumnIndex(VoiceCacheTable.VOICE_PATH));
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } while (expiredCursor.moveToNext());
                                }
                            }

                            if (expiredCursor != null) {
                                expiredCursor.close();
                            }

                            contentResolver.delete(voiceCacheUri, VoiceCacheTable.CREATED_DATE + "<" + createDate, null);
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Cleared at the end so a later addVoiceInfo can start a new pass. When the
                    // total is under the limit, it is cleared without touching the database.
                    mRecycleThread = null;
                }
            };
            mRecycleThread.start();
        }
    }
}
