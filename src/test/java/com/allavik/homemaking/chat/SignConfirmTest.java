/*
 * Drives the sign-in and sign-out confirmation flow from chat to map under Robolectric. setUp
 * starts the server, binds both services, logs a user in, connects MQTT and opens the chat from
 * its tab. Each test has the server push a sign action into chat 7000. It then checks that the
 * chat starts the map screen for result with order 5001, and builds that screen, waits for its
 * info window and taps it. The outcome is read back from the server as the status of task 500102.
 * The order matters: the login comes before startMqtt, and no action is sent until the chat is
 * ready.
 */
package com.allavik.homemaking.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.allavik.homemaking.CommentActivity;
import com.allavik.homemaking.MainActivity;
import com.allavik.homemaking.R;
import com.allavik.homemaking.SignMapActivity;
import com.allavik.homemaking.TestSupport;
import com.allavik.homemaking.service.WorkService;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.views.SignPopView;
import com.allavik.hy_android_comm.mqtt.MqttHelper;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ReplacementServer;

/** The staff's sign-in or sign-out arrives in the chat from the tab; the user confirms it on the map, for the order of its task. */
@RunWith(RobolectricTestRunner.class)
public class SignConfirmTest {
	private ReplacementServer server;
	private ChatActivity chat;

	@Before
	public void setUp() {
		server = TestSupport.start();
		// Frame callbacks are posted with a fixed 16 ms delay instead of running at once, so views
		// that draw through the Choreographer move on as the looper is idled.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		TestSupport.bindMessageService();
		WorkService work = TestSupport.bindWorkService();
		MainActivity main = TestSupport.launchMain().get();
		// logged in, as LoginActivity then connects the user to the broker
		TestSupport.login(server, "13800000001");
		work.startMqtt();
		// startMqtt connects asynchronously, so this polls until the "User" client has a handle;
		// actions pushed later then have a connected client to arrive on.
		TestSupport.waitFor(() -> MqttHelper.getInstance(RuntimeEnvironment.getApplication(), "User").getClientHandle() != null);
		// the chat opened from the chat tab, for no order
		main.findViewById(R.id.tab_wdfw).performClick();
		// Robolectric records started activities but never launches them, so the chat's intent is
		// taken here and the activity is built by hand.
		Intent open = shadowOf(main).getNextStartedActivity();
		shadowOf(main).clearNextStartedActivities(); // the screens started so far are not the map
		chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		// The chat counts as ready once the server holds two messages for chat 7000 and the
		// content fragment is attached.
		TestSupport.waitFor(() -> server.messages(7000).size() == 2 && chat.getSupportFragmentManager().findFragmentById(R.id.content) != null);
	}

	/**
	 * Scans order 5001's tasks for 500102 and returns its currentStatus. It returns -1 when the
	 * task is absent, which no assertion expects, so a missing task fails the status checks.
	 */
	private int taskStatus() {
		for (JsonObject t : server.tasks(5001)) {
			if (t.get("id").getAsString().equals("500102")) return t.get("currentStatus").getAsInt();
		}
		return -1;
	}

	/** The staff signs (2 in, 4 out) for a task at the seeded place in 上海 into the user's chat. */
	private void send(int action, long taskId) {
		// Chat 7000 is the one setUp opened, and the latitude and longitude give the place whose
		// address confirm checks.
		server.sendAction(7000, action, 31.2304, 121.4737, taskId);
	}

	/** The staff signs for order 5001's current task; the map opens from the chat, for that order. */
	private ShadowActivity.IntentForResult arrives(int action) {
		send(action, 500102);
		// The chat handles the pushed action asynchronously, so this polls for a
		// started-for-result activity before taking it.
		TestSupport.waitFor(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
		// get removes the entry, so the next call to arrives sees only the map started for the
		// next action.
		ShadowActivity.IntentForResult map = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(5001L, map.intent.getLongExtra("orderId", 0L));
		return map;
	}

	/** Shows the map and taps the confirmation window once it shows the place. */
	private SignMapActivity confirm(Intent intent) {
		// setup runs the lifecycle through resume, but the info window and its address appear
		// later, hence the poll that follows.
		SignMapActivity map = Robolectric.buildActivity(SignMapActivity.class, intent).setup().get();
		final BaiduMap baidu = ((MapView) map.findViewById(R.id.mapView)).getMap();
		TestSupport.waitFor(() -> baidu.getInfoWindow() != null && ((SignPopView) baidu.getInfoWindow().getView()).mAddress.length() > 0);
		assertEquals("上海市黄浦区人民大道200号", ((SignPopView) baidu.getInfoWindow().getView()).mAddress.getText().toString());
		// Tapping the info window's view is the user's confirmation; the map then talks to the
		// server.
		baidu.getInfoWindow().getView().performClick();
		return map;
	}

	@Test
	public void signInThenSignOutConfirmed() {
		// Action 2 is a sign-in. Once confirmed, it moves the task to status 3 and returns result
		// code 1 with action 2.
		ShadowActivity.IntentForResult signIn = arrives(2);
		assertEquals(SignMapActivity.class.getName(), signIn.intent.getComponent().getClassName());
		final SignMapActivity in = confirm(signIn.intent);
		assertEquals(in.getString(R.string.signin_title), ((TextView) in.findViewById(R.id.title)).getText().toString());
		TestSupport.waitFor(() -> in.isFinishing());
		assertEquals(3, taskStatus());
		assertEquals(1, shadowOf(in).getResultCode());
		assertEquals(2, shadowOf(in).getResultIntent().getIntExtra("action", 0));
		// The result is handed back to the chat as the system would, so the chat is ready to open
		// the map again for the sign-out.
		shadowOf(chat).receiveResult(signIn.intent, 1, shadowOf(in).getResultIntent());

		// a confirmed sign-out goes on to the review of the staff's work
		ShadowActivity.IntentForResult signOut = arrives(4);
		final SignMapActivity out = confirm(signOut.intent);
		// Unlike a sign-in, a confirmed sign-out does not finish the map. It moves the task to
		// status 5 and starts CommentActivity for result with task id "500102".
		TestSupport.waitFor(() -> shadowOf(out).peekNextStartedActivityForResult() != null);
		assertEquals(5, taskStatus());
		Intent comment = shadowOf(out).getNextStartedActivityForResult().intent;
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("500102", comment.getStringExtra("taskId"));
		assertFalse(out.isFinishing());
		// The map finishes only when the comment screen returns code 1, and its own result then
		// carries action 4.
		shadowOf(out).receiveResult(comment, 1, null);
		assertTrue(out.isFinishing());
		assertEquals(4, shadowOf(out).getResultIntent().getIntExtra("action", 0));
	}

	@Test
	public void signForNoCurrentTaskOpensNoMap() {
		final SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(chat);
		final String before = prefs.getString("last_message_date_pref", "");
		send(2, 500103); // a later task of order 5001, not its current one
		// The chat stores the date of its latest message in preferences, so a change shows the
		// pushed action was handled.
		TestSupport.waitFor(() -> !before.equals(prefs.getString("last_message_date_pref", "")));
		TestSupport.waitForRequests(); // the order list the chat asked for has come back
		// One more idle pass lets any activity start posted after the order list came back run
		// before the null check.
		TestSupport.waitFor(() -> true);
		assertNull(shadowOf(chat).peekNextStartedActivityForResult());
	}

	@Test
	public void confirmingTwiceShowsServerRefusal() {
		// The same intent is confirmed twice: the first confirmation moves the task to status 3,
		// and the second is refused by the server.
		Intent signIn = arrives(2).intent;
		final SignMapActivity first = confirm(signIn);
		TestSupport.waitFor(() -> first.isFinishing());
		final SignMapActivity again = confirm(signIn);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast shows the server's refusal text, the second map stays open and the task keeps
		// status 3.
		assertEquals("任务当前状态不能确认", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		assertEquals(3, taskStatus());
	}
}
