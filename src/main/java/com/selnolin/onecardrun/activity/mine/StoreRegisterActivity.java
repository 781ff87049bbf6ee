/*
 * Shows the merchant recruitment page in a single WebView. initData fetches HTML with code
 * "RECRUIT" from the agreement endpoint and loads it through WebUtils. The request and both toasts
 * use Umeng's DeviceConfig.context instead of this activity.
 */
package com.selnolin.onecardrun.activity.mine;

import android.webkit.WebView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.WebUtils;
import com.umeng.socialize.utils.DeviceConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreRegisterActivity extends BaseActivity {

    private WebView web_agreement;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_agreement);

        setTitleText("商家招募");
        setTitlePadding();
    }

    @Override
    public void initViews() {
        web_agreement = (WebView) findViewById(R.id.web_agreement);
    }

    @Override
    public void initData() {
        getAgreement();
    }

    public void getAgreement() {
        Request<String> request = NoHttp.createStringRequest(Api.get_agreement, RequestMethod.GET);
        // htmlCode selects which stored page the agreement endpoint returns.
        request.add("htmlCode", "RECRUIT");
        CallServer.getRequestInstance().add(DeviceConfig.context, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.getInt("code");

                    if (code == 100) {
                        JSONObject data = obj.getJSONObject("data");
                        // optString yields "" when htmlContent is missing, so the WebView loads
                        // empty content instead of throwing.
                        WebUtils.loadData(web_agreement,data.optString("htmlContent"));
                    } else {
                        // The error text comes from "message". If that key is absent, getString
                        // throws and the catch below only logs it, so no toast appears.
                        MyUtils.showToast(DeviceConfig.context, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Failures log the status code and exception text, then show a network toast.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());

                MyUtils.showToast(DeviceConfig.context, "网络访问失败，请检查网络");
            }
        }, true);
    }

}
