/*
 * Runs the app's start sequence the way the launcher does: the splash screen loads campaigns from
 * the stub server, the wizard follows on the first run, and the main screen comes after it. The
 * host file written in setUp points the app's service host at the stub server, so every request
 * made during start reaches it. The wizard and main helpers chain launch, the wizard's last page
 * and the main screen, checking page count and title on the way. Further tests cover a splash
 * destroyed early and a campaign request that cannot connect.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.allavik.homemaking.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import stubserver.ReplacementServer;

/** The start as the launcher runs it: splash, wizard on the first run, then the booking tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.start();
		// Maps the service host to the stub server's port, so the app's start requests reach the
		// stub.
		AppStart.writeHostFile("rest.hm-service.example", server.httpPort());
	}

	/** Launches the app on its first run and returns the wizard, checking its page count. */
	private WizardActivity wizard(int pages) throws Exception {
		// On the first run, the screen the splash opens is the wizard.
		Activity wizard = AppStart.next(AppStart.launch());
		assertEquals(pages, ((ViewPager) wizard.findViewById(R.id.pager)).getAdapter().getCount());
		return (WizardActivity) wizard;
	}

	private MainActivity main(WizardActivity wizard) throws Exception {
		AppStart.tapLastPage(wizard);
		MainActivity main = (MainActivity) AppStart.next(wizard);
		assertEquals(main.getString(R.string.tab_ksyy), ((TextView) main.findViewById(R.id.title)).getText().toString());
		return main;
	}

	@Test
	public void firstRunShowsWizardThenBookingTabNamedFromCategories() throws Exception {
		// With the list cut to five campaigns the wizard has four pages, against five with the
		// full list in the next test.
		while (server.campaigns().size() > 5) {
			server.campaigns().remove(5);
		}
		MainActivity main = main(wizard(4));
		String[] names = { "保姆", "清洁", "钟点", "康复护理", "清洗" };
		int[] ids = { R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(names[i], ((TextView) main.findViewById(ids[i])).getText().toString());
		}
		// A second launch skips the wizard and goes straight to MainActivity.
		assertTrue(AppStart.next(AppStart.launch()) instanceof MainActivity);
	}

	@Test
	public void nineCampaignsGiveRedMenu() throws Exception {
		MainActivity main = main(wizard(5));
		// The full campaign list gives theme 2 and a layout with main_btn9 shown and no btn_1.
		assertEquals(2, ThemeManager.getInstance(main).getTheme());
		assertTrue(main.findViewById(R.id.main_btn9).isShown());
		assertNull(main.findViewById(R.id.btn_1));
	}

	@Test
	public void splashDestroyedWithinItsDelayOpensNoScreen() {
		ActivityController<WelcomeActivity> gone = Robolectric.buildActivity(WelcomeActivity.class);
		AppStart.show(gone);
		// This splash is destroyed within its delay, so it must not open a screen itself.
		gone.pause().stop().destroy();
		Activity kept = AppStart.launch();
		TestSupport.waitFor(() -> shadowOf(kept).peekNextStartedActivity() != null);
		TestSupport.waitForRequests();
		TestSupport.waitFor(() -> true);
		// After all requests finish, exactly one start is queued: the kept splash's.
		shadowOf(kept).getNextStartedActivity();
		assertNull(shadowOf(kept).peekNextStartedActivity()); // one screen opened, the kept splash's
	}

	@Test
	public void failedCampaignRequestShowsErrorDialog() throws Exception {
		// Port 0 gets a free port; closing the socket leaves nothing listening there, so the
		// campaign request fails to connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		AppStart.writeHostFile("rest.hm-service.example", socket.getLocalPort());
		final Activity welcome = AppStart.launch();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.get_campaign_failed), shadowOf(dialog).getMessage().toString());
		assertEquals(welcome.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing the dialog's positive button finishes the splash, and no screen is started.
		TestSupport.waitFor(() -> welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
