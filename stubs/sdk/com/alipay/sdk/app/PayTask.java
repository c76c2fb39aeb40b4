package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (the Alipay payment service). pay answers with the result
 * string form "resultStatus={..};memo={..};result={..}". The status is "6001" (not paid: the user
 * left the payment) unless a test sets another with setResultStatus, e.g. "9000" (paid) or "8000"
 * (pending). Test hooks: setResultStatus and getLastOrderInfo.
 */
public class PayTask {
	private static final String UNPAID = "6001";
	private static String sResultStatus = UNPAID;
	private static String sLastOrderInfo;

	public PayTask(Activity activity) {
	}

	/**
	 * Unlike the real PayTask, no payment screen opens and no Alipay server is reached;
	 * isShowPayLoading is ignored.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		String status;
		synchronized (PayTask.class) {
			sLastOrderInfo = orderInfo;
			status = sResultStatus;
		}
		return "resultStatus={" + status + "};memo={};result={" + ("9000".equals(status) ? orderInfo : "") + "}";
	}

	/** Test hook: the status the next payments answer; null restores "6001" (not paid). */
	public static synchronized void setResultStatus(String status) {
		sResultStatus = status == null ? UNPAID : status;
	}

	/** Test hook: the order string of the last payment, or null. */
	public static synchronized String getLastOrderInfo() {
		return sLastOrderInfo;
	}
}
