/*
 * Binds a phone number to an account in two steps: request an SMS code, then submit the number
 * with that code. onClick validates the inputs and dispatches to getCode or register. getCode
 * sends the number encoded and, on success, records it in codePhone and starts the resend timer;
 * register cannot be reached from onClick until codePhone is set. Requests use the token stored as
 * user_id2, and a successful bind copies it to user_id, returns result code 17 and closes.
 */
package com.selnolin.onecardrun.activity.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AndroidDes3Util;
import com.selnolin.onecardrun.utils.CommonUtil;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.TimeCount;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    EditText et_phone;
    TextView tv_getcode;
    EditText et_code;
    Button btn_register;
    TextView tv_protocol;


    private String codePhone; // the number the SMS code was sent to; the server checks the code

    private TimeCount timer;
    /**
     * Countdown length for the resend control: 1000 * 60 = 60 000 ms. initData pairs it with a 1
     * 000 ms step.
     */
    public static final long YZM_TIME = 1000 * 60L;

    @Override
    public void onCreateThisActivity() {
        setContentView(View.inflate(mActivity, R.layout.activity_bind_phone, null));
        setTitlePadding();
        setTitleText("绑定手机");
    }

    @Override
    public void initViews() {
        et_phone = (EditText) findViewById(R.id.et_mobile);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        et_code = (EditText) findViewById(R.id.et_code);
        btn_register = (Button) findViewById(R.id.btn_register);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        btn_register.setOnClickListener(this);
        tv_getcode.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Built once and bound to tv_getcode, but started only by getCode after the server accepts
        // a send request.
        timer = new TimeCount(mActivity, YZM_TIME, 1000L, tv_getcode, false);
    }

    public void getCode() {
        String phone = et_phone.getText().toString().trim();
        Request<String> request = NoHttp.createStringRequest(Api.getSmsCode, RequestMethod.POST);
        MyUtils.log(SpUtils.getString(mActivity, "user_id2", ""));
        // The number goes out encoded by AndroidDes3Util. If encoding throws, the exception is
        // only printed and the request is still sent without a mobile field.
        try {
            request.add("mobile", AndroidDes3Util.encode(phone));
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.add("useType", "BIND");
        request.add("handlerName", "myAliSmsHandler");//短信发送渠道
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("code") == 100) {
                        // codePhone is set only on code 100, so a rejected or failed send keeps
                        // the bind button blocked. phone is the value trimmed when getCode was
                        // called.
                        codePhone = phone;
                        timer.start();
                    } else {
                        MyUtils.showToast(mActivity, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Sends accountId from the launching intent, the number as typed in plain text (unlike
     * getCode, which encodes it) and the entered code. The number is read afresh, so editing the
     * field after requesting a code sends the new number.
     */
    public void register() {
        String phone = et_phone.getText().toString().trim();
        Request<String> request = NoHttp.createStringRequest(Api.bindMobile, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id2", ""));
        request.add("accountId", getIntent().getStringExtra("accountId"));
        request.add("mobile", phone);
        request.add("smsCode", et_code.getText().toString().trim());
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The server message is toasted on every parsed reply, success or not.
                    MyUtils.showToast(mActivity, obj.getString("message"));
                    if (obj.getInt("code") == 100) {
                        // Promotes the user_id2 token to user_id, the key that requests such as
                        // the refund upload read for their Authorization header. It then reports
                        // result code 17 with an empty intent to the caller.
                        SpUtils.putData(mActivity, "user_id", SpUtils.getString(mActivity, "user_id2", ""));
                        setResult(17, new Intent());
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        // Both inputs are read and trimmed once, and each branch then checks only what its request
        // needs.
        String phone = et_phone.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        switch (v.getId()) {
            case R.id.tv_getcode:
                if (TextUtils.isEmpty(phone)) {
                    showMessage("请输入手机号~");
                    return;
                }
                if (!CommonUtil.isMobileNumber(phone)) {
                    showMessage("请输入正确的手机号~");
                    return;
                }
                getCode();
                break;
            case R.id.btn_register:
                if (TextUtils.isEmpty(phone)) {
                    showMessage("请输入手机号~");
                    return;
                }
                if (!CommonUtil.isMobileNumber(phone)) {
                    showMessage("请输入正确的手机号~");
                    return;
                }
                // Confirms that a code send has succeeded at least once, but not that it was for
                // the number now typed.
                if (TextUtils.isEmpty(codePhone)) {
                    showMessage("请先获取手机验证码~");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showMessage("请输入验证码~");
                    return;
                }
                register();
                break;
        }
    }


}
