/*
 * Covers what runs without a screen: WorkService's location fix filling MainApplication's
 * province, city and address, and saved province and city surviving a new MainApplication. It also
 * covers the broadcast watchdogs and DeamonService restarting services ActivityManager doesn't
 * list, and MQTT delivery after the network drops and returns. started() drains the shadow
 * application's started-service queue and running() sets what ActivityManager reports. Each
 * assertion therefore sees only the starts since the previous drain, judged against the running
 * list set last.
 */
package com.allavik.homemaking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allavik.MessageService.DeamonService;
import com.allavik.MessageService.MessageService;
import com.allavik.homemaking.MainApplication;
import com.allavik.homemaking.TestSupport;
import com.allavik.hy_android_comm.mqtt.MqttHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

/** What runs in the background: the location fix, the watchdogs, the MQTT session across network loss. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String work = WorkService.class.getName(), message = MessageService.class.getName();
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
	}

	@After
	public void tearDown() {
		// The location properties are JVM-wide, so they are cleared after each test to keep later
		// tests from seeing them.
		System.clearProperty("stub.latitude");
		System.clearProperty("stub.longitude");
	}

	/** Services started since the last call, by class name, after the broadcasts are handled. */
	private List<String> started() {
		// waitFor with a true condition still idles once, so broadcasts already sent are handled
		// before the queue is drained.
		TestSupport.waitFor(() -> true);
		List<String> names = new ArrayList<String>();
		// getNextStartedService removes each entry, so the loop empties the queue and returns
		// starts in order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
		return names;
	}

	private void running(Class<?>... services) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> c : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, c);
			list.add(info);
		}
		// setServices replaces the whole list, so running() with no classes means nothing is
		// running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	@Test
	public void locationFixSetsCity() {
		// These properties set the place the location fix reports, which resolves to city 杭州 and
		// province 浙江省.
		System.setProperty("stub.latitude", "30.2741");
		System.setProperty("stub.longitude", "120.1551");
		TestSupport.bindWorkService();
		TestSupport.waitFor(() -> "杭州".equals(((MainApplication) app).getCity()) && ((MainApplication) app).getProvince().length() > 0);
		assertEquals("杭州", MainApplication.getCityItem(app).getName());
		assertEquals("浙江省", ((MainApplication) app).getProvince());
		assertEquals("上城区解放路1号", ((MainApplication) app).getCurrentAddress());
	}

	@Test
	public void savedProvinceAndCityComeBackAfterARestart() {
		((MainApplication) app).setProvince("浙江省");
		((MainApplication) app).setCity("杭州");
		// A new instance reads the values back from persisted storage, not from the first
		// instance's fields.
		MainApplication restarted = new MainApplication();
		assertEquals("浙江省", restarted.getProvince());
		assertEquals("杭州", restarted.getCity());
	}

	@Test
	public void watchdogsRestartStoppedServices() {
		TestSupport.bindWorkService(); // registers the time-tick watchdog
		// Discards the starts caused by binding, so the first tick is judged alone.
		started();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// With nothing listed as running, a time tick starts WorkService then MessageService;
		// power-connected does the same.
		assertEquals(Arrays.asList(work, message), started());
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(Arrays.asList(work, message), started());
		running(MessageService.class);
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// With only MessageService running, the battery-low and time-tick broadcasts each start
		// WorkService alone, giving two starts.
		assertEquals(Arrays.asList(work, work), started());
		running(MessageService.class, WorkService.class);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// With both services running, a tick starts nothing.
		assertEquals(0, started().size());

		// the daemon looks every 30 s (cut short here) and restarts MessageService when it is gone
		running();
		Robolectric.buildService(DeamonService.class).create();
		// The daemon thread is found by class name among all live threads; interrupting it ends
		// its wait so the check runs at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("DeamonService$DeamonThread")) t.interrupt();
		}
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(Arrays.asList(message), started());
	}

	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected or disconnected, then broadcasts the connectivity change so
		// the registered receivers react.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> true);
	}

	@Test
	public void messageServiceReconnectsWhenNetworkReturns() throws Exception {
		TestSupport.login(server, "13800000001");
		TestSupport.bindMessageService();
		TestSupport.bindWorkService(); // connects the stored user
		TestSupport.waitFor(() -> MqttHelper.getInstance(app, "User").getClientHandle() != null);
		network(false);
		// what the other side sends while the phone is offline arrives once the network is back
		server.sendText(7000, "网络恢复了吗");
		Thread.sleep(500);
		TestSupport.waitFor(() -> true);
		assertFalse(MainApplication.isMessageNotify());
		network(true);
		TestSupport.waitFor(() -> MainApplication.isMessageNotify());
	}
}
