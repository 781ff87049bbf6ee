/*
 * Shows an HTML body in a WebView. initViews loads whatever string the launching intent carries
 * under content through WebUtils.loadData. getAgreement is a separate path that posts action
 * g_company_web with flag 2 to the root API and, on code 100, replaces the page with data.content.
 * It reports through the Umeng DeviceConfig context rather than this activity, and it reads the
 * error text from msg, not message.
 */
package com.selnolin.onecardrun.activity.life;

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

public class InfoActivity extends BaseActivity {
    private WebView web_agreement;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_agreement);
        setTitleText("银行服务");
        setTitlePadding();
    }

    @Override
    public void initViews() {
        web_agreement = (WebView) findViewById(R.id.web_agreement);
        // initData fetches nothing, so the page shows only this extra unless getAgreement is
        // called.
        WebUtils.loadData(web_agreement, getIntent().getStringExtra("content"));
    }

    @Override
    public void initData() {
    }

    /**
     * Writes into web_agreement when the reply arrives, so it depends on initViews having set that
     * field. On a non-100 code the current page stays as it is.
     */
    public void getAgreement() {
        Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);
        request.add("action", "g_company_web");
        request.add("flag", 2);
        CallServer.getRequestInstance().add(DeviceConfig.context, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("code") == 100) {
                        JSONObject data = obj.getJSONObject("data");
                        WebUtils.loadData(web_agreement, data.optString("content"));
                    } else {
                        MyUtils.showToast(DeviceConfig.context, obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(DeviceConfig.context, "网络访问失败，请检查网络");
            }
        }, true);
    }

}
