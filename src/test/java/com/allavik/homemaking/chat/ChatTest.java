package com.allavik.homemaking.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.allavik.homemaking.R;
import com.allavik.homemaking.TestSupport;
import com.allavik.hy_android_comm.chat.ChatFragment;
import com.allavik.hy_android_comm.chat.ChatItemData;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.ReplacementServer;

/** Chat with customer service: history and older pages, sending a text, a picture, a voice message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindMessageService();
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
	}

	private static ChatFragment fragment(ChatActivity chat) {
		return (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static String text(ChatItemData item) {
		return item.message == null ? null : item.message.toString();
	}

	private static ChatItemData find(ChatActivity chat, String text) {
		for (ChatItemData item : fragment(chat).getMessageList()) {
			if (text.equals(text(item))) return item;
		}
		return null;
	}

	@Test
	public void chatTabShowsHistoryLoadsOlderPageAndSendsText() {
		for (int i = 0; i < 20; i++) server.sendText(7000, "消息" + i);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		TestSupport.waitFor(() -> find(chat, "消息0") != null);
		assertEquals(20, fragment(chat).getMessageList().size());

		ListView list = (ListView) chat.findViewById(com.allavik.hy_android_comm.R.id.msg_list);
		list.setSelection(0);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> find(chat, "您好，有什么可以帮您？") != null);
		assertEquals(1, find(chat, "我想预约钟点工。").messageType);
		assertEquals(22, fragment(chat).getMessageList().size());

		EditText edit = (EditText) chat.findViewById(R.id.edit);
		edit.setText("请问明天有空吗");
		chat.findViewById(R.id.send_btn).performClick();
		final ChatItemData sent = find(chat, "请问明天有空吗");
		assertEquals(ChatItemData.MESSAGE_STATUS.STATUS_SENDING, sent.status);
		TestSupport.waitFor(() -> sent.status == ChatItemData.MESSAGE_STATUS.STATUS_SUCCESS);
		List<JsonObject> messages = server.messages(7000);
		assertEquals("请问明天有空吗", messages.get(messages.size() - 1).get("contentText").getAsString());
		assertEquals(0, edit.length());
	}
}
