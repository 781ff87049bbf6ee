/*
 * Collects free-text feedback and posts it to the server. An empty or whitespace-only entry stops
 * at a toast and sends no request. Otherwise the trimmed text goes to Api.add_feedback with type
 * PLATFORM. On code 100 the user is thanked and the screen closes; otherwise the server's message
 * is shown and the text stays for another try.
 */
package com.selnolin.onecardrun.activity.mine;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_fill_content;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_feedback);
        setTitlePadding();
        setTitleText("意见反馈");
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_commit).setOnClickListener(this);

        et_fill_content = (EditText) findViewById(R.id.et_fill_content);
    }

    /**
     * Empty because the screen has nothing to preload.
     */
    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // The text is trimmed before the check, so whitespace-only input counts as empty.
                if (TextUtils.isEmpty(et_fill_content.getText().toString().trim())) {
                    MyUtils.showToast(mActivity, "请输入您的反馈意见！");
                } else {
                    Request<String> request = NoHttp.createStringRequest(Api.add_feedback, RequestMethod.POST);
                    request.addHeader("Authorization", getToken());
                    request.add("type", "PLATFORM");
                    // The text is trimmed again here, so leading and trailing spaces never reach
                    // the server.
                    request.add("content", et_fill_content.getText().toString().trim());

                    CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
                        @Override
                        public void onSucceed(int what, String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                // Only code 100 closes the screen; any other code leaves the typed
                                // feedback in place.
                                if (object.getInt("code") == 100) {
                                    MyUtils.showToast(mActivity, "提交成功，感谢您的反馈！");
                                    finish();
                                } else {
                                    MyUtils.showToast(mActivity, object.optString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(int what, Response<String> response) {
                            // Network failures are logged with the HTTP status and exception; the
                            // screen stays open with the text intact.
                            MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                            MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
                        }
                    }, true);
                }
                break;
        }
    }
}
