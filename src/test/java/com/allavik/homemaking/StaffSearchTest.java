/*
 * Exercises the staff search screen for one category against the stub server and a stubbed
 * location source. It covers paging through the results near the current position, narrowing them
 * to an address, switching city, relocating, and showing the results as map markers. The screen,
 * its result list and the last for-result intent are held in fields. forResult opens a picker and
 * back hands its result to the screen, so they must be called in that order. Tests steer the
 * location stub through system properties, and tearDown clears them and drains pending work so
 * nothing spills into the next test.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.StaffPageTest.text;
import static com.allavik.homemaking.TestSupport.next;
import static com.allavik.homemaking.TestSupport.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allavik.homemaking.fragment.SearchMapFragment;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.views.SearchPopView;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Finding staff of a category: around the current position, by address, in another city, on a map. */
@RunWith(RobolectricTestRunner.class)
public class StaffSearchTest {
	private ReserveSearchActivity search;
	private ListView list;
	/**
	 * The intent the search screen last started for a result. back needs it to route the picker's
	 * result to the right request.
	 */
	private Intent asked;

	@Before
	public void setUp() {
		// The returned server is not kept; the test that needs one starts its own.
		TestSupport.start();
		TestSupport.bindWorkService();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ReserveSearchActivity.class);
		i.putExtra("category", new Gson().fromJson("{id:23,description:'钟点'}", CareCategory.class));
		search = Robolectric.buildActivity(ReserveSearchActivity.class, i).setup().get();
		list = ((PullToRefreshListView) search.findViewById(R.id.list)).getRefreshableView();
	}

	@After
	public void tearDown() {
		// These properties steer the stubbed location fix. Clearing them gives the next test the
		// default fix.
		System.clearProperty("stub.latitude");
		System.clearProperty("stub.longitude");
		System.clearProperty("stub.locType");
		// staff loads still running post their callbacks here, not into the next test's start
		TestSupport.waitForRequests();
		// Runs main-thread callbacks queued by the finished requests for up to a second, inside
		// this test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private int rows() {
		// Counts data rows only, leaving out the pull-to-refresh header and footer.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private Staff row(int k) {
		return (Staff) list.getItemAtPosition(list.getHeaderViewsCount() + k);
	}

	/** The screen this one opened for a result, run to its result and handed back. */
	private <T extends Activity> T forResult(Class<T> screen, int request) {
		// The next for-result start must be for the expected screen with the expected request
		// code; its intent is stored for back.
		ShadowActivity.IntentForResult i = shadowOf(search).getNextStartedActivityForResult();
		asked = i.intent;
		assertEquals(screen.getName(), i.intent.getComponent().getClassName());
		assertEquals(request, i.requestCode);
		return Robolectric.buildActivity(screen, i.intent).setup().get();
	}

	private void back(Activity picker) {
		// The picker must have finished with result code 1 before its result intent is passed on.
		assertEquals(1, shadowOf(picker).getResultCode());
		shadowOf(search).receiveResult(asked, 1, shadowOf(picker).getResultIntent());
	}

	@Test
	public void aFailedFixIsNotTakenAsThePosition() {
		TestSupport.start(); // no position cached
		// The stub now reports a network failure type, so the new screen's fix fails. No latitude
		// may be stored from it.
		System.setProperty("stub.locType", String.valueOf(BDLocation.TypeNetWorkException));
		Robolectric.buildActivity(ReserveSearchActivity.class, search.getIntent()).setup();
		TestSupport.waitFor(() -> true);
		assertNull(MainApplication.getLatitude());
	}

	@Test
	public void leavingBeforeTheFixStopsLocating() {
		TestSupport.start(); // no position cached
		// The screen is created and destroyed without ever starting, before any fix arrives. The
		// application latitude must stay unset.
		Robolectric.buildActivity(ReserveSearchActivity.class, search.getIntent()).create().destroy();
		TestSupport.waitFor(() -> true);
		assertNull(MainApplication.getLatitude());
	}

	@Test
	public void menuEntryClosesTheMenu() {
		search.findViewById(R.id.menu_btn).performClick();
		// The menu button shows a popup window, read back as the application's latest popup.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.main_btn).performClick();
		// Choosing an entry must also dismiss the popup.
		assertFalse(menu.isShowing());
	}

	@Test
	public void searchAroundHerePagesThroughTheCity() {
		// The first page near the default position holds 10 staff, and the city button shows the
		// located city.
		TestSupport.waitFor(() -> rows() == 10);
		assertEquals("上海", text(search, R.id.city_btn));
		assertEquals("王芳", row(0).getRealName());
		pullUp(search.findViewById(R.id.list));
		TestSupport.waitFor(() -> rows() == 11);
		pullUp(search.findViewById(R.id.list));
		TestSupport.waitFor(() -> search.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		// The city has 11 staff: the second page adds one, and a third pull only shows the
		// no-more-data toast.
		assertEquals(11, rows());
	}

	@Test
	public void searchByTypedOrSavedAddress() {
		TestSupport.login(TestSupport.start(), "13800000001");
		// Contacts are synced after logging in on a new server, so the address picker can list the
		// saved contact.
		TestSupport.bindWorkService().syncContact();
		TestSupport.waitFor(() -> rows() == 10);
		search.findViewById(R.id.btn_address).performClick();
		AddressActivity address = forResult(AddressActivity.class, 1);
		((TextView) address.findViewById(R.id.address_edit)).setText("浦东");
		final ListView suggest = (ListView) address.findViewById(R.id.suggestList);
		// Typing a term gives two rows; row 1 is a full street address.
		TestSupport.waitFor(() -> suggest.getCount() == 2);
		assertEquals("浦东新区陆家嘴环路1000号", suggest.getItemAtPosition(1));
		suggest.performItemClick(null, 0, 0);
		address.findViewById(R.id.ok_btn).performClick();
		back(address);
		// After picking row 0 and confirming, the screen shows the typed term and finds one staff
		// member there.
		assertEquals("浦东", text(search, R.id.address_text));
		TestSupport.waitFor(() -> rows() == 1);
		assertEquals("王芳", row(0).getRealName());

		// a saved contact's address, where no staff is found
		search.findViewById(R.id.btn_address).performClick();
		address = forResult(AddressActivity.class, 1);
		final ListView contacts = (ListView) address.findViewById(R.id.contactList);
		TestSupport.waitFor(() -> contacts.getCount() == 1);
		contacts.performItemClick(null, 0, 0);
		back(address);
		assertEquals("浦东新区世纪大道100号", text(search, R.id.address_text));
		// With no staff at the contact's address, the list's empty view must be set and shown;
		// both are awaited.
		TestSupport.waitFor(() -> rows() == 0 && list.getEmptyView() != null && list.getEmptyView().isShown());
		assertEquals(search.getString(R.string.empty_search_list), ((TextView) list.getEmptyView()).getText().toString());
	}

	@Test
	public void otherCityAndRelocation() {
		TestSupport.waitFor(() -> rows() == 10);
		search.findViewById(R.id.city_btn).performClick();
		// The city picker uses request code 2, the address picker 1.
		CityPickActivity pick = forResult(CityPickActivity.class, 2);
		final ListView cities = (ListView) pick.findViewById(R.id.indexableListView);
		TestSupport.waitFor(() -> cities.getCount() > 12);
		// location city, hot cities, then the server's cities by initial
		assertEquals("上海", cities.getItemAtPosition(1).toString());
		assertEquals("杭州", cities.getItemAtPosition(7).toString());
		TextView box = (TextView) pick.findViewById(R.id.search_edit);
		// Only rows 0 to 6 are visible before any input.
		assertEquals(6, cities.getLastVisiblePosition());
		// A Latin letter scrolls the list rather than filtering it: row 15 still holds the same
		// city.
		box.setText("h"); // the letter index: 杭州 of the H group (rows 14, 15) comes into view
		TestSupport.waitFor(() -> cities.getLastVisiblePosition() >= 15);
		assertEquals("杭州", cities.getItemAtPosition(15).toString());
		box.setText("广");
		// A Chinese character does filter, leaving two rows, of which row 1 is picked.
		assertEquals(2, cities.getCount());
		cities.performItemClick(null, 1, 1);
		back(pick);
		assertEquals("广州", text(search, R.id.city_btn));
		// The picked city is saved in preferences as the first hot city.
		assertEquals("广州", com.allavik.homemaking.utils.SharedPreferencesHelper.getInstance(search).getString("hot_cities_0", null));
		// The new city has no staff, so the list empties.
		TestSupport.waitFor(() -> rows() == 0 && list.getEmptyView() != null);

		// relocating in a city the service does not cover
		System.setProperty("stub.latitude", "23.1291");
		System.setProperty("stub.longitude", "113.2644");
		// The location button asks the stub for a new fix at the coordinates set above. The screen
		// shows its toast, keeps the picked city, then fills in the address line and 10 rows.
		search.findViewById(R.id.btn_location).performClick();
		TestSupport.waitFor(() -> search.getString(R.string.city_uncovered_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("广州", text(search, R.id.city_btn));
		TestSupport.waitFor(() -> "越秀区中山五路1号".equals(text(search, R.id.address_text)) && rows() == 10);
	}

	@Test
	public void mapShowsStaffAndOpensTheirPage() {
		TestSupport.waitFor(() -> rows() == 10);
		search.findViewById(R.id.btn_map).performClick();
		// The map fragment replaces the list in R.id.content asynchronously, so the test waits for
		// it.
		TestSupport.waitFor(() -> search.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SupportMapFragment);
		final SupportMapFragment map = (SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.content);
		final List<Marker> staff = new ArrayList<Marker>();
		TestSupport.waitFor(() -> {
			// The list is rebuilt each time the condition is checked, since it may be evaluated
			// many times. Markers without extra info are not counted as staff.
			staff.clear();
			for (Overlay o : map.getBaiduMap().getOverlays())
				if (o instanceof Marker && ((Marker) o).getExtraInfo() != null) staff.add((Marker) o);
			return staff.size() == 10;
		});
		Staff first = staff.get(0).getExtraInfo().getParcelable("staff");
		// A staff marker sits at that staff member's own latitude, within 1e-9.
		assertEquals(first.getLatitude(), staff.get(0).getPosition().latitude, 1e-9);
		map.getBaiduMap().performMarkerClick(staff.get(0));
		// Clicking a marker opens an info window whose view names the staff member.
		SearchPopView pop = (SearchPopView) map.getBaiduMap().getInfoWindow().getView();
		assertEquals(first.getRealName(), pop.mPopName.getText().toString());
		pop.performClick();
		// Tapping the info window opens the detail page for the same staff member.
		Intent page = next(search, StaffDetailActivity.class);
		assertEquals(first.getId(), ((Staff) page.getParcelableExtra("staff1")).getId());
	}

	@Test
	public void mapCentredBeforeTheOwnLocationIsKnownDrawsNoMarkerWithoutPosition() {
		SearchMapFragment map = new SearchMapFragment();
		search.getSupportFragmentManager().beginTransaction().add(R.id.content, map).commit();
		// executePendingTransactions attaches the fragment and creates its map now, so moveTo and
		// refresh have a map to act on.
		search.getSupportFragmentManager().executePendingTransactions();
		map.moveTo(new LatLng(31.2304, 121.4737));
		// Refreshing with no staff before the screen's own location is known.
		map.refresh(new ArrayList<Staff>());
		for (Overlay o : map.getBaiduMap().getOverlays())
			assertNotNull(((Marker) o).getPosition());
	}
}
