/*
 * Robolectric tests of the MQTT messaging path against an in-process Moquette broker on a free
 * local port. startService creates MessageService, wires it behind bindService, and collects
 * broadcasts for the User agent into received. await then polls that list for a notify_code. The
 * tests cover a published message arriving as a broadcast, reconnection after a connectivity loss,
 * and silence after unsubscribing. They also cover credentials reaching the broker, the default
 * connect timeout, and per-client ping alarms.
 */
package com.allavik.MessageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.allavik.MessageService.paho.AlarmPingSender;
import com.allavik.MessageService.paho.MqttAndroidClient;
import com.allavik.MessageService.paho.MqttService;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.hy_android_comm.mqtt.MqttHelper;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	/**
	 * Copy-on-write, so await can remove a match while iterating without a
	 * ConcurrentModificationException.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<Intent>();
	private int port;

	private Intent await(int notifyCode, int loops) throws InterruptedException {
		for (int i = 0; i < loops; i++) {
			// Idling the main looper delivers queued broadcasts to the receiver before the list is
			// scanned.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getIntExtra("notify_code", -1) == notifyCode) {
					// Removing the match means a later await for the same code needs a new
					// broadcast; intents without notify_code read -1 and never match.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	private void awaitClients(Server broker, int count) throws InterruptedException {
		// Up to 500 polls of about 10 ms. If the count never settles, the assertion reports the
		// actual count. Counts include the test's own publisher.
		for (int i = 0; i < 500 && broker.listConnectedClients().size() != count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, broker.listConnectedClients().size());
	}

	/** A broker on a free port, kept in port; anonymous unless an authenticator is given. */
	private Server startBroker(IAuthenticator authenticator) throws Exception {
		// Port 0 lets the OS pick a free port, and the socket is closed at once so the broker can
		// bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		// Without persistence no broker state survives between tests; anonymous access is allowed
		// only when no authenticator is given.
		props.setProperty("persistence_enabled", "false");
		props.setProperty("allow_anonymous", String.valueOf(authenticator == null));
		props.setProperty("telemetry_enabled", "false");
		props.setProperty("netty.epoll", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(props), null, null, authenticator, null);
		return broker;
	}

	/** A created MessageService that bindService reaches, its broadcasts to agent User kept in received. */
	private MessageService startService() {
		Application app = RuntimeEnvironment.getApplication();
		MessageService service = Robolectric.buildService(MessageService.class).create().get();
		// Makes a bindService call for this component receive this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class),
				service.onBind(new Intent(app, MessageService.class)));
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("com.allavik.message.broadcast.User"));
		return service;
	}

	@Test
	public void pushedMessageArrivesAsBroadcast() throws Exception {
		Server broker = startBroker(null);
		try {
			Application app = RuntimeEnvironment.getApplication();
			startService();

			// as WorkService.startMqtt does for user 42, on the default host name
			MqttHelper helper = new MqttHelper(app, "User");
			helper.connect("user42", AppConstants.MQTT_HOST, port, "13800000000", null, "user/42", null);
			// The broadcast with notify_code 56 must carry the subscribed topic and the helper's
			// own client handle.
			Intent subscribed = await(56, 1000);
			assertNotNull(subscribed);
			assertEquals("user/42", subscribed.getStringExtra("topic"));
			assertEquals(subscribed.getStringExtra("clientHandle"), helper.getClientHandle());
			// The handle must start with the tcp URI built from the host name passed to connect
			// and the broker's port.
			assertTrue(helper.getClientHandle().startsWith("tcp://msg.hm-service.example:" + port));

			MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + port, "server", new MemoryPersistence());
			publisher.connect();
			String payload = "{\"messageType\":1,\"messageText\":\"hello\"}";
			// QoS 1 and not retained, so only a client subscribed at publish time gets it; the
			// payload must come back unchanged in the message extra.
			publisher.publish("user/42", payload.getBytes("UTF-8"), 1, false);
			Intent message = await(63, 1000);
			assertNotNull(message);
			assertEquals("user/42", message.getStringExtra("topic"));
			assertEquals(payload, message.getStringExtra("message"));

			// network lost, then back: the client drops its link and comes back subscribed
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = cm.getActiveNetworkInfo();
			shadowOf(cm).setActiveNetworkInfo(null);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// A count of 1 means only the publisher is still connected, so the service has dropped
			// its client.
			awaitClients(broker, 1);
			shadowOf(cm).setActiveNetworkInfo(wifi);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			awaitClients(broker, 2);
			publisher.publish("user/42", payload.getBytes("UTF-8"), 1, false);
			// If no message broadcast arrives, await returns null and this line fails with a
			// NullPointerException rather than an assertion message.
			assertEquals(payload, await(63, 1000).getStringExtra("message"));

			helper.unsubscribe("user/42");
			helper.disconnect();
			awaitClients(broker, 1);
			publisher.publish("user/42", payload.getBytes("UTF-8"), 1, false);
			// Only 100 loops, about a second, because this checks that nothing arrives.
			assertEquals(null, await(63, 100));
			publisher.disconnect();
		} finally {
			broker.stopServer();
		}
	}

	@Test
	public void connectSendsUsernameAndPassword() throws Exception {
		// The broker admits only the exact username and password given to connect below; the
		// password bytes become a String in the default charset.
		Server broker = startBroker((clientId, username, password) ->
				"13800000001".equals(username) && password != null && "123456".equals(new String(password)));
		try {
			startService();
			MqttHelper helper = new MqttHelper(RuntimeEnvironment.getApplication(), "User");
			helper.connect("user42", "127.0.0.1", port, "13800000001", "123456", "user/42", null);
			assertNotNull(await(51, 1000));
			helper.disconnect();
		} finally {
			broker.stopServer();
		}
	}

	@Test
	public void connectWithoutTimeoutGivesUpAfterThirtySeconds() throws Exception {
		MessageService service = startService();
		// nothing listens on port 1
		new MqttHelper(service, "User").connect("user42", "127.0.0.1", 1, "13800000001", null, "user/42", null);
		// Idling runs the queued connect so the connection record exists; the test reads its
		// options and does not wait for the connect to fail.
		shadowOf(Looper.getMainLooper()).idle();
		Connection connection = Connections.getInstance(service).getConnection(service.getCurrentHandle());
		// With the last connect argument null the options hold 30, and Paho's MqttConnectOptions
		// counts this timeout in seconds.
		assertEquals(30, connection.getConnectionOptions().getConnectionTimeout());
	}

	@Test
	public void eachClientKeepsItsOwnPingAlarm() throws Exception {
		Server broker = startBroker(null);
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Both clients share one MqttService, but each has its own AlarmPingSender.
			MqttService mqttService = new MqttService(app);
			MqttAndroidClient a = new MqttAndroidClient("tcp://127.0.0.1:" + port, "a", new MemoryPersistence(), new AlarmPingSender(mqttService));
			MqttAndroidClient b = new MqttAndroidClient("tcp://127.0.0.1:" + port, "b", new MemoryPersistence(), new AlarmPingSender(mqttService));
			a.connect().waitForCompletion(5000);
			b.connect().waitForCompletion(5000);
			b.disconnect().waitForCompletion(5000);
			// b's stop leaves a's alarm, which still names a
			List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
			assertEquals(1, alarms.size());
			// The alarm's PendingIntent keeps the intent it wraps, and that intent's clientId
			// extra names the client that owns the alarm.
			assertEquals("a", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("clientId"));
			a.disconnect().waitForCompletion(5000);
		} finally {
			broker.stopServer();
		}
	}
}
