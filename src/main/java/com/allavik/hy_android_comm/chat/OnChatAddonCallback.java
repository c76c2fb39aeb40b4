/*
 * Hooks a host implements to supply the chat tool bar and tool panel views, respond to list clicks
 * and per-item views, and play a voice message.
 */
package com.allavik.hy_android_comm.chat;

import android.view.View;
import android.view.ViewGroup;

public interface OnChatAddonCallback {

    public View onCreateToolBar();

    public View onCreateToolPanel();

    public void onListViewClicked();

    public void onGetItemView(int position, Object data, View view, ViewGroup parent);

	public void playVoice(ChatItemData data, long id, AudioHelper.OnPlayListener listener);

}
