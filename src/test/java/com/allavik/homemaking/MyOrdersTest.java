/*
 * Covers the my-orders tab and the screens reached from it, against the server's seeded orders
 * 5001 to 5003 and orders booked during a test. Its static helpers are shared with CommentTest and
 * PaymentTest: openMyOrders builds the home screen and switches to the tab; list, rows and row
 * read the pull-to-refresh list without header and footer rows; call turns a callback request into
 * a returned {code, message, data} array. reserve books an order with the request ReserveActivity
 * sends, and next follows the last started intent into a built activity. Server answers arrive
 * asynchronously, so most steps wait with TestSupport.waitFor.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.adapter.items.OrderItemView;
import com.allavik.homemaking.adapter.items.TaskItemView;
import com.allavik.homemaking.server.AppServer;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.OnAppRequestFinished;
import com.allavik.homemaking.server.bean.Campaign;
import com.allavik.homemaking.server.bean.Staff;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.ReplacementServer;

/** My orders tab: the user's orders from the server, paged; an order's detail and tasks; begin and finish service. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
	private ReplacementServer server;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
	}

	/** The home screen as the splash leaves it (campaigns loaded), switched to the my-orders tab. */
	static ActivityController<MainActivity> openMyOrders() {
		// Index 2 of call's answer is the campaign list, which is set before MainActivity is
		// built.
		MainApplication.setCampaignList((List<Campaign>) call(l -> AppServer.getInstance(RuntimeEnvironment.getApplication()).getAllCampaign(l))[2]);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_grzx).performClick();
		TestSupport.waitFor(() -> true);
		return main;
	}

	static ListView list(Activity a) {
		// The adapter, headers and footers belong to the refreshable ListView inside the
		// PullToRefreshListView, not to the wrapper.
		return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
	}

	static int rows(ListView l) {
		// Example: an adapter count of 5 with 1 header and 1 footer gives 3 order rows.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Waits for n order rows, then returns row i as the list's adapter draws it. */
	static OrderItemView row(Activity a, int n, int i) {
		TestSupport.waitFor(() -> rows(list(a)) == n);
		// A negative i only waits for the count and returns null, as the empty-list test uses.
		// Otherwise i is shifted past the headers and the row is drawn fresh through getView, with
		// no recycled view.
		return i < 0 ? null : (OrderItemView) list(a).getAdapter().getView(i + list(a).getHeaderViewsCount(), null, list(a));
	}

	/** Runs one app request and waits for its answer: {code, message, data}. */
	static Object[] call(Consumer<OnAppRequestFinished> request) {
		// The AtomicReference carries the answer out of the callback, and the wait ends once it is
		// set.
		final AtomicReference<Object[]> ref = new AtomicReference<Object[]>();
		request.accept((code, msg, data) -> ref.set(new Object[] {code, msg, data}));
		TestSupport.waitFor(() -> ref.get() != null);
		return ref.get();
	}

	/** Books an order for the logged-in user as ReserveActivity sends it; returns its id. */
	static long reserve(int category, String staffId, int quantity, int paymentType, String patient) {
		// patientInfo is added only when patient is non-null, so care orders carry a patient
		// description and the others omit the field; quantity is sent as a string.
		String json = "{careCategory:" + category + ",staffId:'" + staffId + "',paymentType:" + paymentType + ",quantity:'" + quantity
				+ "',userContactInfo:{name:'张三',phone:'13800000001',address:'世纪大道100号',city:'上海市',province:'上海市'}"
				+ (patient == null ? "" : ",patientInfo:{patientId:'310101',patientDesc:'" + patient + "'}") + "}";
		Object[] r = call(l -> MemberUtils.getInstance(RuntimeEnvironment.getApplication()).reserve(json, l));
		// The server message is the assertion text, so a refused booking reports its reason. On
		// success the data is a JSON string whose id is the new order.
		assertEquals((String) r[1], 200, r[0]);
		return new com.google.gson.Gson().fromJson((String) r[2], JsonObject.class).get("id").getAsLong();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts that the next started intent targets the given class, then builds that activity from
	 * the same intent so its extras arrive.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A finger pulls the list down at its top or up at its end, as far as a release refreshes. */
	static void pull(Activity a, boolean down) {
		PullToRefreshListView v = (PullToRefreshListView) a.findViewById(R.id.list);
		// A pull down selects row 0 so the list sits at its top, where a pull can start a refresh.
		v.getRefreshableView().setSelection(down ? 0 : v.getRefreshableView().getCount() - 2); // the last row, above the footer
		TestSupport.waitFor(() -> true);
		// The gesture starts at mid-height; d flips the sign so the moves go down for a pull down
		// and up for a pull up.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f, d = down ? 1 : -1;
		// The 40 and 60 steps start the drag, the 800 step stretches it past the point where
		// release refreshes, and the release happens at that same offset.
		int[][] moves = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}};
		for (int[] m : moves) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], x, y + d * m[1], 0));
		}
	}

	@Test
	public void nobodyLoggedInSeesTheLoginPrompt() {
		// With nobody logged in, the tab shows the no-login view and starts LoginActivity for a
		// result; the login button starts it again.
		MainActivity main = openMyOrders().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.nologinView).getVisibility());
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		main.findViewById(R.id.login_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// the login screen answers 1: the prompt goes and the header shows the user
		TestSupport.login(server, "13800000002");
		// Result code 1, after the second user logs in, hides the prompt and fills the header with
		// that user's name.
		shadowOf(main).receiveResult(login, 1, null);
		assertEquals(View.GONE, main.findViewById(R.id.nologinView).getVisibility());
		assertEquals("李四", text(main, R.id.myName));
	}

	@Test
	public void myOrdersShowWithTheHeaderAndPayOnlyOnUnpaidRunningOrders() {
		TestSupport.login(server, "13800000001");
		MainActivity main = openMyOrders().get();
		assertEquals("张三", text(main, R.id.myName));
		assertEquals("13800000001", text(main, R.id.myUsername));
		// newest first: 5003 finished and paid, 5002 waiting for a price, 5001 running and unpaid (Alipay)
		OrderItemView done = row(main, 3, 0), waiting = row(main, 3, 1), unpaid = row(main, 3, 2);
		assertEquals("马强", done.mItemTitle.getText().toString());
		assertEquals("已完成", done.mItemStatus.getText().toString());
		assertEquals(View.GONE, done.mItemExternal.getVisibility());
		assertEquals(View.GONE, waiting.mItemExternal.getVisibility());
		assertEquals("王芳", unpaid.mItemTitle.getText().toString());
		assertEquals("钟点", unpaid.mItemType.getText().toString());
		// 2/3 matches the detail screen's remaining count 2 and quantity 3 for the same order.
		assertEquals("2/3", unpaid.mItemTimes.getText().toString());
		assertEquals(View.VISIBLE, unpaid.mItemExternal.getVisibility());
		// Only the unpaid running row shows the external payment part, with its amount and a
		// pay-online button.
		assertEquals("240.0", unpaid.mItemMoney.getText().toString());
		assertEquals(main.getString(R.string.pay_online), unpaid.mPaymentBtn.getText().toString());
	}

	/**
	 * The h800dp height keeps the last row visible above the list's end, so a pull up can start
	 * from it.
	 */
	@Test
	@Config(qualifiers = "h800dp") // a row fits above the list's end
	public void ordersPageWithPullUpRefreshWithPullDownAndSayWhenNone() {
		TestSupport.login(server, "13800000002");
		MainActivity main = openMyOrders().get();
		// The second user has no orders, so the test waits for zero rows, then for the empty view
		// with empty_order_list.
		row(main, 0, -1);
		TestSupport.waitFor(() -> list(main).getEmptyView() != null);
		assertEquals(main.getString(R.string.empty_order_list), ((TextView) list(main).getEmptyView()).getText().toString());

		// Eleven bookings exceed one page: the pull down reloads a first page of 10, a pull up
		// adds the eleventh, and a second pull up toasts no_more_data and keeps 11 rows.
		for (int i = 0; i < 11; i++) {
			reserve(21, "2101", 1, 1, null);
		}
		pull(main, true);
		row(main, 10, 0);
		pull(main, false);
		row(main, 11, 0);
		pull(main, false);
		TestSupport.waitFor(() -> main.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		row(main, 11, 0);
	}

	@Test
	public void orderRowOpensItsDetailTasksAndCall() {
		TestSupport.login(server, "13800000001");
		MainActivity main = openMyOrders().get();
		row(main, 3, 2);
		// The click position is shifted past the headers to reach the third order row.
		list(main).performItemClick(null, 2 + list(main).getHeaderViewsCount(), 0);
		OrderDetailActivity detail = next(main, OrderDetailActivity.class);
		TestSupport.waitFor(() -> text(detail, R.id.orderNo).equals("5001"));
		// shown and ids run in parallel; each detail field of order 5001 must show the text at the
		// same index.
		String[] shown = {"￥240.0", "未支付", "钟点", "9:00 - 11:00", "2015-06-01", "2015-06-03", "3", "2", "张三", "上海市浦东新区世纪大道100号", "服务中", "支付宝", "2015-05-30 12:00:00"};
		int[] ids = {R.id.orderAemount, R.id.paymentStatus, R.id.servType, R.id.servTime, R.id.startDate, R.id.endDate, R.id.quantity, R.id.left_times, R.id.linkman, R.id.servAddr, R.id.orderStatus, R.id.paymentType, R.id.createDate};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(detail, ids[i]));
		}
		// Order 5001 is not a care order, so its patient section stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.patientView).getVisibility());

		detail.findViewById(R.id.call_btn).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString()); // the order's contact

		// The task list entry opens TaskListActivity, which shows the order's three tasks.
		detail.findViewById(R.id.taskList).performClick();
		TaskListActivity tasks = next(detail, TaskListActivity.class);
		ListView taskList = (ListView) tasks.findViewById(R.id.list);
		TestSupport.waitFor(() -> taskList.getAdapter().getCount() == 3);
		TaskItemView first = (TaskItemView) taskList.getAdapter().getView(0, null, taskList);
		assertEquals("王芳", first.mItemName.getText().toString());
	}

	@Test
	public void detailShowsPatientOfCareOrdersAndTheTipForUnpricedOnes() {
		TestSupport.login(server, "13800000001");
		// Category 11 with a patient description makes a care order; 5002 is the seeded order
		// without a price.
		long care = reserve(11, "1101", 2, 1, "术后第三周，需协助康复训练");
		for (long id : new long[] {care, 5002}) {
			OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", id)).setup().get();
			TestSupport.waitFor(() -> text(d, R.id.orderNo).equals(String.valueOf(id)));
			boolean isCare = id == care;
			assertEquals(isCare ? View.VISIBLE : View.GONE, d.findViewById(R.id.patientView).getVisibility());
			// The care order shows its patient text, while the unpriced order shows
			// order_general_tip in the amount field.
			assertEquals(isCare ? "术后第三周，需协助康复训练" : d.getString(R.string.order_general_tip), text(d, isCare ? R.id.patientText : R.id.orderAemount));
		}
	}

	@Test
	public void beginThenFinishServiceMovesTasksOnAndOpensTheRatingOfTheLastTask() {
		TestSupport.login(server, "13800000001");
		// The new two-task order becomes row 0 of four. The task objects from server.tasks are
		// read again in the waits below, so the test relies on them reflecting the server's
		// updates.
		long id = reserve(23, "2301", 2, 1, null);
		List<JsonObject> tasks = server.tasks(id);
		MainActivity main = openMyOrders().get();
		OrderItemView r = row(main, 4, 0);
		assertEquals(main.getString(R.string.begin_service), r.mPaymentBtn.getText().toString());
		// Beginning service marks the first task done, after which the same row's button offers
		// finish_service.
		r.mPaymentBtn.performClick();
		TestSupport.waitFor(() -> "任务完成".equals(tasks.get(0).get("currentStatusDesc").getAsString()));
		TestSupport.waitFor(() -> main.getString(R.string.finish_service).equals(row(main, 4, 0).mPaymentBtn.getText().toString()));

		OrderItemView last = row(main, 4, 0);
		// Finishing sets the order's currentStatus to 99 and starts CommentActivity for the
		// order's staff.
		last.mPaymentBtn.performClick();
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(99, server.order(id).get("currentStatus").getAsInt());
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals("2301", ((Staff) rate.getParcelableExtra("staff1")).getId());

		// the task id reaches the rating screen and the server stores the rating for that task
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, rate).setup().get();
		((TextView) comment.findViewById(R.id.commentEdit)).setText("很好");
		comment.findViewById(R.id.commit_btn).performClick();
		TestSupport.waitFor(comment::isFinishing);
		// The stored review carries the second task's id, so the rating screen received the last
		// task.
		assertEquals(tasks.get(1).get("id").getAsString(), server.reviews("2301").get(0).get("careTaskId").getAsString());

		// the row still offers finishing, but the server has no open task left
		last.mPaymentBtn.performClick();
		TestSupport.waitFor(() -> main.getString(R.string.finish_service_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
