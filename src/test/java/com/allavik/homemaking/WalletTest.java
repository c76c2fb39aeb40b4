/*
 * Drives the wallet screen through the real UI against the replacement backend, as the seeded
 * user, and checks both the screen and the server's stored balance. Each test reaches the wallet
 * from the main screen via my info, then waits for the balance loaded from the server. The
 * recharge outcome is steered by the status set on the PayTask stub, which tearDown clears again.
 */
package com.allavik.homemaking;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.allavik.homemaking.server.MemberUtils;
import com.allavik.homemaking.server.bean.PaymentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** The wallet from my info: the balance, a recharge through Alipay, the payment history. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	/**
	 * Set again in every setUp. Tests read balances directly from it to check what the backend
	 * stored.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() {
		// start() has to run first, because binding and login go through singletons it has just
		// cleared.
		server = TestSupport.start();
		TestSupport.bindWorkService();
		TestSupport.login(server, "13800000001");
	}

	@After
	public void tearDown() {
		// This clears the status so the next test starts from the unpaid default, the one that
		// produces payment_failed below.
		PayTask.setResultStatus(null);
	}

	/**
	 * The balance starts as "0元" until the server answers. The seeded user never has a zero
	 * balance, so waiting for a different text waits for that answer.
	 */
	private static WalletActivity wallet() {
		MainActivity main = MyOrdersTest.openMyOrders().get();
		main.findViewById(R.id.myself).performClick();
		MyInfoActivity info = MyOrdersTest.next(main, MyInfoActivity.class);
		info.findViewById(R.id.wallet).performClick();
		WalletActivity wallet = MyOrdersTest.next(info, WalletActivity.class);
		TestSupport.waitFor(() -> !MyOrdersTest.text(wallet, R.id.balance_text).equals("0元"));
		return wallet;
	}

	private static void recharge(WalletActivity wallet, String amount, int toast) {
		// The toast history is cleared so a toast from an earlier recharge cannot satisfy the
		// wait.
		ShadowToast.reset();
		((TextView) wallet.findViewById(R.id.amount_edit)).setText(amount);
		wallet.findViewById(R.id.recharge_btn).performClick();
		// The recharge outcome is checked only through the toast text, which arrives once the
		// request finishes.
		TestSupport.waitFor(() -> wallet.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String cash(ListView list, int i) {
		// The adapter's positions include header rows, so the header count is added to turn i into
		// the i-th data row.
		return ((TextView) list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).findViewById(R.id.item_cash)).getText().toString();
	}

	@Test
	public void rechargeRaisesTheBalanceOnlyWhenAlipaySaysPaidAndShowsInTheHistory() {
		WalletActivity wallet = wallet();
		// The seeded balance is 260, which is the seeded +500 recharge minus the 240 payment for
		// order 5003.
		assertEquals("260元", MyOrdersTest.text(wallet, R.id.balance_text));
		// Both an empty amount and zero are refused before any payment starts, with the same
		// toast.
		recharge(wallet, "", R.string.amount_not_zero);
		recharge(wallet, "0", R.string.amount_not_zero);
		// With no result status set, the pay step reports failure and the server balance stays at
		// 260.
		recharge(wallet, "100", R.string.payment_failed);
		assertEquals(260.0, server.balance(1), 0);
		// With this status the PayTask stub reports the payment as done.
		PayTask.setResultStatus("9000");
		recharge(wallet, "100", R.string.recharge_success);
		// 260 + 100 = 360 on screen, and on the server on the next line.
		TestSupport.waitFor(() -> MyOrdersTest.text(wallet, R.id.balance_text).equals("360元"));
		assertEquals(360.0, server.balance(1), 0);

		// newest first: the recharge, the seeded payment of order 5003, the seeded recharge
		wallet.findViewById(R.id.item_balance).performClick();
		PaymentStreamActivity history = MyOrdersTest.next(wallet, PaymentStreamActivity.class);
		ListView list = MyOrdersTest.list(history);
		TestSupport.waitFor(() -> MyOrdersTest.rows(list) == 3);
		// With the seeded rows this gives 500 − 240 + 100 = 360, the balance checked above.
		assertEquals("+100.0", cash(list, 0));
		assertEquals("-240.0", cash(list, 1));
		assertEquals("+500.0", cash(list, 2));
	}

	@Test
	public void historyPagesFiftyRecordsAtATime() {
		// These calls go straight to the server through MemberUtils, not through the UI, to create
		// many history rows quickly.
		MemberUtils mu = MemberUtils.getInstance(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 49; i++) {
			double amount = i;
			// Element 2 of the callback's arguments is the created PaymentInfo, whose id finishes
			// the payment on the next line.
			PaymentInfo p = (PaymentInfo) MyOrdersTest.call(l -> mu.prePaymentForRecharge(amount, l))[2];
			MyOrdersTest.call(l -> mu.finishPayment(p.getId(), l));
		}
		WalletActivity wallet = wallet();
		wallet.findViewById(R.id.item_balance).performClick();
		PaymentStreamActivity history = MyOrdersTest.next(wallet, PaymentStreamActivity.class);
		ListView list = MyOrdersTest.list(history);
		// Only the first page of 50 arrives at first.
		TestSupport.waitFor(() -> MyOrdersTest.rows(list) == 50);
		// Pulls up for the next page, which holds the single remaining row.
		MyOrdersTest.pull(history, false);
		TestSupport.waitFor(() -> MyOrdersTest.rows(list) == 51);
		// Row index 50 is the oldest record, the seeded +500 recharge, because the history lists
		// the newest first.
		assertEquals("+500.0", cash(list, 50));
	}
}
