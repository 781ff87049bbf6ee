/*
 * Shows one of two HTML documents in a WebView. The int extra "type" picks both the title and the
 * htmlCode sent in a GET request, and the response's data.htmlContent is rendered when its code is
 * 100. BaseActivity.onCreate calls onCreateThisActivity, initViews and initData in that order, so
 * type and web_agreement are set before the request goes out.
 */
package com.selnolin.onecardrun.activity.login;

import android.webkit.WebView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.WebUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User agreement (int extra "type" 0) or privacy policy (1), fetched from the agreement endpoint.
 */
public class RegistProtocolActivity extends BaseActivity {

    private WebView web_agreement;
    private int type;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_agreement);
        // Any value other than 0, not only 1, selects the privacy policy, both here and in the
        // htmlCode below.
        type = getIntent().getIntExtra("type", 0);
        setTitleText(type == 0 ? "用户协议" : "隐私政策");
        // This runs after setContentView because it looks up the title bar in the inflated layout.
        setTitlePadding();
    }

    @Override
    public void initViews() {
        web_agreement = (WebView) findViewById(R.id.web_agreement);
    }

    @Override
    public void initData() {
        Request<String> request = NoHttp.createStringRequest(Api.get_agreement, RequestMethod.GET);
        request.add("htmlCode", type == 0 ? "USER_AGREEMENT" : "PRIVACY_POLICY");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // If the JSON is valid but lacks "code" or "data", getInt or getJSONObject
                    // throws JSONException, which is only printed, so the page stays blank and no
                    // toast appears.
                    if (obj.getInt("code") == 100)
                        WebUtils.loadData(web_agreement, obj.getJSONObject("data").optString("htmlContent"));
                    else
                        MyUtils.showToast(mActivity, obj.optString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // A failed request shows this toast and the WebView stays empty.
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }
}
