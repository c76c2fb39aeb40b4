/*
 * Helpers shared by the Robolectric job tests, built on one replacement backend and broker per
 * JVM. start() must come first in each setUp: it returns the server to its seed and clears the
 * static fields of the app's singletons. Because of that, binding services and logging in, which
 * go through those singletons, only work after it. waitFor() is the loop every other helper relies
 * on: it runs the main looper in 100 ms steps and sleeps briefly in real time so background
 * threads can move, until a condition holds. The navigation and touch helpers stand in for what a
 * user or the system would do.
 */
package com.allavik.homemaking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.User;
import com.allavik.homemaking.service.WorkService;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.ReplacementServer;

/** What the job tests share: the replacement servers, a fresh app state, waiting on the main looper. */
public final class TestSupport {
	/** Singletons that keep a context or a user between tests of one JVM. */
	private static final Class<?>[] SINGLETONS = {
			com.allavik.homemaking.server.MemberUtils.class, com.allavik.homemaking.server.AppServer.class,
			com.allavik.homemaking.provider.ContactHelper.class, com.allavik.homemaking.provider.MessageHelper.class,
			com.allavik.homemaking.provider.VoiceCacheHelper.class, com.allavik.homemaking.service.SystemReceiver.class,
			com.allavik.homemaking.service.WorkService.class, com.allavik.homemaking.utils.ThemeManager.class,
			com.allavik.homemaking.utils.NetworkMonitor.class, com.allavik.homemaking.utils.SharedPreferencesHelper.class,
			com.allavik.homemaking.MainApplication.class, com.allavik.MessageService.Connections.class,
			com.allavik.MessageService.utils.SharedPreferencesHelper.class,
			com.allavik.hy_android_comm.mqtt.MqttHelper.class, com.allavik.hy_android_comm.chat.AudioHelper.class,
			com.allavik.hy_android_comm.chat.BeepHelper.class };

	/**
	 * No instances; every member is static.
	 */
	private TestSupport() {}

	/** Starts the replacement backend and broker (once per JVM), back at its seed; the sdcard is mounted. */
	public static ReplacementServer start() {
		// Requests an earlier test left running finish first, against the state they were sent with.
		waitForRequests();
		// The same instance comes back on every call, so servers and broker stay up across tests
		// and only their data is reset.
		ReplacementServer server = ReplacementServer.shared();
		// Puts the backend data back at its seed. Anything a previous test changed, including
		// issued tokens, is dropped.
		server.reset();
		// Clears every static, non-final, non-public, reference-typed field of each listed class,
		// so the next getInstance builds a fresh object against this test's application.
		// Primitive, final and public statics keep their values.
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isPublic(m) && !f.getType().isPrimitive()) {
					try {
						f.setAccessible(true);
						// A field declared exactly as Map gets a fresh empty HashMap rather than
						// null. Every other reference type, including Map subtypes, is set to
						// null.
						f.set(null, f.getType() == java.util.Map.class ? new java.util.HashMap<Object, Object>() : null);
					} catch (IllegalAccessException e) {
						// setAccessible(true) precedes the set, so reaching this means the
						// reflective write itself was refused; the test stops with that cause.
						throw new AssertionError(e);
					}
				}
			}
		}
		// Robolectric's external storage state is set so app code that checks it before using the
		// sdcard proceeds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** Waits until no request the app sent is still running. */
	public static void waitForRequests() {
		// The cast assumes the shared AsyncTask pool is a ThreadPoolExecutor, which is what the
		// framework creates.
		final ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed. A task still waiting in the queue has no active thread yet, so
		// the active count alone would read zero too early.
		waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
	}

	/** Launches the app as a second start does: the splash, no wizard, then the main screen. */
	public static org.robolectric.android.controller.ActivityController<MainActivity> launchMain() {
		// This runs through the SharedPreferencesHelper singleton, so it must follow start(),
		// which has just nulled it.
		com.allavik.homemaking.utils.SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).setBoolean("show_wizard", false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it.
		// The splash may start its next screen only from a delayed message, which waitFor runs.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, and MainActivity is built with it, extras
		// included.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
	}

	/** Stores the seeded user as logged in, as a successful login does. */
	public static User login(ReplacementServer server, String username) {
		// server.login answers with the user as JSON, parsed here into the app's User bean.
		User user = new Gson().fromJson(server.login(username), User.class);
		// This goes through the MemberUtils singleton, so it must follow start().
		MemberUtils.getInstance(RuntimeEnvironment.getApplication()).saveUser(user);
		return user;
	}

	/**
	 * Creates WorkService and hands its binder to every bindService, which Robolectric does not do by
	 * itself; the activities reach it through AbsServiceActivity and AbsServiceFragmentActivity.
	 */
	public static WorkService bindWorkService() {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs onCreate, so the service is fully set up before its binder is handed out.
		WorkService service = Robolectric.buildService(WorkService.class).create().get();
		// onBind receives null here, so this relies on the binder not reading the intent. Every
		// bindService naming this component gets the same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkService.class), service.onBind(null));
		return service;
	}

	/** Creates MessageService and hands its Messenger binder to MqttHelper's bindService, as the app binds it. */
	public static com.allavik.MessageService.MessageService bindMessageService() {
		Application app = RuntimeEnvironment.getApplication();
		com.allavik.MessageService.MessageService service = Robolectric.buildService(com.allavik.MessageService.MessageService.class).create().get();
		// This is an explicit intent for the service class. The ForIntent variant on the next line
		// registers the binder for binds that match this intent.
		android.content.Intent bind = new android.content.Intent(app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
		return service;
	}

	/** Waits for the next screen the app starts, which must be of the given class, and returns its intent. */
	public static android.content.Intent next(android.app.Activity from, Class<?> screen) {
		// A one-element array lets the lambda store the intent it took, because a captured local
		// cannot be assigned.
		final android.content.Intent[] i = new android.content.Intent[1];
		// Each poll consumes the next started intent, if there is one, after a looper pass.
		waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		// Only the target class name is compared. A different screen started first fails here
		// rather than being skipped.
		org.junit.Assert.assertEquals(screen.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/** A finger scrolls the pull list to its end, lifts, then drags it on: the pull-up for the next page. */
	public static void pullUp(android.view.View list) {
		// 100 moves of 30 px each drag the finger 3000 px upward, enough to scroll the list to its
		// end.
		drag(list, 100);
		// One 100 ms looper pass between the gestures lets the lift and the scroll settle before
		// the second drag.
		waitFor(() -> true);
		// The short drag of 10 × 30 = 300 px past the end is what triggers the pull-up.
		drag(list, 10);
	}

	/**
	 * Sends one gesture: a down, `steps` moves, then an up, all at the same x.
	 */
	private static void drag(android.view.View v, int steps) {
		// The finger starts at the horizontal centre, 5 px above the view's bottom edge.
		int x = v.getWidth() / 2, y = v.getHeight() - 5;
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Each move comes 10 ms after the previous one and 30 px higher. For 100 steps, the last
		// move is at t+1000 ms and y−3000.
		for (int k = 1; k <= steps; k++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + k * 10, android.view.MotionEvent.ACTION_MOVE, x, y - k * 30, 0));
		// The up comes 10 ms after the last move, at the last move's position, so the finger lifts
		// without any extra travel.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + steps * 10 + 10, android.view.MotionEvent.ACTION_UP, x, y - steps * 30, 0));
	}

	/**
	 * Registers a stand-in for the system's media store: with target SDK 19 a file handed to the
	 * camera is scanned into it first, and Robolectric has none.
	 */
	public static void mediaStore() {
		// Registered under the real media store authority, so calls through the content resolver
		// to that authority land here.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Only call() answers. Queries return no cursor, and inserts, updates and deletes change
	 * nothing.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Runs the main looper, delayed messages included, until the condition holds (at most 10 s). */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is wall-clock time, 10 000 ms from now, while the looper's own clock moves
		// on separately.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// Each pass advances the looper clock by 100 ms and runs every message due in that
				// span, delayed ones included.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				// The condition is checked only after a pass. So waitFor(() -> true) does exactly
				// one 100 ms looper step, which callers use to let queued work run.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				// The timeout is checked after the condition, so a condition met on the last pass
				// still succeeds.
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in 10 s");
				}
				// The real 20 ms pause gives AsyncTask threads and the replacement servers time to
				// answer between passes.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Checked exceptions from the condition or the sleep are wrapped as unchecked. An
			// AssertionError is an Error, not an Exception, so it passes through this catch
			// unchanged.
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}
}
