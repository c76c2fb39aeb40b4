/*
 * Column names and content URI for the message table that MessageHelper reads and writes; the
 * URI's last segment equals PATH. Each column carries one MessageEntity field. MSG_USER_ID and
 * MSG_TO_GROUP_ID are the two columns that the helper's read and delete selections filter on.
 */
package com.allavik.homemaking.provider;

public class MessageTable {
    public static final String TABLE_NAME = "message_table";
    public static final String ID = "_id";  // message id
    public static final String MSG_USER_ID = "_userid";
    public static final String MSG_MESSAGE_TYPE = "_messageType";
    public static final String MSG_FROM_USERID = "_from_userid";
    public static final String MSG_FROM_DISPLAYNAME = "_fromDisplayName";
    public static final String MSG_TO_GROUP_ID = "_to_groupid";
    public static final String MSG_CONTENT_TEXT = "_content_text";
    public static final String MSG_LATITUDE = "_latitude";
    public static final String MSG_LONGITUDE = "_longitude";
    public static final String MSG_CONTENT_URL = "_content_url";
    public static final String MSG_THUMBNAIL = "_thumbnail";
    public static final String MSG_IMAGE = "_image";
    public static final String MSG_VOICE_ID = "_voice_id";
    /**
     * Read into and written from the entity's voice length.
     */
    public static final String MSG_VOICE_DURATION = "_audio_duration";
    public static final String MSG_ACTION_TARGETID = "_action_targetId";
    public static final String MSG_ACTION = "_action";
    public static final String MSG_DATE = "_date";

    public static final String URI = "content://com.allavik.homemaking.provider/message";
    public static final String PATH = "message";
    public static final int AUTHORITY_CODE = 250;
}
