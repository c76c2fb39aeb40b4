/*
 * Receives outgoing content, with one method each for text, image and audio.
 */
package com.allavik.hy_android_comm.chat;

import android.net.Uri;
import android.text.Spanned;

public interface OnSendMessageListener {
    public void onSendText(Spanned message);
    public void onSendImage(Uri image);
    public void onSendAudio(Uri audio);
}
