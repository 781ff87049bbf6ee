/*
 * Registration screen where the user enters a phone number, requests an SMS code, types the code
 * and a password, then submits. getCode posts the number through AndroidDes3Util.encode along with
 * a timestamp; on code 100 it records the number in codePhone and starts the countdown timer.
 * onClick checks the fields in a fixed order and calls register only once codePhone is set, the
 * password has at least six characters and the agreement toggle is on. A successful register hands
 * the phone and password back to the caller under result code 29 and closes the screen.
 */
package com.selnolin.onecardrun.activity.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AndroidDes3Util;
import com.selnolin.onecardrun.utils.CommonUtil;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.TimeCount;
import com.selnolin.onecardrun.utils.encode.DesUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    EditText et_phone;
    EditText et_code;
    EditText et_pwd;
    Button btn_register;
    TextView tv_getcode;
    TextView tv_protocol;
    /**
     * Starts true, so the agreement counts as accepted until iv_check is tapped; onClick flips it
     * and register is blocked while it is false.
     */
    private boolean isAgree = true;

    private TimeCount timer;
    private String codePhone; // the number the SMS code was sent to; the server checks the code
    /**
     * Countdown length in milliseconds (60000 = 60 s); initData pairs it with a 1000 ms tick.
     */
    public final static long YZM_TIME = 60000;
    private ImageView iv_check;

    @Override
    public void onCreateThisActivity() {
        setContentView(View.inflate(mActivity, R.layout.activity_register, null));
        setTitlePadding();
        setTitleText("注册");
    }

    public void initViews() {
        et_phone = (EditText) findViewById(R.id.et_mobile);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        et_code = (EditText) findViewById(R.id.et_code);
        et_pwd = (EditText) findViewById(R.id.et_password);
        btn_register = (Button) findViewById(R.id.btn_register);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_getcode.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        tv_protocol.setOnClickListener(this);
        findViewById(R.id.tv_protocol2).setOnClickListener(this);
        iv_check = (ImageView) findViewById(R.id.iv_check);
        iv_check.setOnClickListener(this);
    }

    public void initData() {
        // Binds a 60 s countdown with 1 s ticks to tv_getcode; onDestroy cancels this timer, so it
        // must exist before the activity can be destroyed.
        timer = new TimeCount(mActivity, YZM_TIME, 1000, tv_getcode, false);
    }

    @Override
    protected void onDestroy() {
        // Stop the countdown before the activity is torn down so its ticks end with the screen.
        timer.cancel();
        super.onDestroy();
    }

    public void getCode() {
        String phone = et_phone.getText().toString().trim();
        Request<String> request = NoHttp.createStringRequest(Api.getSmsCode, RequestMethod.POST);
        Long time = new Date().getTime();
        // One millisecond timestamp yields the DES IV, stored in the static DesUtils.DESIV shared
        // by every caller, and the key; the same value is sent below as the timestamp field.
        DesUtils.DESIV = DesUtils.getiv(time + "");
        String key = DesUtils.getkey(time + "");
        DesUtils.encode(key, phone);
        try {
            // If encoding throws, the stack trace is printed and the request still goes out, only
            // without a mobile field.
            request.add("mobile", AndroidDes3Util.encode(phone));
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.add("timestamp", time.longValue());
        // Fixed parameters sent with every code request from this screen.
        request.add("useType", "REG");
        request.add("handlerName", "myAliSmsHandler");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    // 100 is the success code. Only then is the number recorded and the countdown
                    // started; any other code shows the server's message.
                    if (object.getInt("code") == 100) {
                        // Stores the number read when the request was built, not the field's
                        // current text; onClick later checks only that codePhone is non-empty.
                        codePhone = phone;
                        timer.start();
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                // Logs the HTTP response code and exception text, then shows a generic
                // network-failure toast.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Reads the fields again at send time and posts phone, password and SMS code as telephone,
     * password and smsCode; onClick has already checked these same trimmed values.
     */
    public void register() {
        final String phone = et_phone.getText().toString().trim();
        final String pwd = et_pwd.getText().toString().trim();
        Request<String> request = NoHttp.createStringRequest(Api.registerAccount, RequestMethod.POST);
        request.add("telephone", phone);
        request.add("password", pwd);
        request.add("smsCode", et_code.getText().toString().trim());
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    // The server message is shown whatever the code, so failures such as a wrong
                    // SMS code appear as a toast.
                    MyUtils.showToast(mActivity, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        // Returns the trimmed phone and password to the launching activity under
                        // result code 29 before closing.
                        setResult(29, new Intent().putExtra("mobile", phone).putExtra("pwd", pwd));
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
        // All three fields are read on every click, even for clicks that use none of them.
        String phone = et_phone.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        String pwd = et_pwd.getText().toString().trim();
        switch (v.getId()) {
            // Requesting a code needs a non-empty number that passes CommonUtil.isMobileNumber.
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
            case R.id.iv_check:
                isAgree = !isAgree;
                iv_check.setImageResource(isAgree ? R.mipmap.select : R.mipmap.noselect);
                break;
            // Checks run in order and the first failure shows its message and returns; for
            // example, a valid phone with no code requested yet stops at 请先获取手机验证码~ even if a code
            // was typed.
            case R.id.btn_register:
                if (TextUtils.isEmpty(phone)) {
                    showMessage("请输入手机号~");
                    return;
                }
                if (!CommonUtil.isMobileNumber(phone)) {
                    showMessage("请输入正确的手机号~");
                    return;
                }
                if (TextUtils.isEmpty(codePhone)) {
                    showMessage("请先获取手机验证码~");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showMessage("请输入验证码~");
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    showMessage("请输入密码~");
                    return;
                }
                // Length is measured after trimming, so " abc12 " counts as 5 characters and is
                // rejected.
                if (pwd.length() < 6) {
                    showMessage("密码最少为6位~");
                    return;
                }
                if (!isAgree) {
                    showMessage("请先同意通《服务协议》");
                    return;
                }
                register();
                break;
            case R.id.tv_protocol:
                // Both protocol links open RegistProtocolActivity and differ only in the type
                // extra, 0 or 1.
                startActivity(new Intent(mActivity, RegistProtocolActivity.class).putExtra("type", 0));
                break;
            case R.id.tv_protocol2:
                startActivity(new Intent(mActivity, RegistProtocolActivity.class).putExtra("type", 1));
                break;
        }
    }
}
