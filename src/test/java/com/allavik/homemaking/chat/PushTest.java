/*
 * Checks the push path: after a login through the real UI, the MQTT helper listens on the user's
 * topic, and the replacement broker delivers what the server sends. Each message that arrives is
 * stored in the device's message table, counted by stored(). It then shows in an open chat with a
 * beep, raises notification 10 when the app is in the background, or lights the red dot when the
 * app returns. Foreground or background is faked through the ActivityManager's process list. The
 * beep is read from BeepHelper's SoundPool by reflection. Logging out stops the connection, so
 * later messages are neither stored nor shown.
 */
package com.allavik.homemaking.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.allavik.homemaking.LoginActivity;
import com.allavik.homemaking.MainActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.TestSupport;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.provider.MessageTable;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.hy_android_comm.chat.BeepHelper;
import com.allavik.hy_android_comm.chat.ChatFragment;
import com.allavik.hy_android_comm.chat.ChatItemData;
import com.allavik.hy_android_comm.mqtt.MqttHelper;
import com.allavik.hy_android_comm.mqtt.MqttHelperCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.ReplacementServer;

/** Push: after login the app listens on the user's MQTT topic; what the other side sends reaches it at once. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ReplacementServer server;

	@Before
	public void setUp() {
		// start() runs first, then both services are bound. Neither test logs in here; each logs
		// in itself.
		server = TestSupport.start();
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		TestSupport.bindMessageService();
		TestSupport.bindWorkService();
	}

	/** Messages of the user's service chat stored on the device. */
	private int stored() {
		// Counts the rows stored for group 7000. It assumes the provider returns a cursor.
		Cursor c = app.getContentResolver().query(Uri.parse(MessageTable.URI), null, MessageTable.MSG_TO_GROUP_ID + "=7000", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private void inFront(boolean front) {
		// The app's own package is registered as a running process. Only its importance decides
		// whether the app counts as in front.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	private Notification notification() {
		// Notification id 10 is the one the arriving messages use. Null means none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
	}

	private boolean beeped() throws Exception {
		// The sound pool is private, so it is read by reflection from the BeepHelper instance the
		// app uses.
		Field pool = BeepHelper.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(BeepHelper.getInstance(app))).wasResourcePlayed(com.allavik.hy_android_comm.R.raw.recv_message);
	}

	@Test
	public void loginListensAndMessagesArrive() throws Exception {
		// an older message of the staff is unread since the last visit
		SharedPreferencesHelper.getInstance(app).setString("last_message_date_pref", "20150531000000");
		ActivityController<MainActivity> main = TestSupport.launchMain();
		View dot = main.get().findViewById(R.id.dot);
		// The dot stays hidden while nobody is logged in.
		assertEquals(View.GONE, dot.getVisibility());

		// Without a login, the service tab leads to the login screen.
		main.get().findViewById(R.id.tab_wdfw).performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is paused as if covered by the login screen, then resumed after the
		// login screen is destroyed.
		main.pause();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
		((EditText) login.get().findViewById(R.id.et_username)).setText("13800000001");
		((EditText) login.get().findViewById(R.id.et_password)).setText("123456");
		login.get().findViewById(R.id.login_btn).performClick();
		// The login has finished and the MQTT client has a handle, which means the push connection
		// is being set up.
		TestSupport.waitFor(() -> login.get().isFinishing() && MqttHelper.getInstance(app, "User").getClientHandle() != null);
		login.pause().stop().destroy();
		main.resume();
		TestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE);

		// in the open chat a message shows at once, with a beep
		main.get().findViewById(R.id.tab_wdfw).performClick();
		main.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		final ChatFragment fragment = (ChatFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.content);
		// The two seeded messages are listed.
		TestSupport.waitFor(() -> fragment.getMessageList() != null && fragment.getMessageList().size() == 2);
		// Once they are stored as well, the counts below start from 2.
		TestSupport.waitFor(() -> stored() == 2);
		// The message goes out through the broker, not as an answer to a request.
		server.sendText(7000, "师傅明天到");
		TestSupport.waitFor(() -> fragment.getMessageList().size() == 3);
		ChatItemData item = fragment.getMessageList().get(2);
		assertEquals("师傅明天到", item.message.toString());
		assertEquals(3, stored());
		assertTrue(beeped());
		// No notification is raised while the chat is open.
		assertNull(notification());
		chat.pause().stop().destroy();
		main.resume();
		// Having viewed the chat clears the dot.
		TestSupport.waitFor(() -> dot.getVisibility() == View.GONE);

		// with the app in the background a notification tells of it; the red dot shows on return
		main.pause();
		inFront(false);
		server.sendText(7000, "在吗？");
		// With the app in the background, the push raises notification 10, whose text is the
		// message and whose tap opens the chat.
		TestSupport.waitFor(() -> notification() != null);
		assertEquals("在吗？", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ChatActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		// Background messages are stored too.
		assertEquals(4, stored());
		inFront(true);
		main.resume();
		TestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE);

		// log out ends the push connection
		main.get().onLogout();
		TestSupport.waitFor(() -> !MqttHelper.getInstance(app, "User").isMqttStarted());
		server.sendText(7000, "还在吗？");
		// A real second passes so the broker can deliver anything it still would, then one looper
		// pass runs it.
		Thread.sleep(1000);
		TestSupport.waitFor(() -> true);
		// Still 4, so the message sent after logout was never stored.
		assertEquals(4, stored());
		assertFalse(dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void helperCallbackGetsMessages() {
		// Stores the user as logged in without going through the UI.
		User user = TestSupport.login(server, "13800000001");
		final List<String> arrived = new ArrayList<>();
		// A new helper, not the app's singleton, with its own callback.
		MqttHelper helper = new MqttHelper(app, "User");
		// The topic is "user/" followed by the user's id.
		helper.connect("User", AppConstants.MQTT_HOST, AppConstants.MQTT_PORT, user.getUsername(), null, "user/" + user.getId(), new MqttHelperCallback() {
			public void connectionLost() {}
			public void messageArrived(String topic, String message) { arrived.add(message); }
		});
		// subscribed once the service's receiver has stored the handle
		TestSupport.waitFor(() -> com.allavik.MessageService.utils.SharedPreferencesHelper.getInstance(app).getString("client_handle_pref", null) != null);
		int before = stored();
		server.sendText(7000, "师傅明天到");
		// The message is stored once, even with this second helper listening, and the callback
		// gets it exactly once.
		TestSupport.waitFor(() -> stored() == before + 1);
		assertEquals(1, arrived.size());
		assertTrue(arrived.get(0).contains("师傅明天到"));
	}
}
