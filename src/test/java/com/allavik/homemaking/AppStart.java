/*
 * Runs the app as a device start would and prints each screen rather than testing one feature; the
 * only assertion is that both launches reach MainActivity. The host file is written first so the
 * splash finds the replacement servers. launch and next build each screen through show, which runs
 * any services started during onCreate before the screen starts, since Robolectric only records
 * startService calls. The second launch runs in the same test, so it starts with the preferences
 * and files the first launch left.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * The README's start command (surefire leaves this name out of `mvn test`): brings up the replacement
 * servers, writes vthost/hm_host.json, launches WelcomeActivity as the launcher does, follows the screens
 * the app opens (wizard, tap on its last page, main screen), then starts it a second time, and prints
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ReplacementServer server = TestSupport.start();
		System.out.println("== replacement servers: HTTP 127.0.0.1:" + server.httpPort() + ", MQTT 127.0.0.1:" + server.mqttPort()
				+ "; application " + RuntimeEnvironment.getApplication().getClass().getName());
		File hostFile = writeHostFile("rest.hm-service.example", server.httpPort());
		System.out.println("== host file " + hostFile + ": " + new String(Files.readAllBytes(hostFile.toPath()), StandardCharsets.UTF_8));
		// Both runs share one application, so the second start sees what the first stored.
		for (int run = 1; run <= 2; run++) {
			System.out.println("== launch " + run);
			Activity screen = launch();
			// Follows the chain of screens until MainActivity, or until a screen closes without
			// starting another and next returns null.
			while (screen != null) {
				System.out.println(describe(screen));
				if (screen instanceof MainActivity) {
					break;
				}
				if (screen instanceof WizardActivity) {
					// The wizard waits for a tap on its last page before moving on, so next would
					// otherwise wait on it.
					tapLastPage((WizardActivity) screen);
					System.out.println("   tap on the last page");
				}
				screen = next(screen);
			}
			// Fails if the chain ended in null before the main screen.
			assertTrue("run " + run + " did not reach MainActivity", screen instanceof MainActivity);
		}
	}

	/** Writes the host file the splash reads: every server at the given REST host name and port. */
	static File writeHostFile(String restHost, int restPort) throws Exception {
		// Placed under vthost on external storage; mkdirs creates the folder on the first run.
		File file = new File(Environment.getExternalStorageDirectory(), "vthost/hm_host.json");
		file.getParentFile().mkdirs();
		// Only restHost and restPort vary; the static, web and MQTT hosts are fixed.
		String json = "{\"staticHost\":\"http://static.hm-service.example\",\"staticPort\":80,\"restHost\":\"http://" + restHost
				+ "\",\"restPort\":" + restPort + ",\"webHost\":\"www.hm-service.example\",\"webPort\":80,"
				+ "\"mqttHost\":\"msg.hm-service.example\",\"mqttPort\":1883}";
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Opens the launcher activity as the device does: created, its started services run, then shown. */
	static Activity launch() {
		// ACTION_MAIN with CATEGORY_LAUNCHER is the intent the launcher sends.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return show(Robolectric.buildActivity(WelcomeActivity.class, intent));
	}

	/**
	 * Creates and starts each service the app asked for, and hands its binder to later bindService
	 * calls, as the system does (Robolectric only records the request).
	 */
	@SuppressWarnings("unchecked")
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Takes recorded start requests one by one until none is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// startCommand(0, 1): no flags, start id 1.
				Service service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
				// Registers the binder so a later bindService to that component gets this service
				// instance.
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the screen starts another activity or closes; returns that activity set up, or null. */
	@SuppressWarnings("unchecked")
	static Activity next(final Activity screen) throws Exception {
		// Either outcome ends the wait: a started activity or the screen finishing.
		TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || screen.isFinishing());
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Finishing without starting anything ends the chain.
		if (intent == null) {
			return null;
		}
		// The class comes from the intent's component, so only explicit intents can be followed.
		return show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent));
	}

	/** Creates the activity, runs the services it started, then shows it. */
	static Activity show(ActivityController<? extends Activity> controller) {
		controller.create();
		// Services are run between create and start, so one started in onCreate exists before
		// onStart and onResume.
		runStartedServices();
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Swipes through the wizard and taps the page shown last. */
	static void tapLastPage(WizardActivity wizard) {
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		// Moves page by page without animation, so each page is created in turn and the pager ends
		// on the last.
		for (int i = 1; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
		}
		TestSupport.waitFor(() -> true);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one on screen; with
			// the pager at its last item, that is the last page.
			if (page.getLeft() == pager.getScrollX()) {
				page.performClick();
			}
		}
	}

	/** The screen's name, title bar, visible texts, wizard pages and any dialog shown. */
	static String describe(Activity screen) {
		StringBuilder s = new StringBuilder("-- " + screen.getClass().getSimpleName());
		View pager = screen.findViewById(R.id.pager);
		if (screen instanceof WizardActivity) {
			s.append(": ").append(((ViewPager) pager).getAdapter().getCount()).append(" pages");
		}
		TextView title = (TextView) screen.findViewById(R.id.title);
		if (title != null) {
			s.append(": title \"").append(title.getText()).append('"');
		}
		List<String> texts = new ArrayList<String>();
		texts(screen.getWindow().getDecorView(), texts);
		if (!texts.isEmpty()) {
			s.append("\n   shows ").append(texts);
		}
		// The latest dialog of the whole run, so an earlier screen's dialog is printed only while
		// it is still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			s.append("\n   dialog \"").append(shadowOf(dialog).getTitle()).append("\": ").append(shadowOf(dialog).getMessage());
		}
		return s.toString();
	}

	private static void texts(View view, List<String> out) {
		// Hidden views and all their children are skipped, so only what is on screen is listed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
