/*
 * Column names and content URI for the voice cache index used by VoiceCacheHelper. CREATED_DATE
 * holds System.currentTimeMillis() as a long and decides which rows the trim removes.
 */
package com.allavik.homemaking.provider;

public class VoiceCacheTable {
    public static final String TABLE_NAME = "voicecache_table";
    public static final String ID = "_id";
    public static final String USER_ID = "_user_id";
    public static final String GROUP_ID = "_group_id";
    public static final String VOICE_ID = "_voice_id";
    public static final String VOICE_PATH = "_voice_path";
    public static final String VOICE_DURATION = "_voice_duration";
    public static final String CREATED_DATE = "_created_date"; // long

    public static final String URI = "content://com.allavik.homemaking.provider/voicecache";
    public static final String PATH = "voicecache";
    public static final int AUTHORITY_CODE = 253;
}
