/*
 * Sends a WeChat Pay request through the WeChat SDK. The static APP_ID and PARTNER_ID must be set
 * before WeixinPay is called, and the order fields come from the map. The body set earlier travels
 * as extData. The single shared instance keeps body until setBody is called again, so each payment
 * carries the latest value.
 */
package com.selnolin.onecardrun.wxpay;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/** Hands a prepaid order (map keys prepayid, nonceStr, timeStamp, sign) to the WeChat app. */
public class WXPayHttp {

    public static String APP_ID, PARTNER_ID;
    private static final WXPayHttp instance = new WXPayHttp();
    private String body;

    public static WXPayHttp getInstance() {
        return instance;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void WeixinPay(Activity activity, Map<String, String> map) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID);
        api.registerApp(APP_ID);
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = PARTNER_ID;
        // A key missing from the map leaves that request field null.
        req.prepayId = map.get("prepayid");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = map.get("nonceStr");
        req.timeStamp = map.get("timeStamp");
        req.sign = map.get("sign");
        req.extData = body;
        api.sendReq(req);
    }
}
