// Stand-in for Alipay's SDK (billing) in this project: it takes no payment and answers unpaid ("6001").
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Pays nothing. Every pay() answers resultStatus 6001 (not paid), unless a test has called
 * setPaidForTest(true), in which case it answers 9000 (paid).
 */
public class PayTask {
	private static volatile boolean paidForTest = false;

	// Nothing is shown, so the activity is not needed.
	public PayTask(Activity activity) {
	}

	/** For tests only: makes later pay() calls answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/** Answers "resultStatus={code};memo={...};result={...}" for the given order string. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (orderInfo == null || orderInfo.length() == 0) {
			return "resultStatus={4001};memo={订单参数错误};result={}";
		}
		if (paidForTest) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
