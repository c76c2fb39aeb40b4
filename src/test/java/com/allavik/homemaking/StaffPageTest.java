/*
 * Checks the staff detail page and the product detail page against a stub server: what each shows
 * from the server's data, the call button, and the reserve button that starts the booking form.
 * The open helper builds a page from the server's staff record and a category parsed from a JSON
 * literal. The call and book helpers click a button and check the intent that follows. One test
 * posts reviews first so the page's review list has a second page to load. Another stays logged
 * out to check that booking goes through login.
 */
package com.allavik.homemaking;

import static com.allavik.homemaking.TestSupport.next;
import static com.allavik.homemaking.TestSupport.pullUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Staff;
import com.allavik.homemaking.views.StaffDetailView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** The staff page and the product page: what the server tells of the staff, a call, booking. */
@RunWith(RobolectricTestRunner.class)
public class StaffPageTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
		// Nothing logs in here. Tests that need an account log in themselves, and the last test
		// depends on being logged out.
		TestSupport.bindWorkService();
	}

	/** The page for the staff member and category, as the search list opens it. */
	private <T extends Activity> T open(Class<T> page, String staff, String category) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), page);
		i.putExtra("staff1", new Gson().fromJson(server.staff(staff), Staff.class));
		i.putExtra("category", new Gson().fromJson(category, CareCategory.class));
		return Robolectric.buildActivity(page, i).setup().get();
	}

	/**
	 * The other test classes use this too, through a static import.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void call(Activity a) {
		a.findViewById(R.id.btnPhone).performClick();
		// The phone button must start an ACTION_CALL intent with the staff number as a tel: URI,
		// not a dialer screen.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
	}

	private void book(Activity a, Class<?> form, String staff) {
		a.findViewById(R.id.btnBeginReserve).performClick();
		// next yields the intent that started the form; its staff extra must carry the same id as
		// the page.
		Intent i = next(a, form);
		assertEquals(staff, ((Staff) i.getParcelableExtra("staff1")).getId());
	}

	@Test
	public void staffPage() {
		TestSupport.login(server, "13800000001");
		// A one-element array lets the lambda count, since captured locals must be effectively
		// final.
		final int[] posted = {0};
		for (int k = 0; k < 10; k++)
			MemberUtils.getInstance(RuntimeEnvironment.getApplication()).comment("2301", null, 1, "好" + k, (c, m, d) -> posted[0]++);
		// All ten review callbacks must arrive before the page opens, so its first load sees them.
		TestSupport.waitFor(() -> posted[0] == 10);

		final StaffDetailActivity a = open(StaffDetailActivity.class, "2301", "{id:23,description:'钟点'}");
		StaffDetailView card = (StaffDetailView) a.findViewById(R.id.staffView);
		assertEquals("王芳", card.mItemTitle.getText().toString());
		assertEquals("钟点", card.mItemType.getText().toString());
		LinearLayout tags = (LinearLayout) a.findViewById(R.id.type_container);
		// The tag row holds three children; the third shows a tag taken from the server's staff
		// data.
		assertEquals(3, tags.getChildCount());
		assertEquals("做饭好吃", ((TextView) tags.getChildAt(2)).getText().toString());
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.list);
		final ListView reviews = pull.getRefreshableView();
		// The header and footer rows are left out of the count, so the waits compare data rows
		// only.
		final int extra = reviews.getHeaderViewsCount() + reviews.getFooterViewsCount();
		TestSupport.waitFor(() -> reviews.getCount() - extra == 10);
		assertEquals("08:00-11:00", text(a, R.id.amHour));
		assertEquals("周一至周五\n周末需提前一天预约", text(a, R.id.workDetail));
		assertEquals("个人简介\n\n王芳，从业十年，擅长日常保洁和家常菜。\n\n资质\n高级家政服务员证\n健康证", text(a, R.id.introDetail));
		pullUp(pull);
		// The first page holds 10 reviews and pulling up adds the other 2, making 12. The next
		// pull finds none and shows the no_more_data toast.
		TestSupport.waitFor(() -> reviews.getCount() - extra == 12);
		pullUp(pull);
		TestSupport.waitFor(() -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));

		call(a);
		book(a, ReserveActivity.class, "2301");
	}

	@Test
	public void productPage() {
		TestSupport.login(server, "13800000001");
		final ProductDetailActivity a = open(ProductDetailActivity.class, "1091", "{id:109,description:'居家宝',unitPrice:99.0}");
		// The title is the category description with a suffix, and the price is unitPrice 99.0
		// with a currency prefix.
		assertEquals("居家宝服务", text(a, R.id.item_title));
		assertEquals("每套价格: ", text(a, R.id.price_label));
		assertEquals("￥99.0", text(a, R.id.price));
		// The intro arrives asynchronously, so it is awaited. The work detail is read only after
		// that.
		TestSupport.waitFor(() -> text(a, R.id.introDetail).equals("从事家政服务多年，经验丰富，服务认真。"));
		assertEquals("周一至周六上门服务\n周日休息\n法定节假日另行安排", text(a, R.id.workDetail));
		call(a);
		book(a, ProductReserveActivity.class, "1091");
	}

	@Test
	public void bookingAsksToLogInFirstAndStaffWithoutReviews() {
		final StaffDetailActivity a = open(StaffDetailActivity.class, "2001", "{id:20,description:'保姆'}");
		final PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.list);
		// Staff 2001 has no reviews, and the list's pull mode ends up DISABLED. The wait is needed
		// because this is set only after the load.
		TestSupport.waitFor(() -> pull.getMode() == PullToRefreshBase.Mode.DISABLED);
		a.findViewById(R.id.btnBeginReserve).performClick();
		// Logged out, the reserve button opens LoginActivity for result 100 instead of the booking
		// form.
		ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(100, login.requestCode);
		// Handing back result code 1 with an empty intent lets the page go on to ReserveActivity
		// for the same staff member.
		shadowOf(a).receiveResult(login.intent, 1, new Intent());
		assertEquals("2001", ((Staff) next(a, ReserveActivity.class).getParcelableExtra("staff1")).getId());
	}
}
