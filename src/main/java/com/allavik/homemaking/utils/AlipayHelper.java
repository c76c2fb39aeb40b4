/*
 * Builds Alipay's order string from the trade number, subject, body and amount, then runs the pay
 * call on a new thread. The result is reduced to a simple code and handed back on the main thread.
 * Each getInstance call returns a fresh helper bound to the given Activity.
 */
package com.allavik.homemaking.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.allavik.homemaking.server.AppServer;

import java.util.Locale;

/**
 * Hands a payment to Alipay. Alipay's pay call blocks, so it runs on a background thread; the
 * outcome reaches the listener on the UI thread: 1 paid, 2 pending (Alipay still confirming), 0
 * failed or cancelled.
 */
public class AlipayHelper {

	public interface OnAlipayResultListener {
		void onAlipayResult(int result);
	}

	private Activity mActivity;
	/**
	 * Bound to the main Looper, so posts made from the worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private AlipayHelper(Activity activity) {
		mActivity = activity;
	}

	public static AlipayHelper getInstance(Activity activity) {
		return new AlipayHelper(activity);
	}

	/**
	 * body carries the server's payment record id, which the notify URL gets back from Alipay.
	 */
	public void pay(String outTradeNo, String subject, String body, Double amount,
			final OnAlipayResultListener listener) {
		// total_fee is formatted with Locale.US and two decimals, so a device locale that uses a
		// decimal comma cannot change it; 12.5 becomes "12.50".
		final String orderInfo = "out_trade_no=\"" + outTradeNo + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + String.format(Locale.US, "%.2f", amount) + "\""
				+ "&notify_url=\"" + AppServer.ALIPAY_NOTIFY_URL + "\""
				+ "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		final PayTask payTask = new PayTask(mActivity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The raw answer is turned into 0, 1 or 2 on the worker thread, and only that int
				// is posted to the listener.
				final int result = toResult(payTask.pay(orderInfo, true));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onAlipayResult(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Alipay answers "resultStatus={9000};memo={...};result={...}": 9000 is paid, 8000 pending, any
	 * other status failed.
	 */
	private static int toResult(String payResult) {
		// Takes the text between "resultStatus={" and the next "}". For
		// "resultStatus={6001};memo={}" it extracts 6001 and returns 0. A null answer, or one
		// without the key, also returns 0.
		String key = "resultStatus={";
		int start = payResult == null ? -1 : payResult.indexOf(key);
		if (start < 0) {
			return 0;
		}
		start += key.length();
		String status = payResult.substring(start, payResult.indexOf("}", start));
		if ("9000".equals(status)) {
			return 1;
		} else if ("8000".equals(status)) {
			return 2;
		}
		return 0;
	}
}
