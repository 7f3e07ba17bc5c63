/*
 * Stand-in for Alipay's SDK: Alipay is a billing service and is not here. payV2 reaches no server
 * and answers every order "6001", the buyer left without paying. It never answers "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("resultStatus", "6001");
		return ret;
	}
}
