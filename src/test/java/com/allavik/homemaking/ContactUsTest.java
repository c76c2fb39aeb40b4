/*
 * Exercises the contact-us tab of the home screen: the announcement and FAQ web pages, sending
 * feedback, and the about screen's version check with its download-and-install path.
 * FinishedDownloads replaces DownloadManager's query so every enqueued request reports a local
 * file in the public downloads folder, named after the last segment of its URL; this lets the
 * update flow reach its completion handling. home() loads the campaigns into MainApplication
 * before building MainActivity, and tap() returns the intent that a tab entry starts. ProfileTest
 * reuses home().
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.AccountTest.fill;
import static com.allavik.homemaking.AccountTest.open;
import static com.allavik.homemaking.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.bean.Campaign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/** The contact-us tab: announcement, FAQ, feedback, about with the update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactUsTest.FinishedDownloads.class)
public class ContactUsTest {
	private ReplacementServer server;

	/** The system downloader, with every enqueued download finished in the public download folder. */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		/**
		 * Yields one row per queried id that has an enqueued request, holding the id and a
		 * local_filename path. Ids without a request are skipped, so an unknown id gives an empty
		 * cursor. Example: a request for …/app.apk maps to <public downloads>/app.apk.
		 */
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, "local_filename"});
			// The query's ids are read through its Robolectric shadow, since DownloadManager.Query
			// itself offers no getter for them.
			for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
				if (getRequest(id) != null) {
					File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					c.addRow(new Object[] {id, new File(dir, shadowOf(getRequest(id)).getUri().getLastPathSegment()).getPath()});
				}
			}
			return c;
		}
	}

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
	}

	/** The home screen as the splash leaves it, with the campaigns loaded. */
	@SuppressWarnings("unchecked")
	static MainActivity home() {
		List<Object> got = new ArrayList<Object>();
		// The campaign request answers through a callback, so the data is collected into a list
		// and the test waits until the list is non-empty.
		AppServer.getInstance(RuntimeEnvironment.getApplication()).getAllCampaign((code, msg, data) -> got.add(data));
		TestSupport.waitFor(() -> !got.isEmpty());
		// The campaign list is set before MainActivity is built, matching the state the splash
		// leaves.
		MainApplication.setCampaignList((List<Campaign>) got.get(0));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the contact-us tab and taps the given entry; returns the intent it started. */
	Intent tap(int entry) {
		MainActivity main = home();
		main.findViewById(R.id.tab_lxwm).performClick();
		// The tab's entries may appear only after the click, so the test waits for the entry view
		// to exist before tapping it.
		TestSupport.waitFor(() -> main.findViewById(entry) != null);
		main.findViewById(entry).performClick();
		// getNextStartedActivity removes the intent from the queue, so each tap's intent is
		// returned once.
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Asserts three things: the tap started the given WebActivity subclass, its WebView last
	 * loaded HOST plus the page path, and the server's copy of that page contains the text.
	 */
	void showsPage(Intent intent, Class<? extends WebActivity> screen, String page, String text) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		WebActivity web = open(screen, intent);
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(AppServer.HOST + page, url);
		// The page bytes are decoded as UTF-8 because the expected text is Chinese.
		assertTrue(new String(server.file("/" + page), StandardCharsets.UTF_8).contains(text));
	}

	@Test
	public void announcementAndFaqOpenTheirPages() {
		showsPage(tap(R.id.announcement), AnnoucementActivity.class, "mobile/announcement.html", "公告");
		showsPage(tap(R.id.faq), FaqActivity.class, "mobile/faq.html", "常见问题");
	}

	@Test
	public void feedbackReachesTheServer() {
		// Logging in before the tap lets the feedback screen open without asking for a login.
		TestSupport.login(server, "13800000001");
		FeedbackActivity feedback = open(FeedbackActivity.class, tap(R.id.feedback));
		fill(feedback, R.id.commit_btn, R.id.feedbackEdit, "服务很好");
		// The feedback arrives asynchronously. Success means exactly one stored entry with the
		// typed text under "comments" and a finishing screen.
		TestSupport.waitFor(() -> server.feedback().size() == 1);
		assertEquals("服务很好", server.feedback().get(0).get("comments").getAsString());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackNeedsTextAndALogin() {
		// With nobody logged in, the screen starts LoginActivity for a result; answering with code
		// 0 makes the feedback screen finish.
		FeedbackActivity declined = open(FeedbackActivity.class, null);
		shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivityForResult().intent, 0, null);
		assertTrue(declined.isFinishing());
		FeedbackActivity feedback = open(FeedbackActivity.class, null);
		Intent login = shadowOf(feedback).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		TestSupport.login(server, "13800000001");
		// Answering with LOGIN_RESULT_SUCCESS after a real login keeps this second screen open, so
		// its empty-text check can be tried.
		shadowOf(feedback).receiveResult(login, LoginActivity.LOGIN_RESULT_SUCCESS, null);
		fill(feedback, R.id.commit_btn);
		toast(0, "请输入意见反馈");
		assertFalse(feedback.isFinishing());
	}

	/**
	 * Opens the about screen, checks the shown version name and taps the update check. The outcome
	 * depends on the update version set on the server beforehand.
	 */
	AboutActivity check() {
		AboutActivity about = open(AboutActivity.class, null);
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
		about.findViewById(R.id.check_btn).performClick();
		return about;
	}

	@Test
	public void aboutSaysWhenThereIsNoUpdate() {
		check();
		toast(R.string.no_update, null);
	}

	@Test
	public void aboutDownloadsANewerVersionAndHandsItToTheInstaller() {
		// Raising the server's version to 2 makes the check offer an update dialog instead of the
		// no_update toast.
		server.setUpdateVersion(2);
		Context app = RuntimeEnvironment.getApplication();
		check();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(offer).getTitle().toString());
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, offer.getWindow().getAttributes().type);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button enqueues the download asynchronously, so the test waits for one
		// request on the shadowed manager.
		TestSupport.waitFor(() -> ((FinishedDownloads) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount() == 1);
		FinishedDownloads dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
		// The download id is read from shared preferences under the package name plus "update";
		// the default -1 would match no request and fail the URI check.
		long id = com.allavik.MessageService.utils.SharedPreferencesHelper.getInstance(app).getLong(app.getPackageName() + "update", -1);
		assertEquals("http://www.hm-service.example/web/pkg/android/app.apk", shadowOf(dm.getRequest(id)).getUri().toString());

		// Broadcasting DOWNLOAD_COMPLETE with that id makes the app query the shadowed manager,
		// get the finished path and start an ACTION_VIEW installer intent for the apk in the
		// public downloads folder.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestSupport.waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
		Intent install = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk")),
				install.getData());
	}
}
