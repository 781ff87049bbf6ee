/*
 * Shows one message's title, date and HTML body in a WebView. With no "id" extra it renders the
 * "content" and "title" extras directly and leaves the date blank. With an id it requests the
 * detail by msgId and fills the date and body from the response, still taking the title from the
 * intent. The title bar text comes from the "type" extra.
 */
package com.selnolin.onecardrun.activity.mine;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Message;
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

public class MessageDetailActivity extends BaseActivity {

    private TextView tv_msg_title;
    private TextView tv_msg_date;
    private WebView web_agreement;
    /**
     * Set in initViews, which must run before initData reads it to choose the mode.
     */
    private String id;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_agreement);
        setTitleText(getIntent().getStringExtra("type"));
        setTitlePadding();
    }

    @Override
    public void initViews() {
        id = getIntent().getStringExtra("id");
        tv_msg_title = (TextView) findViewById(R.id.tv_msg_title);
        tv_msg_date = (TextView) findViewById(R.id.tv_msg_date);
        web_agreement = (WebView) findViewById(R.id.web_agreement);

    }

    @Override
    public void initData() {
        // TextUtils.isEmpty treats a missing extra and an empty string alike, so both select the
        // local-content mode.
        if (TextUtils.isEmpty(id)) {
            String content = getIntent().getStringExtra("content");
            WebUtils.loadData(web_agreement, content);
            findViewById(R.id.ll_msgdetail).setVisibility(View.VISIBLE);
            tv_msg_title.setText(getIntent().getStringExtra("title"));
            tv_msg_date.setText("");
        } else {
            findViewById(R.id.ll_msgdetail).setVisibility(View.VISIBLE);
            getMessageDetail();
        }
    }

    /**
     * 获取消息详情
     */
    public void getMessageDetail() {
        Request<String> request =
                NoHttp.createStringRequest(Api.message_detail, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        request.add("msgId", id);

        // Both this request and the toasts below use DeviceConfig.context instead of the activity.
        CallServer.getRequestInstance().add(DeviceConfig.context, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        Message msg = new Message();
                        // The response supplies only date and content; the title always comes from
                        // the intent.
                        msg.title = getIntent().getStringExtra("title");
                        // optString returns an empty string for a missing field, so the view shows
                        // blank instead of failing.
                        msg.date = obj.optString("createTime");
                        msg.content = obj.optString("content");

                        tv_msg_title.setText(msg.title);
                        tv_msg_date.setText(msg.date);
                        WebUtils.loadData(web_agreement, msg.content);
                    } else {
                        // getString throws if "message" is absent; that JSONException is caught
                        // and no toast appears.
                        MyUtils.showToast(DeviceConfig.context, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(DeviceConfig.context, "网络访问失败，请检查网络");
            }
        }, true);
    }


}
