/*
 * Pays order 5001 (240.0, unpaid) from its row in my orders, checking how the pay screen splits
 * the amount between account balance and Alipay and what the server then records. payScreen sets
 * the user's balance on the server before opening the tab, so the screen loads that value. ok()
 * taps confirm and waits for the expected toast. PayTask keeps a result status and the last order
 * info across calls, which tearDown resets.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** Paying an unpaid order from its row in my orders: from the balance, else through Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private ReplacementServer server;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		server = TestSupport.start();
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
	}

	@After
	public void tearDown() {
		// Without this reset, a status set by one test would answer the next test's Alipay step.
		PayTask.setResultStatus(null);
	}

	/** The pay button of order 5001 in my orders, with the given balance on the account. */
	private OnlinePayActivity payScreen(double balance) {
		// The balance must be in place before the screen loads it; the wait below ends once the
		// balance text is filled.
		server.user("13800000001").addProperty("cashAmount", balance);
		main = MyOrdersTest.openMyOrders();
		MyOrdersTest.row(main.get(), 3, 2).mPaymentBtn.performClick();
		OnlinePayActivity pay = MyOrdersTest.next(main.get(), OnlinePayActivity.class);
		TestSupport.waitFor(() -> !MyOrdersTest.text(pay, R.id.balance).isEmpty());
		return pay;
	}

	private static void ok(OnlinePayActivity pay, int toast) {
		// Clearing toasts first keeps an earlier toast with the same text from ending the wait too
		// soon.
		ShadowToast.reset();
		pay.findViewById(R.id.ok_btn).performClick();
		TestSupport.waitFor(() -> pay.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean checked(OnlinePayActivity pay, int id) {
		return ((CheckBox) pay.findViewById(id)).isChecked();
	}

	private int paymentStatus() {
		return server.order(5001).get("paymentStatus").getAsInt();
	}

	@Test
	public void balanceCoveringTheOrderPaysIt() {
		// Example: a balance of 260 covers 240, so only the account box is checked, and paying
		// leaves 20 with payment status 2.
		OnlinePayActivity pay = payScreen(260);
		assertEquals("260.0元", MyOrdersTest.text(pay, R.id.balance));
		assertTrue(checked(pay, R.id.account_check));
		assertFalse(checked(pay, R.id.alipay_check));
		ok(pay, R.string.payment_success);
		assertTrue(pay.isFinishing());
		assertEquals(2, paymentStatus());
		assertEquals(20.0, server.balance(1), 0);

		// back in my orders the order is paid: its row now offers to begin the service
		main.pause().resume();
		TestSupport.waitFor(() -> main.get().getString(R.string.begin_service).equals(MyOrdersTest.row(main.get(), 3, 2).mPaymentBtn.getText().toString()));
	}

	@Test
	public void alipayPaysTheRestOnlyWhenItAnswersPaid() {
		// A balance of 40 falls short of 240, so both boxes are checked and the tip shows. The
		// Alipay part is the rest, 240 − 40 = 200, as total_fee in the order info shows.
		OnlinePayActivity pay = payScreen(40);
		assertEquals(View.VISIBLE, pay.findViewById(R.id.online_pay_tip).getVisibility());
		assertTrue(checked(pay, R.id.account_check) && checked(pay, R.id.alipay_check));
		// With no result status set, the Alipay step fails and the first tap shows payment_failed.
		ok(pay, R.string.payment_failed);
		assertTrue(PayTask.getLastOrderInfo().contains("total_fee=\"200.00\""));
		// Status 8000 gives payment_pending: the order stays at payment status 1 and the balance
		// is untouched at 40.
		PayTask.setResultStatus("8000");
		ok(pay, R.string.payment_pending);
		assertEquals(1, paymentStatus());
		assertEquals(40.0, server.balance(1), 0);

		// Status 9000 completes the payment: status 2, and the balance is spent down to 0.
		PayTask.setResultStatus("9000");
		ok(pay, R.string.payment_success);
		assertEquals(2, paymentStatus());
		assertEquals(0.0, server.balance(1), 0);
	}

	@Test
	public void emptyBalanceLeavesAlipayAloneAndAPaidOrderIsRefused() {
		OnlinePayActivity pay = payScreen(0);
		assertFalse(checked(pay, R.id.account_check));
		assertTrue(checked(pay, R.id.alipay_check));

		// a second screen for the same order, opened before the first one paid
		MyOrdersTest.row(main.get(), 3, 2).mPaymentBtn.performClick();
		OnlinePayActivity again = MyOrdersTest.next(main.get(), OnlinePayActivity.class);
		PayTask.setResultStatus("9000");
		ok(pay, R.string.payment_success);
		// The second screen was opened before the first one paid, so its confirm is refused with
		// payment_exception and it stays open.
		ok(again, R.string.payment_exception);
		assertFalse(again.isFinishing());
	}
}
