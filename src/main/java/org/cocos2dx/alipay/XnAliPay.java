/*
 * Builds an Alipay order with a fresh trade number, pays it on a new thread, and hands native code
 * the mapped result code with that trade number.
 */
package org.cocos2dx.alipay;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.xn.XnNative;

/*
 * 支付宝支付。结果和订单号交给native：0成功，-1失败，-2取消。
 */

public class XnAliPay {

	// The merchant's Alipay ids. Left empty here: the game fills in its own account.
	private static final String mPartner = "";
	private static final String mSellerId = "";

	/**
	 * Alipay must not run on the main thread, so the pay runs on its own thread and reports from
	 * there.
	 */
	public void pay(String subject, String body, String price, String notifyURL) {
		// The dashes are removed, so the trade number is 32 lowercase hex digits; native code gets
		// it back with the result.
		final String tradeNo = UUID.randomUUID().toString().replace("-", "");
		// Each value is put in double quotes and joined with &; subject, body, price and notifyURL
		// are inserted exactly as given.
		final String order = "partner=\"" + mPartner + "\"&seller_id=\"" + mSellerId
				+ "\"&out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + price + "\"&notify_url=\"" + notifyURL
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		// Each pay call starts its own thread, so two payments may report in either order.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> result = new PayTask(Cocos2dxHelper.getActivity()).payV2(order, true);
				// When resultStatus is missing, get gives null, and getResultCode maps that to -1.
				XnNative.nativeSetPayResult(getResultCode(result.get("resultStatus")), tradeNo);
			}
		}).start();
	}

	/**
	 * "9000" paid gives 0, "6001" cancelled by the buyer gives -2, anything else -1.
	 */
	private static int getResultCode(String status) {
		int ret = -1;
		if("9000".equals(status)) {
			ret = 0;
		}else if("6001".equals(status)) {
			ret = -2;
		}
		return ret;
	}
}
