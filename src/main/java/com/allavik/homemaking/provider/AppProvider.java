/*
 * Serves the contact, message and voice cache tables from one SQLite database through the
 * ContentProvider calls. Each call maps its URI to a table with getTableName, then passes
 * selection, values and sort order straight to SQLiteDatabase. The database helper is built in
 * onCreate, and the file is opened only on the first query, insert, update or delete.
 */
package com.allavik.homemaking.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's local store: the contact, message and voice cache tables in one SQLite database,
 * reached at content://com.allavik.homemaking.provider/{contact,message,voicecache}.
 */
public class AppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.allavik.homemaking.provider";

    private static final String DB_NAME = "homemaking.db";
    /**
     * onCreate below runs only when the database file does not yet exist. Because onUpgrade is
     * empty, raising this number leaves the tables of an existing file as they are.
     */
    private static final int DB_VERSION = 1;

    /**
     * Only the bare table paths are registered. A URI with a row id appended, such as the one
     * insert returns, matches nothing and is rejected by getTableName.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mUriMatcher.addURI(AUTHORITY, ContactTable.PATH, ContactTable.AUTHORITY_CODE);
        mUriMatcher.addURI(AUTHORITY, MessageTable.PATH, MessageTable.AUTHORITY_CODE);
        mUriMatcher.addURI(AUTHORITY, VoiceCacheTable.PATH, VoiceCacheTable.AUTHORITY_CODE);
    }

    private DatabaseHelper mDbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ContactTable.TABLE_NAME + " ("
                    + ContactTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ContactTable.USER_ID + " INTEGER, "
                    + ContactTable.CONTACT_ID + " TEXT, "
                    + ContactTable.CONTACT_NAME + " TEXT, "
                    + ContactTable.CONTACT_MOBILE + " TEXT, "
                    + ContactTable.CONTACT_PROVINCE + " TEXT, "
                    + ContactTable.CONTACT_CITY + " TEXT, "
                    + ContactTable.CONTACT_ADDRESS + " TEXT)");
            // The id is INTEGER PRIMARY KEY without AUTOINCREMENT, so the inserter may supply it.
            // Inserting an id that already exists fails, and insert then returns null.
            db.execSQL("CREATE TABLE " + MessageTable.TABLE_NAME + " ("
                    + MessageTable.ID + " INTEGER PRIMARY KEY, "
                    + MessageTable.MSG_USER_ID + " INTEGER, "
                    + MessageTable.MSG_MESSAGE_TYPE + " INTEGER, "
                    + MessageTable.MSG_FROM_USERID + " INTEGER, "
                    + MessageTable.MSG_FROM_DISPLAYNAME + " TEXT, "
                    + MessageTable.MSG_TO_GROUP_ID + " INTEGER, "
                    + MessageTable.MSG_CONTENT_TEXT + " TEXT, "
                    + MessageTable.MSG_LATITUDE + " REAL, "
                    + MessageTable.MSG_LONGITUDE + " REAL, "
                    + MessageTable.MSG_CONTENT_URL + " TEXT, "
                    + MessageTable.MSG_THUMBNAIL + " TEXT, "
                    + MessageTable.MSG_IMAGE + " TEXT, "
                    + MessageTable.MSG_VOICE_ID + " INTEGER, "
                    + MessageTable.MSG_VOICE_DURATION + " INTEGER, "
                    + MessageTable.MSG_ACTION_TARGETID + " INTEGER, "
                    + MessageTable.MSG_ACTION + " INTEGER, "
                    + MessageTable.MSG_DATE + " TEXT)");
            db.execSQL("CREATE TABLE " + VoiceCacheTable.TABLE_NAME + " ("
                    + VoiceCacheTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VoiceCacheTable.USER_ID + " INTEGER, "
                    + VoiceCacheTable.GROUP_ID + " INTEGER, "
                    + VoiceCacheTable.VOICE_ID + " INTEGER, "
                    + VoiceCacheTable.VOICE_PATH + " TEXT, "
                    + VoiceCacheTable.VOICE_DURATION + " INTEGER, "
                    + VoiceCacheTable.CREATED_DATE + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Every CRUD method and getType goes through this switch. Any URI outside the three registered
     * paths throws IllegalArgumentException to the caller.
     */
    private String getTableName(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ContactTable.AUTHORITY_CODE:
                return ContactTable.TABLE_NAME;
            case MessageTable.AUTHORITY_CODE:
                return MessageTable.TABLE_NAME;
            case VoiceCacheTable.AUTHORITY_CODE:
                return VoiceCacheTable.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // No grouping is used. The caller's selection is raw SQL whose "?" placeholders are filled
        // from selectionArgs.
        return db.query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type. For the message URI it is
        // "vnd.android.cursor.dir/vnd.com.allavik.homemaking.provider." followed by the message
        // table's name.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTableName(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id = db.insert(getTableName(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null. Row id 42 on the
        // message URI gives that URI with "/42" appended.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // A null selection deletes every row of the table. The count of deleted rows is returned.
        return db.delete(getTableName(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Returns the number of rows changed, which is 0 when the selection matches nothing.
        return db.update(getTableName(uri), values, selection, selectionArgs);
    }
}
