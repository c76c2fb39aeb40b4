/*
 * Stores and loads messages through the content provider at MessageTable.URI, with each row scoped
 * by a local user id and a target group id. Reads and writes run in AsyncTasks. In each task,
 * doInBackground maps between MessageEntity fields and MessageTable columns, and onPostExecute
 * hands the result, or a completion signal, to the optional listener. The two writeMessage
 * variants fill the same column set: one makes a single insert, the other makes a single
 * bulkInsert of an array. The class is shared through getInstance and holds only the application
 * context.
 */
package com.allavik.homemaking.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.allavik.homemaking.service.MessageEntity;

import java.util.ArrayList;
import java.util.List;

public class MessageHelper {
    private Context mContext;
    private static MessageHelper mInstance;

    /**
     * Creates the instance on the first call only; the context given on later calls is not used.
     */
    public static MessageHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MessageHelper(context);
        }
        return mInstance;
    }

    public MessageHelper(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * A null selection removes every message row for every user and group. This runs synchronously
     * on the caller's thread.
     */
    public void clear() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri messageUri = Uri.parse(MessageTable.URI);
        contentResolver.delete(messageUri, null, null);
    }

    /**
     * Deletes one user's messages in one group in the background, with no completion callback.
     */
    public void delete(long groupId, long userId) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                long groupId = (long)params[0];
                long userId = (long)params[1];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri messageUri = Uri.parse(MessageTable.URI);
                // The ids are written straight into the selection: userId 7 and groupId 3 give
                // _userid=7 AND _to_groupid=3.
                contentResolver.delete(messageUri, MessageTable.MSG_USER_ID + "=" + userId + " AND " +
                        MessageTable.MSG_TO_GROUP_ID + "=" + groupId, null);

                return null;
            }
        }.execute(groupId, userId);
    }

    public interface OnReadMessageListener {
        void onReadMessage(List<MessageEntity> messages);
    }

    public void read(long groupId, long userId, OnReadMessageListener listener) {
        new AsyncTask() {
            // Filled from the third execute argument in doInBackground and read in onPostExecute,
            // which AsyncTask runs afterwards.
            private OnReadMessageListener mListener;

            @Override
            protected Object doInBackground(Object[] params) {
                long groupId = (long)params[0];
                long userId = (long)params[1];
                this.mListener = (OnReadMessageListener)params[2];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri messageUri = Uri.parse(MessageTable.URI);
                String query = MessageTable.MSG_USER_ID + "=" + userId + " AND " +
                        MessageTable.MSG_TO_GROUP_ID + "=" + groupId;
                // Uses the same user-and-group selection as delete, with rows sorted ascending on
                // MSG_DATE.
                Cursor cursor = contentResolver.query(messageUri, null, query, null, MessageTable.MSG_DATE + " ASC");

                List<MessageEntity> messages = new ArrayList<>();
                // A null cursor or no matching rows yields an empty list, never null.
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            MessageEntity message = new MessageEntity();
                            // ID maps to the entity id, which pairs with both writers storing the
                            // entity id in ID.
                            message.setId(cursor.getLong(cursor.getColumnIndex(MessageTable.ID)));
                            message.setMessageType(cursor.getInt(cursor.getColumnIndex(MessageTable.MSG_MESSAGE_TYPE)));
                            message.setFromUserId(cursor.getLong(cursor.getColumnIndex(MessageTable.MSG_FROM_USERID)));
                            message.setFromDisplayName(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_FROM_DISPLAYNAME)));
                            message.setToGroupId(cursor.getLong(cursor.getColumnIndex(MessageTable.MSG_TO_GROUP_ID)));
                            message.setContentText(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_CONTENT_TEXT)));
                            message.setLatitude(cursor.getDouble(cursor.getColumnIndex(MessageTable.MSG_LATITUDE)));
                            message.setLongitude(cursor.getDouble(cursor.getColumnIndex(MessageTable.MSG_LONGITUDE)));
                            message.setContentUrl(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_CONTENT_URL)));
                            // MSG_THUMBNAIL fills the thumbnail URL and MSG_IMAGE fills the full
                            // image URL, matching the column pairing used by both writers.
                            message.setContentImageThumbUrl(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_THUMBNAIL)));
                            message.setContentImageUrl(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_IMAGE)));
                            message.setMessageVoiceId(cursor.getLong(cursor.getColumnIndex(MessageTable.MSG_VOICE_ID)));
                            message.setMessageVoiceLength(cursor.getInt(cursor.getColumnIndex(MessageTable.MSG_VOICE_DURATION)));
                            message.setActionTargetId(cursor.getLong(cursor.getColumnIndex(MessageTable.MSG_ACTION_TARGETID)));
                            message.setAction(cursor.getInt(cursor.getColumnIndex(MessageTable.MSG_ACTION)));
                            message.setCreatedDate(cursor.getString(cursor.getColumnIndex(MessageTable.MSG_DATE)));
                            messages.add(message);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                return messages;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                List<MessageEntity> messages = (List<MessageEntity>)o;
                if (mListener != null) {
                    mListener.onReadMessage(messages);
                }
            }
        }.execute(groupId, userId, listener);
    }

    /**
     * Inserts one message with no callback. The entity's own id is supplied as the ID value, and
     * userId is stored in MSG_USER_ID rather than taken from the entity.
     */
    public void writeMessage(MessageEntity messageEntity, long userId) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                MessageEntity messageEntity = (MessageEntity)params[0];
                long userId = (long)params[1];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri uri = Uri.parse(MessageTable.URI);
                ContentValues values = new ContentValues();
                values.put(MessageTable.ID, messageEntity.getId());
                values.put(MessageTable.MSG_USER_ID, userId);
                values.put(MessageTable.MSG_MESSAGE_TYPE, messageEntity.getMessageType());
                values.put(MessageTable.MSG_FROM_USERID, messageEntity.getFromUserId());
                values.put(MessageTable.MSG_FROM_DISPLAYNAME, messageEntity.getFromDisplayName());
                values.put(MessageTable.MSG_TO_GROUP_ID, messageEntity.getToGroupId());
                values.put(MessageTable.MSG_CONTENT_TEXT, messageEntity.getContentText());
                values.put(MessageTable.MSG_LATITUDE, messageEntity.getLatitude());
                values.put(MessageTable.MSG_LONGITUDE, messageEntity.getLongitude());
                values.put(MessageTable.MSG_CONTENT_URL, messageEntity.getContentUrl());
                values.put(MessageTable.MSG_IMAGE, messageEntity.getContentImageUrl());
                values.put(MessageTable.MSG_THUMBNAIL, messageEntity.getContentImageThumbUrl());
                values.put(MessageTable.MSG_VOICE_ID, messageEntity.getMessageVoiceId());
                values.put(MessageTable.MSG_VOICE_DURATION, messageEntity.getMessageVoiceLength());
                values.put(MessageTable.MSG_ACTION_TARGETID, messageEntity.getActionTargetId());
                values.put(MessageTable.MSG_ACTION, messageEntity.getAction());
                values.put(MessageTable.MSG_DATE, messageEntity.getCreatedDate());
                contentResolver.insert(uri, values);

                return null;
            }
        }.execute(messageEntity, userId);
    }

    public interface OnWriteMessageListener {
        void onWriteMessageFinished();
    }

    /**
     * Builds one ContentValues per entity and submits them all in a single bulkInsert call; an
     * empty list yields a zero-length array.
     */
    public void writeMessage(List<MessageEntity> messageEntities, long userid, OnWriteMessageListener listener) {
        new AsyncTask() {
            OnWriteMessageListener mListener;

            @Override
            protected Object doInBackground(Object[] params) {
                List<MessageEntity> messageEntities = (List<MessageEntity>)params[0];
                // Parameter order here is list, listener, user id, unlike the contact writer. It
                // must stay in step with execute(messageEntities, listener, userid) below.
                this.mListener = (OnWriteMessageListener)params[1];
                long userId = (long)params[2];

                ContentResolver contentResolver = mContext.getContentResolver();
                Uri uri = Uri.parse(MessageTable.URI);
                // The array is sized to the list, so index i holds the values built from entity i.
                ContentValues[] values = new ContentValues[messageEntities.size()];
                MessageEntity messageEntity;
                for (int i = 0; i < messageEntities.size(); i++) {
                    messageEntity = messageEntities.get(i);
                    ContentValues value = new ContentValues();
                    value.put(MessageTable.ID, messageEntity.getId());
                    value.put(MessageTable.MSG_USER_ID, userId);
                    value.put(MessageTable.MSG_MESSAGE_TYPE, messageEntity.getMessageType());
                    value.put(MessageTable.MSG_FROM_USERID, messageEntity.getFromUserId());
                    value.put(MessageTable.MSG_FROM_DISPLAYNAME, messageEntity.getFromDisplayName());
                    value.put(MessageTable.MSG_TO_GROUP_ID, messageEntity.getToGroupId());
                    value.put(MessageTable.MSG_CONTENT_TEXT, messageEntity.getContentText());
                    value.put(MessageTable.MSG_LATITUDE, messageEntity.getLatitude());
                    value.put(MessageTable.MSG_LONGITUDE, messageEntity.getLongitude());
                    value.put(MessageTable.MSG_CONTENT_URL, messageEntity.getContentUrl());
                    value.put(MessageTable.MSG_IMAGE, messageEntity.getContentImageUrl());
                    value.put(MessageTable.MSG_THUMBNAIL, messageEntity.getContentImageThumbUrl());
                    value.put(MessageTable.MSG_VOICE_ID, messageEntity.getMessageVoiceId());
                    value.put(MessageTable.MSG_VOICE_DURATION, messageEntity.getMessageVoiceLength());
                    value.put(MessageTable.MSG_ACTION_TARGETID, messageEntity.getActionTargetId());
                    value.put(MessageTable.MSG_ACTION, messageEntity.getAction());
                    value.put(MessageTable.MSG_DATE, messageEntity.getCreatedDate());
                    values[i] = value;
                }

                contentResolver.bulkInsert(uri, values);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Fires after bulkInsert returns, including when the list was empty.
                if (mListener != null) {
                    mListener.onWriteMessageFinished();
                }
            }
        }.execute(messageEntities, listener, userid);
    }
}
