/*
 * Checks the home screen's booking tab after a real splash run: the splash loads categories and
 * campaigns from the ReplacementServer and chooses a menu theme, then MainActivity is built from
 * the intent the splash started. With the full campaign list the splash chooses theme 2, which the
 * red menu tests use. home(keep) can cut the list and switch to the default theme before the home
 * screen is built, so both menus are tested on the same server data. Each button is checked by the
 * intent it starts, and staff records are edited mid-test to reach a category without staff.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.homemaking.server.bean.AdInfo;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.utils.AppConstants;
import com.allavik.homemaking.utils.SharedPreferencesHelper;
import com.allavik.homemaking.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** The booking tab of the home screen, as the splash sets it up from the server's campaigns. */
@RunWith(RobolectricTestRunner.class)
public class BookingHomeTest {
	/**
	 * Staff records on it are changed during tests to empty a category.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
	}

	/**
	 * Runs the splash, which loads the campaigns and picks the menu, and opens the home screen.
	 * keep != 0: a server with that many campaigns, for which the splash takes the default theme.
	 */
	private MainActivity home(int keep) {
		// Wizard turned off so the splash goes straight to the main screen.
		SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).setBoolean("show_wizard", false);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Waits for both the splash finishing and the category list being loaded, since the home
		// screen reads that list.
		TestSupport.waitFor(() -> welcome.isFinishing() && MainApplication.getCategoryList() != null);
		Intent main = next(welcome, MainActivity.class);
		// The full campaign list makes the splash choose theme 2.
		assertEquals(2, ThemeManager.getInstance(welcome).getTheme());
		if (keep != 0) {
			// Done before MainActivity is built, so the home screen reads the shortened list and
			// the default theme.
			MainApplication.setCampaignList(MainApplication.getCampaignList().subList(0, keep));
			ThemeManager.getInstance(welcome).setTheme(ThemeManager.THEME_DEFAULT);
		}
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	private static int category(Intent i) {
		return ((CareCategory) i.getParcelableExtra("category")).getId();
	}

	/** A finger down and up on the view, as the scaling buttons of the red menu need. */
	private static void tap(View v) {
		// Both events share one down time; the up comes 50 ms later at the same point (2, 2)
		// inside the view, so the pair reads as a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
	}

	@Test
	public void defaultMenu() {
		final MainActivity main = home(5);
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Two banners, and at least one page laid out, before a page can be clicked.
		TestSupport.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		assertEquals("/banner/1.png", ((AdInfo) next(main, AdDetailActivity.class).getParcelableExtra("adInfo")).getImageUrl());

		// Buttons 1 to 5 are matched by index with their label, icon, expected name and category
		// id.
		int[] tv = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5}, iv = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5};
		int[] btn = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5};
		String[] names = {"保姆", "清洁", "钟点", "康复护理", "清洗"};
		int[] ids = {20, 21, 23, 11, 22};
		for (int k = 0; k < 5; k++) {
			assertEquals(names[k], ((TextView) main.findViewById(tv[k])).getText().toString());
			final ImageView icon = (ImageView) main.findViewById(iv[k]);
			// Icons load asynchronously; each must be present before its button is clicked.
			TestSupport.waitFor(() -> icon.getDrawable() != null);
			main.findViewById(btn[k]).performClick();
			assertEquals(ids[k], category(next(main, ReserveSearchActivity.class)));
		}

		main.findViewById(R.id.btn_6).performClick();
		Intent help = next(main, WebActivity.class);
		WebActivity page = Robolectric.buildActivity(WebActivity.class, help).setup().get();
		// Button 6 opens WebActivity, which must load HELP_URL.
		assertEquals(AppConstants.HELP_URL, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		main.findViewById(R.id.btn_7).performClick();
		final MoreReserveActivity more = Robolectric.buildActivity(MoreReserveActivity.class, next(main, MoreReserveActivity.class)).setup().get();
		final GridView grid = (GridView) more.findViewById(R.id.grid);
		// The full category grid has 14 entries once loaded.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 14);
		int hourly = 0, pack = 0;
		// Finds the grid positions of category 23 and package category 113; the test does not rely
		// on their order.
		for (int k = 0; k < 14; k++) {
			int id = ((CareCategory) grid.getAdapter().getItem(k)).getId();
			hourly = id == 23 ? k : hourly;
			pack = id == 113 ? k : pack;
		}
		grid.performItemClick(null, hourly, hourly);
		assertEquals(23, category(next(more, ReserveSearchActivity.class)));
		grid.performItemClick(null, pack, pack);
		// A package category goes straight to the product page of its staff 1131 instead of a
		// search.
		Intent product = next(more, ProductDetailActivity.class);
		assertEquals("1131", ((Staff) product.getParcelableExtra("staff1")).getId());
		assertEquals(113, category(product));
		// a package category with no staff left
		server.staff("1131").addProperty("careCategory", 24);
		// Staff 1131 now belongs to category 24, so 113 has none and the grid only shows a toast.
		grid.performItemClick(null, pack, pack);
		TestSupport.waitFor(() -> "该分类不可用".equals(ShadowToast.getTextOfLatestToast()));
		// No screen was started for the empty category.
		assertEquals(null, shadowOf(more).getNextStartedActivity());
	}

	@Test
	public void redMenu() {
		final MainActivity main = home(0);
		// buttons 1-4: the product page of the campaign's first staff
		tap(main.findViewById(R.id.main_btn1));
		Intent product = next(main, ProductDetailActivity.class);
		assertEquals("1091", ((Staff) product.getParcelableExtra("staff1")).getId());
		assertEquals(109, category(product));
		// Building the product page checks that it opens with this intent.
		Robolectric.buildActivity(ProductDetailActivity.class, product).setup();
		// buttons 5-9: the staff search of the campaign's category
		tap(main.findViewById(R.id.main_btn5));
		Intent search = next(main, ReserveSearchActivity.class);
		assertEquals(21, category(search));
		// The search screen titles itself with the category name.
		TextView title = (TextView) Robolectric.buildActivity(ReserveSearchActivity.class, search).setup().get().findViewById(R.id.title);
		assertEquals("清洁", title.getText().toString());
	}

	@Test
	public void redMenuCampaignWithoutStaffTellsSo() {
		final MainActivity main = home(0);
		// Moves the campaign's first staff to category 24, so button 1 finds none.
		server.staff("1091").addProperty("careCategory", 24);
		tap(main.findViewById(R.id.main_btn1));
		TestSupport.waitFor(() -> main.getString(R.string.empty_search_list).equals(ShadowToast.getTextOfLatestToast()));
		// The empty case only shows a toast and starts no screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
