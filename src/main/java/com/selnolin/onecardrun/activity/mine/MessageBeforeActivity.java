/*
 * Message-center entry screen showing the newest order message and the newest system message, each
 * with title, creation time and an unread marker. Data is fetched in onResume, so it loads on
 * first display and reloads whenever the user returns from one of the list screens. Tapping a row
 * opens the matching list activity. initData is left empty because all loading goes through
 * onResume.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBeforeActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_newest_order_content;
    private TextView tv_newest_system_content;
    private TextView tv_order_date;
    private TextView tv_system_date;
    /**
     * Unread marker for the order row; iv_read2 is the one for the system row.
     */
    private ImageView iv_read;
    private ImageView iv_read2;


    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.acitvity_message_before);
        setTitlePadding();
        setTitleText("消息通知");
    }

    @Override
    public void initViews() {
        iv_read = (ImageView) findViewById(R.id.iv_read);
        iv_read2 = (ImageView) findViewById(R.id.iv_read2);
        tv_newest_order_content = (TextView) findViewById(R.id.tv_newest_order_content);
        tv_newest_system_content = (TextView) findViewById(R.id.tv_newest_system_content);
        tv_order_date = (TextView) findViewById(R.id.tv_order_date);
        tv_system_date = (TextView) findViewById(R.id.tv_system_date);

        findViewById(R.id.ll_order_message).setOnClickListener(this);
        findViewById(R.id.ll_system_message).setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes unread markers reflect messages the user just viewed in
        // a list.
        getData();
    }

    @Override
    public void initData() {

    }

    private void getData() {
        Request<String> request = NoHttp.createStringRequest(Api.message_page, RequestMethod.GET);
        request.addHeader("Authorization", getToken());




        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A code other than 100 leaves the views as they were, with no toast.
                    if (jsonObject.getInt("code") == 100) {
                        JSONObject obj = jsonObject.getJSONObject("data");

                        int no;
                        String content;

                        // getJSONObject throws if orderMsg is missing; the catch below then also
                        // skips the system-message block, since it is in the same try.
                        JSONObject orderMsg = obj.getJSONObject("orderMsg");
                        content = orderMsg.optString("title");
                        // Unread counts sit in data, not in the message objects; optInt yields 0
                        // when the key is absent, which hides the marker.
                        no = obj.optInt("orderMsgNo");

                        tv_newest_order_content.setText(content);
                        tv_order_date.setText(orderMsg.optString("createTime"));

                        // For example orderMsgNo 3 shows the marker and 0 hides it.
                        if (no > 0) {
                            iv_read.setVisibility(View.VISIBLE);
                        } else {
                            iv_read.setVisibility(View.GONE);
                        }


                        JSONObject systemMsg = obj.getJSONObject("systemMsg");
                        content = systemMsg.optString("title");
                        // The same two locals are reused for the system row.
                        no = obj.optInt("systemMsgNo");

                        tv_newest_system_content.setText(content);
                        tv_system_date.setText(systemMsg.optString("createTime"));

                        if (no > 0) {
                            iv_read2.setVisibility(View.VISIBLE);
                        } else {
                            iv_read2.setVisibility(View.GONE);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Failures are only logged, so the rows keep whatever they last showed.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_order_message:
                startActivity(new Intent(mActivity, MessageListActivity.class));
                break;
            case R.id.ll_system_message:
                startActivity(new Intent(mActivity, SystemMessageListActivity.class));
                break;
        }
    }
}
