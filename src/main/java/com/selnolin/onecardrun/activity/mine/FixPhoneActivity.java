/*
 * Lets the user change the account's phone number in two steps. Tapping the code button runs
 * getYZm, which checks the new number, posts it encrypted with a timestamp, and on code 100 starts
 * a 60-second countdown that keeps the button disabled. Submitting runs getData, which only
 * proceeds when the typed number still equals codePhone, the number held from the last code
 * request. It then posts number, password and SMS code with the login token, and on success stores
 * the number locally and closes the screen. getYZm must therefore have run before getData can get
 * past its checks.
 */
package com.selnolin.onecardrun.activity.mine;

import android.graphics.Color;
import android.os.CountDownTimer;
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
 * 修改手机号界面
 */
public class FixPhoneActivity extends BaseActivity implements View.OnClickListener {


    EditText et_pwd ;
    EditText et_new_phone;
    TextView tv_Yzm;
    EditText et_verify_code;
    Button btn_FindPwd;

    /**
     * Built in initData and shared by getYZm, which starts it, and onDestroy, which cancels it.
     */
    private CountDownTimer timer;
    /**
     * Number read on the latest code-button tap; getData compares the submitted number against it
     * and saves it on success.
     */
    private String codePhone;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_fix_phone);
        setTitlePadding();
    }

    @Override
    public void initViews() {
        et_pwd =(EditText) findViewById(R.id.et_pwd);
        et_new_phone = (EditText) findViewById(R.id.et_new_phone);
        tv_Yzm = (TextView) findViewById(R.id.tv_findPwd_yzm);
        et_verify_code = (EditText) findViewById(R.id.et_verify_code);
        btn_FindPwd = (Button) findViewById(R.id.btn_findPwd);

        btn_FindPwd.setOnClickListener(this);
        tv_Yzm.setOnClickListener(this);
        setTitleText("修改手机号");
    }

    @Override
    public void initData() {
        // Runs 60000 ms and ticks every 1000 ms; a tick with 45300 ms left shows "45秒后重发" through
        // integer division.
        timer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_Yzm.setEnabled(false);
                tv_Yzm.setText(millisUntilFinished/1000+"秒后重发");
                tv_Yzm.setTextColor(Color.parseColor("#888888"));
            }

            @Override
            public void onFinish() {
                // When the countdown ends the button is reset to clickable with the retry text.
                onTimeCancel();
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so they do not update views after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 将验证码按钮置为可点击并恢复字体颜色
     */
    private void onTimeCancel() {
        tv_Yzm.setText("重新获取");
        tv_Yzm.setEnabled(true);
        tv_Yzm.setTextColor(Color.parseColor("#f76e19"));
    }



    /**
     * 获取验证码
     */
    private void getYZm() {
        // Assigned before the format checks, so a rejected entry still replaces the stored number.
        codePhone = et_new_phone.getText().toString().trim();
        if (TextUtils.isEmpty(codePhone)) {
            MyUtils.showToast(FixPhoneActivity.this,"请输入新手机号码!");
            return;
        }else{
            if (!AtyUtils.isMobile(codePhone)) {
                MyUtils.showToast(FixPhoneActivity.this, "手机号码格式错误!");
                return;
            }
        }
        Request<String> request = NoHttp.createStringRequest(Api.getSmsCode, RequestMethod.POST);
        // The same millisecond timestamp seeds the DES IV and key and is also sent as a field.
        final Long time = new Date().getTime();
        DesUtils.DESIV = DesUtils.getiv(time + "");
        DesUtils.encode(DesUtils.getkey(time + ""), codePhone);
        // If encoding throws, the request is still sent, only without the mobile field.
        try { request.add("mobile", AndroidDes3Util.encode(codePhone));
        } catch (Exception e) { e.printStackTrace();
        }
        request.add("timestamp", time);
        request.add("useType", "REG");
        request.add("handlerName", "myAliSmsHandler");

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only code 100 starts the countdown; any other code shows the server's
                    // message and leaves the button clickable.
                    if (jsonObject.getInt("code") == 100) {
                        timer.start();
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                // The countdown is not started here, so the user can retry at once.
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    public void getData(){
        String smsCode = et_verify_code.getText().toString().trim();
        String new_phone = et_new_phone.getText().toString().trim();

        // Checks run in order (number, then code, then match), and the first failure shows a toast
        // and stops.
        if (TextUtils.isEmpty(new_phone)) {
            MyUtils.showToast(mActivity, "请输入新手机号");
            return;
        }

        if (TextUtils.isEmpty(smsCode)) {
            MyUtils.showToast(mActivity, "请输入验证码");
            return;
        }

        // TextUtils.equals accepts null, so if no code was ever requested codePhone is null and
        // this always reports a mismatch.
        if(!TextUtils.equals(new_phone,codePhone)){
            MyUtils.showToast(FixPhoneActivity.this,"手机号与验证码不匹配");
            return;
        }

        Request<String> request =
                NoHttp.createStringRequest(Api.modify_mobile, RequestMethod.POST);
        request.addHeader("Authorization",getToken());
        request.add("mobile", et_new_phone.getText().toString().trim());
        // The password is sent as typed, with no local emptiness check.
        request.add("password", et_pwd.getText().toString().trim());
        request.add("smsCode",smsCode);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        // codePhone equals the submitted number here because of the match check
                        // above.
                        SpUtils.putData(mActivity, "mobile",codePhone);
                        MyUtils.showToast(mActivity, "修改成功！");
                        FixPhoneActivity.this.finish();
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        // Routes the code link to getYZm and the submit button to getData.
        switch (v.getId()) {
            case R.id.tv_findPwd_yzm: // 获取验证码
                getYZm();
                break;
            case R.id.btn_findPwd:    // 提交信息
                getData();
                break;
        }
    }


    public void doClick(View view) {
    }

    @Override
    public boolean isDark() {
        return true;
    }



}
