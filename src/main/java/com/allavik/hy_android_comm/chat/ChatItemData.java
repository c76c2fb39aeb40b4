/*
 * Plain data for one chat row, read by ChatItemView.getItemView: messageType is matched against
 * ChatItemView's MESSAGE_* constants and mediaType against its MEDIA_* constants to choose which
 * views appear and what they show.
 */
package com.allavik.hy_android_comm.chat;

import android.net.Uri;
import android.text.Spannable;

public class ChatItemData {
    public enum MESSAGE_STATUS {
        STATUS_SENDING,
        STATUS_FAILED,
        STATUS_SUCCESS
    };
    public int messageType;
    public MESSAGE_STATUS status;
    public Spannable message;
    public Uri avatar;
    public Uri bigImage;
    public Uri thumbnailImage;
    public int backgroundRes;
    public int textColor;
    public int imageRes;
    public int mediaType;
    public int action;
    public long timeStamp;
    public String timeString;
    public Object obj;
    public String audio;
    public long voiceId = -1;
    public int voiceDuration;

    /**
     * A new item counts as sent until status is changed, so an outgoing row shows neither the
     * progress bar nor the failure icon.
     */
    public ChatItemData() {
        status = MESSAGE_STATUS.STATUS_SUCCESS;
    }
}
