/*
 * Lets the user reset or change the account password, or set a six-digit payment password, after
 * confirming the phone by SMS code. The int extra "tag" picks the mode, and that choice is kept
 * for the screen's lifetime. The code-request path validates the phone, remembers it in codePhone,
 * sends it DES3-encoded and starts a 60-second resend countdown on success. The submit path checks
 * the typed phone against that remembered number, checks the two password fields, then posts to
 * the reset endpoint and closes the screen when the reply carries code 100. Both buttons route
 * through onClick to these two paths.
 */
package com.selnolin.onecardrun.activity.login;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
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
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.encode.DesUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码模块
 */

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {
    EditText et_Phone, et_Yzm;
    TextView tv_Yzm, tvNewpwd;
    EditText et_findPwd_password, et_findPwd_surepwd;
    Button btn_FindPwd;
    /**
     * Built in initData and started only after the server accepts a code request; it locks the
     * resend link while running.
     */
    private CountDownTimer timer;
    /**
     * Phone number captured on the latest code request; submission is refused unless the phone
     * field still equals it.
     */
    private String codePhone;
    /**
     * Mode from the launching intent: 0 forgot password, 1 change password with the stored phone
     * locked in, 2 payment password.
     */
    private int tag = 0;


    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_find_password);
        setTitlePadding();
    }

    @Override
    public boolean isDark() {
        return true;
    }

    @Override
    public void initViews() {
        et_Phone = (EditText) findViewById(R.id.et_findPwd_phone);
        et_Yzm = (EditText) findViewById(R.id.et_findPwd_yzm);
        tv_Yzm = (TextView) findViewById(R.id.tv_findPwd_yzm);
        et_findPwd_password = (EditText) findViewById(R.id.et_findPwd_password);
        btn_FindPwd = (Button) findViewById(R.id.btn_findPwd);
        et_findPwd_surepwd = (EditText) findViewById(R.id.et_findPwd_surepwd);
        tvNewpwd = (TextView) findViewById(R.id.tv_newpwd);

        btn_FindPwd.setOnClickListener(this);
        tv_Yzm.setOnClickListener(this);

        // Missing extra defaults to 0, and any value other than 0, 1 or 2 leaves the layout
        // untouched with no title set.
        tag = getIntent().getIntExtra("tag", 0);
        //用于 判断 进入当前页面 是 忘记密码，还是修改密码
        switch (tag) {
            case 0:
                setTitleText("修改/忘记密码");
                break;
            case 1:
                setTitleText("修改/忘记密码");
                // Fills the field from the "mobile" preference, defaulting to "", and makes it
                // read-only so the code goes to the logged-in number.
                et_Phone.setText(SpUtils.getString(mActivity, "mobile", ""));
                //不能编辑
                et_Phone.setFocusableInTouchMode(false);
                //不能获取焦点
                et_Phone.setFocusable(false);
                break;
            case 2:
                setTitleText("设置支付密码");
                tvNewpwd.setText("支付密码");
                // Payment mode makes both fields digit-only, capped at six characters and masked.
                et_findPwd_password.setInputType(InputType.TYPE_CLASS_NUMBER);
                et_findPwd_surepwd.setInputType(InputType.TYPE_CLASS_NUMBER);
                et_findPwd_password.setHint("设置6位数字密码");
                //设置只能输入六位支付密码
                et_findPwd_surepwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                et_findPwd_password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                //设置密文
                et_findPwd_surepwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                et_findPwd_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }


    }

    @Override
    public void initData() {
        // Counts 60 seconds in 1-second ticks; onFinish restores the link so another code can be
        // requested.
        timer = new CountDownTimer(1000 * 60, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_Yzm.setEnabled(false);
                // Integer division truncates, so 59,950 ms left shows as "59秒后重发".
                tv_Yzm.setText(millisUntilFinished / 1000 + "秒后重发");
                tv_Yzm.setTextColor(Color.parseColor("#888888"));
            }

            @Override
            public void onFinish() {
                onTimeCancel();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so they don't update views after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    //倒计时结束后要恢复的状态
    private void onTimeCancel() {
        // Re-enables the link and restores its orange colour after the countdown.
        tv_Yzm.setText("重新获取");
        tv_Yzm.setEnabled(true);
        tv_Yzm.setTextColor(Color.parseColor("#e5710e"));
    }

    //获取验证码
    private void getYZm() {
        // Stored before validation, so even a rejected number replaces the one used by the last
        // request.
        codePhone = et_Phone.getText().toString().trim();
        if (TextUtils.isEmpty(codePhone)) {
            MyUtils.showToast(FindPasswordActivity.this, "请输入手机号码!");
        } else if (!AtyUtils.isMobile(codePhone)) {
            MyUtils.showToast(FindPasswordActivity.this, "手机号码格式错误!");
        } else {
            // In payment mode, only the phone saved under "mobile" may receive a code.
            if (tag == 2 && !codePhone.equals(SpUtils.getString(mActivity, "mobile", ""))) {
                MyUtils.showToast(FindPasswordActivity.this, "手机号码必须和登录帐号保持一致!");
            } else {
                Request<String> request = NoHttp.createStringRequest(Api.getSmsCode,
                        RequestMethod.POST);
                // Milliseconds since the epoch, sent with the request.
                long timestamp = new Date().getTime();
                DesUtils.DESIV = "01234567";
                DesUtils.encode("sms-key@example.com", codePhone);

                try {
                    // If encoding throws, the trace is printed and the request still goes out
                    // without a mobile field.
                    request.add("mobile", AndroidDes3Util.encode(codePhone));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                request.add("timestamp", timestamp);
                request.add("handlerName", "myAliSmsHandler");
                request.add("useType", "UPDATE");
                CallServer.getRequestInstance().add(mActivity,
                        request, new HttpListener() {
                            @Override
                            public void onSucceed(int what, String s) {
                                try {
                                    JSONObject obj = null;
                                    obj = new JSONObject(s);
                                    // Code 100 means the SMS was accepted, so the countdown
                                    // begins; any other code shows the server's message and leaves
                                    // the link enabled.
                                    if (obj.getInt("code") == 100) {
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
                                MyUtils.log("失败 返回的:" + response.responseCode() +
                                        "\n数据：：" + response.getException().toString());
                                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                            }
                        }, true);
            }
        }
    }

    /**
     * 重置密码 或者 找回密码
     */
    public void getData() {
        // Validates in order, phone, code, phone match, password, length, confirmation, and stops
        // at the first failure with a toast, sending nothing.
        String yzmCode = et_Yzm.getText().toString().trim();
        String newPwd = et_findPwd_password.getText().toString().trim();
        String phone = et_Phone.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            MyUtils.showToast(mActivity, "请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(yzmCode)) {
            MyUtils.showToast(mActivity, "请输入验证码");
            return;
        }
        //手机号须与获取验证码时的一致
        if (!TextUtils.equals(phone, codePhone)) {
            // Also reached when no code was requested on this screen, since codePhone is then
            // still null.
            MyUtils.showToast(FindPasswordActivity.this, "手机号与验证码不匹配");
            return;
        }
        // Payment mode skips this empty check, but an empty value still stops at the length check
        // below, which rejects anything under six characters in all modes.
        if ((tag == 1 || tag == 0) && TextUtils.isEmpty(newPwd)) {
            MyUtils.showToast(mActivity, "请输入新密码");
            return;
        }
        //新密码至少6位
        if (newPwd.length() < 6) {
            MyUtils.showToast(mActivity, "请输入6-18位密码");
            return;
        }
        // Both fields are trimmed before comparing, so surrounding spaces don't cause a mismatch.
        if (!TextUtils.equals(newPwd, et_findPwd_surepwd.getText().toString().trim())) {
            MyUtils.showToast(mActivity, "两次输入的密码不一致");
            return;
        }

        Request<String> request = NoHttp.createStringRequest(Api.resetPwdBySmsCode,
                RequestMethod.POST);

        // Modes 0 and 1 send the same three fields; the phone goes as typed here, not encoded.
        switch (tag) {
            case 0:
                //忘记密码
                request.add("smsCode", yzmCode);
                request.add("mobile", phone);
                request.add("newPassword", newPwd);
                break;
            case 1: //修改密码
                request.add("smsCode", yzmCode);
                request.add("mobile", phone);
                request.add("newPassword", newPwd);
                break;
        }

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String s) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(s);
                    // Only code 100 counts as success; the toast depends on the mode, then
                    // finish() closes the screen.
                    if (obj.getInt("code") == 100) {
                        switch (tag) {
                            case 0:
                                //忘记密码
                                MyUtils.showToast(mActivity, "成功找回密码，请重新登录");
                                break;
                            case 1:
                                //修改密码
                                MyUtils.showToast(mActivity, "修改成功！");
                                break;
                            case 2:
                                MyUtils.showToast(mActivity, "设置成功");
                                break;
                        }
                        finish();
                    } else {
                        // optString is used so a reply without "message" doesn't throw.
                        MyUtils.showToast(mActivity, obj.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() +
                        "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        // Routes the code link to getYZm and the submit button to getData.
        switch (v.getId()) {
            case R.id.tv_findPwd_yzm:
                getYZm();
                break;
            case R.id.btn_findPwd: //重置密码
                getData();
                break;
        }
    }

    public void doClick(View view) {

    }
}
