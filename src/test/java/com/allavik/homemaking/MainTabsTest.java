/*
 * Checks MainActivity's tab switching and the title-bar popup menu of other screens with nobody
 * logged in, plus the update offer at start-up. setUp writes a host file pointing at the test
 * server's HTTP port, turns the wizard off and steps from the launched activity to MainActivity
 * through AppStart. click() idles the main looper after each tap so titles and views are settled
 * before the assertions.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.allavik.homemaking.chat.ChatActivity;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.baidu.location.BDLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's tabs and the title-bar menu of the other screens, with nobody logged in. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppStart.writeHostFile("rest.hm-service.example", TestSupport.start().httpPort());
		// With show_wizard false, the step after launch must be MainActivity, as the cast below
		// requires.
		SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).setBoolean("show_wizard", false);
		main = (MainActivity) AppStart.next(AppStart.launch());
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Takes the next started activity off the queue, so each call checks a fresh start.
	 */
	private String started() {
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabsSwitchAndAskToLogInWhenNobodyIs() {
		// The personal tab shows its title and the no-login view, and at once starts
		// LoginActivity.
		click(R.id.tab_grzx);
		assertEquals(main.getString(R.string.tab_grzx), title(main));
		assertTrue(main.findViewById(R.id.nologinView).isShown());
		assertEquals(LoginActivity.class.getName(), started());
		// The my-service tab also starts LoginActivity; its title is not checked.
		click(R.id.tab_wdfw);
		assertEquals(LoginActivity.class.getName(), started());
		click(R.id.tab_lxwm);
		assertEquals(main.getString(R.string.tab_lxwm), title(main));
		assertTrue(main.findViewById(R.id.about).isShown());
		click(R.id.tab_ksyy);
		assertEquals(main.getString(R.string.tab_ksyy), title(main));
		assertTrue(main.findViewById(R.id.main_btn1).isShown());
		// Back on the first tab, the contact-us about entry is no longer shown.
		assertTrue(!main.findViewById(R.id.about).isShown());
	}

	@Test
	public void titleBarMenuReachesEachTab() throws Exception {
		click(R.id.tab_lxwm);
		click(R.id.about);
		Activity about = AppStart.next(main);
		about.findViewById(R.id.menu_btn).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(menu.isShown());
		// items and titles run in parallel. A title of 0 marks the chat entry, which starts
		// ChatActivity instead of returning to a MainActivity tab.
		int[] items = { R.id.main_btn, R.id.myorder_btn, R.id.chat_btn, R.id.contactus_btn };
		int[] titles = { R.string.tab_ksyy, R.string.tab_grzx, 0, R.string.tab_lxwm };
		for (int i = 0; i < items.length; i++) {
			menu.findViewById(items[i]).performClick();
			// Every menu tap dismisses the popup.
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			if (titles[i] == 0) {
				assertEquals(ChatActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
			} else {
				// AppStart.next follows the started intent into a new MainActivity, whose title
				// must be that tab's name.
				assertEquals(main.getString(titles[i]), title(AppStart.next(about)));
			}
		}
	}

	@Test
	public void startOffersANewerVersionInItsOwnWindowAndKeepsNoFailedFix() throws Exception {
		TestSupport.start().setUpdateVersion(2);
		// The stub.locType property sets the start-up location result to TypeNetWorkException. It
		// is cleared in finally so later tests start without it.
		System.setProperty("stub.locType", String.valueOf(BDLocation.TypeNetWorkException));
		try {
			AppStart.next(AppStart.launch());
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
			// The failed location result leaves no latitude in MainApplication.
			assertNull(MainApplication.getLatitude());
		} finally {
			System.clearProperty("stub.locType");
		}
	}
}
