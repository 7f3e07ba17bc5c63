/*
 * Sends a WeChat pay request built from the server's prepay fields. This method reports to native
 * code only when the request can't be sent, with -1 and the prepayId.
 */
package org.cocos2dx.weixin;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.xn.XnNative;

/*
 * 微信支付。请求发不出去时（例如没有安装微信）交给native -1和prepayId。
 */

public class XnWeiXinPay {

	public void pay(String appId, String partnerId, String prepayId, String nonceStr,
			String timeStamp, String sign) {
		IWXAPI api = WXAPIFactory.createWXAPI(Cocos2dxHelper.getActivity(), appId);
		api.registerApp(appId);
		PayReq request = new PayReq();
		request.appId = appId;
		request.partnerId = partnerId;
		request.prepayId = prepayId;
		request.nonceStr = nonceStr;
		request.timeStamp = timeStamp;
		request.packageValue = "Sign=WXPay";
		request.sign = sign;
		// When sendReq succeeds, this method reports nothing to native code.
		if(!api.sendReq(request)) {
			XnNative.nativeSetPayResult(-1, prepayId);
		}
	}
}
