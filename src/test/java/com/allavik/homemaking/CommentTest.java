/*
 * Drives the rating screen for the staff of order 5003, whose detail is fetched from the test
 * server before each test, and checks what the server stores and what the staff's detail list then
 * shows. rate() opens CommentActivity with that staff and a task id, taps a rating button, types a
 * comment and submits. It waits until the latest toast equals the given text, then returns the
 * screen, which may still be open, so a test can carry on from a rejected submit. Both tests rely
 * on entry 0 of server.reviews("2101") being the rating just stored.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.homemaking.adapter.items.ReviewItemView;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.CareCategory;
import com.allavik.homemaking.server.bean.Order;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** Rating the staff of a finished task of order 5003 (staff 2101), as my orders opens the rating screen. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private ReplacementServer server;
	private Order order;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
		// Element 2 of MyOrdersTest.call's {code, message, data} array is the data: here the order
		// detail whose staff info goes to every rating screen.
		order = (Order) MyOrdersTest.call(l -> MemberUtils.getInstance(RuntimeEnvironment.getApplication()).getOrderDetail(5003, l))[2];
	}

	/**
	 * The toast text is the only completion signal, so callers pass the exact message they expect,
	 * and the wait ends only when the latest toast equals it.
	 */
	private CommentActivity rate(String taskId, int rateBtn, String comment, String toast) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
				.putExtra("staff1", order.getStaffInfo()).putExtra("taskId", taskId);
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		screen.findViewById(rateBtn).performClick();
		((TextView) screen.findViewById(R.id.commentEdit)).setText(comment);
		screen.findViewById(R.id.commit_btn).performClick();
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		return screen;
	}

	@Test
	public void neutralRatingWithACommentIsStoredAndListedForTheStaff() {
		// The staff already has seeded reviews. Counting them first lets the list check below
		// expect exactly one more row.
		int seeded = server.reviews("2101").size();
		// An empty comment is rejected with the comment_check toast, and the unchanged count shows
		// nothing reached the server.
		CommentActivity screen = rate("500301", R.id.btnNeutral, "", RuntimeEnvironment.getApplication().getString(R.string.comment_check));
		assertEquals(seeded, server.reviews("2101").size());
		((TextView) screen.findViewById(R.id.commentEdit)).setText("来得晚了一点");
		screen.findViewById(R.id.commit_btn).performClick();
		TestSupport.waitFor(screen::isFinishing);
		assertEquals(1, shadowOf(screen).getResultCode());
		// The neutral button is stored as rate 0, and the rating is tied to task 500301 rather
		// than to the order.
		assertEquals(0, server.reviews("2101").get(0).get("rate").getAsInt());
		assertEquals("500301", server.reviews("2101").get(0).get("careTaskId").getAsString());

		Intent detail = new Intent(RuntimeEnvironment.getApplication(), StaffDetailActivity.class).putExtra("staff1", order.getStaffInfo())
				.putExtra("category", new Gson().fromJson("{id:21,description:'清洁'}", CareCategory.class));
		ListView reviews = MyOrdersTest.list(Robolectric.buildActivity(StaffDetailActivity.class, detail).setup().get());
		// The review list fills asynchronously, so the test waits for seeded + 1 rows before
		// drawing one.
		TestSupport.waitFor(() -> MyOrdersTest.rows(reviews) == seeded + 1);
		// Positions start after the header views, so this index draws the first real review, which
		// must be the new one.
		ReviewItemView first = (ReviewItemView) reviews.getAdapter().getView(reviews.getHeaderViewsCount(), null, reviews);
		assertEquals("中评", first.mItemLevel.getText().toString());
		assertEquals("来得晚了一点", first.mItemComments.getText().toString());
	}

	@Test
	public void badRatingIsStoredAndASecondRatingOfATaskShowsTheServerRefusal() {
		// The server refuses a rating for task 500302 and its refusal text is shown as the toast,
		// while the screen stays open.
		CommentActivity refused = rate("500302", R.id.btnBad, "太慢", "该任务已评价");
		assertFalse(refused.isFinishing());
		// A bad rating of the other task is accepted and stored as rate -1.
		rate("500301", R.id.btnBad, "太慢", RuntimeEnvironment.getApplication().getString(R.string.comment_success));
		assertEquals(-1, server.reviews("2101").get(0).get("rate").getAsInt());
	}
}
