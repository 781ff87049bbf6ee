/*
 * Runs the sign-in screen, which accepts a phone number with either a password or an SMS code, or
 * a third-party OAuth sign-in through the Umeng social API. Clicks go through onClick, which
 * checks the input and calls getCode or login; a third-party sign-in runs authListener, then
 * umAuthListener, then thirdLogin. login and thirdLogin both store the returned access token under
 * "user_id2" and then call notifyLogin, which sends that token to fetch the account. notifyLogin
 * either finishes the activity for a registered user or opens BindPhoneActivity (request 17) for
 * an unregistered one. onActivityResult re-enters these flows, and the fields type, codePhone,
 * loginFlag and timer carry state between the callbacks.
 */
package com.selnolin.onecardrun.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.permission.PermissionsManager;
import com.selnolin.onecardrun.permission.PermissionsResultAction;
import com.selnolin.onecardrun.utils.AndroidDes3Util;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.KeyboardUtil;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.TimeCount;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private EditText et_mobile;
    private LinearLayout ll_password;
    private EditText et_password;
    private LinearLayout ll_verify_code;
    private EditText et_code;
    private TextView tv_login_yzm;
    private TextView tv_pwdlogin_text;
    private View v_pwdlogin_line;
    private TextView tv_mobilelogin_text;
    private View v_mobilelogin_line;

    /**
     * Read by onClick, setType and login at the moment they run, so switching tabs changes which
     * credential the next login request sends.
     */
    private int type = 0;//0密码登陆，1手机验证码登录
    private String phone;
    /**
     * Empty until a getCode request gets code 100 back, so btn_login in SMS mode refuses to send
     * until a code has been requested in this activity instance.
     */
    private String codePhone; // the number the SMS code was sent to; the server checks the code
    private UMShareAPI mShareAPI;
    /**
     * Selects the platform in both Umeng listeners (1, 2 or 3); onClick sets it to 2 before
     * starting OAuth, and the listeners read it later, when the OAuth callbacks arrive.
     */
    private int loginFlag;
    /**
     * Built in initData on tv_login_yzm and started by getCode only after the server accepts the
     * SMS request.
     */
    private TimeCount timer;

    @Override
    public void onCreateThisActivity() {
        // The inflated root is also handed to KeyboardUtil below, so it is kept in a local
        // variable instead of passing a layout id to setContentView.
        View view = View.inflate(mActivity, R.layout.activity_login, null);
        setContentView(view);
        // KeyboardUtil is attached only on API 23 and above; on older devices the layout gets no
        // keyboard handling from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new KeyboardUtil(this, view);
        }
        setTitlePadding();
        setTitleText("登录");

        // The third-party sign-in row is hidden when isWeixinAvailable finds no match, so ll_wx
        // cannot be tapped on such devices.
        if(!isWeixinAvailable(mActivity)){
            findViewById(R.id.ll_layout_third).setVisibility(View.GONE);
        }
    }

    /**
     * Scans every installed package with flags 0 and returns true on the first exact package-name
     * match. It returns false when the list is null or nothing matches, for example on a device
     * with only system apps.
     */
    public static boolean isWeixinAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) { return true; }
            }
        }
        return false;
    }

    @Override
    public void initViews() {
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        ll_password = (LinearLayout) findViewById(R.id.ll_password);
        et_password = (EditText) findViewById(R.id.et_password);
        ll_verify_code = (LinearLayout) findViewById(R.id.ll_verify_code);
        et_code = (EditText) findViewById(R.id.et_code);
        tv_login_yzm = (TextView) findViewById(R.id.tv_login_yzm);
        // The code button, the login button, both tabs, the two links and the WeChat row all share
        // onClick, which dispatches on the view id.
        tv_login_yzm.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.ll_pwd_login).setOnClickListener(this);
        findViewById(R.id.ll_mobile_login).setOnClickListener(this);
        findViewById(R.id.tv_login_miss_pwd).setOnClickListener(this);
        findViewById(R.id.tv_login_reg).setOnClickListener(this);
        findViewById(R.id.ll_wx).setOnClickListener(this);


        tv_pwdlogin_text = (TextView) findViewById(R.id.tv_pwdlogin_text);
        v_pwdlogin_line = findViewById(R.id.v_pwdlogin_line);
        tv_mobilelogin_text = (TextView) findViewById(R.id.tv_mobilelogin_text);
        v_mobilelogin_line = findViewById(R.id.v_mobilelogin_line);
        }

    @Override
    public void initData() {
        mShareAPI = UMShareAPI.get(this);
        // tv_login_yzm must already be bound by initViews, because the timer is built around that
        // view.
        timer = new TimeCount(mActivity, 60000, 1000, tv_login_yzm, false);

        // Asks for every permission declared in the manifest; the result is only logged, and
        // sign-in continues whether each one is granted or denied.
        requestPermissions();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown that getCode may have started before the activity goes away.
        timer.cancel();
        super.onDestroy();
    }

    private void requestPermissions(){
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {

                Log.i("Permissions","All permissions have been granted");
            }

            @Override
            public void onDenied(String permission) {
                Log.i("Permissions","Permission " + permission + " has been denied");
            }
        });
    }


    @Override
    public boolean isDark() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and trimmed before the switch, so each branch checks the same
        // values that login will send.
        String mobile = et_mobile.getText().toString().trim();
        String pwd = et_password.getText().toString().trim();
        switch (v.getId()) {
            case R.id.ll_pwd_login:
                // Returning early when the tab is already selected skips a redundant setType call.
                if (type == 0){
                    return;
                }
                type = 0;
                setType();
                break;
            case R.id.ll_mobile_login:
                if (type == 1){
                    return;
                }
                type = 1;
                setType();
                break;
            case R.id.tv_login_miss_pwd:
                startActivity(new Intent(mActivity, FindPasswordActivity.class));
                break;
            case R.id.tv_login_reg:
                // Request code 29 is matched in onActivityResult, which logs in with the mobile
                // and pwd extras RegisterActivity sends back.
                startActivityForResult(new Intent(mActivity, RegisterActivity.class), 29);
                break;
            case R.id.tv_login_yzm:
                // The empty check runs first so the user gets the "enter a number" toast rather
                // than the "invalid number" one for a blank field.
                if (TextUtils.isEmpty(mobile)) {
                    MyUtils.showToast(mActivity, "请输入手机号码~");
                    return;
                }
                if (!AtyUtils.isMobile(mobile)) {
                    MyUtils.showToast(mActivity, "请输入正确手机号码~");
                    return;
                }
                getCode(mobile);
                break;

            case R.id.btn_login:
                if (TextUtils.isEmpty(mobile)) {
                    MyUtils.showToast(mActivity, "请输入手机号码~");
                    return;
                }
                if (!AtyUtils.isMobile(mobile)) {
                    MyUtils.showToast(mActivity, "请输入正确手机号码~");
                    return;
                }
                // In SMS mode both checks must pass: codePhone shows that a code was actually
                // issued, and et_code must hold the typed code. For example, a user who types a
                // code without tapping the code button is stopped by the first check.
                if (type == 1) {
                    if (TextUtils.isEmpty(codePhone)){
                        MyUtils.showToast(mActivity, "请先获取手机验证码~");
                        return;
                    }
                    if (TextUtils.isEmpty(et_code.getText().toString().trim())){
                        MyUtils.showToast(mActivity, "请输入验证码");
                        return;
                    }
                }
                if (type == 0){
                    if (TextUtils.isEmpty(pwd)){
                        MyUtils.showToast(mActivity, "请输入密码");
                        return;
                    }
                }
                // pwd is passed in both modes, but login ignores it when type is 1 and sends the
                // SMS code instead.
                login(mobile, pwd);
                break;

            case R.id.ll_wx:
                // The flag must be set before doOauthVerify, because authListener.onComplete reads
                // it to choose the platform for getPlatformInfo.
                loginFlag = 2;
                mShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.WEIXIN, authListener);
                break;

            default:
                break;
        }
    }

    /**
     * Applies type to both tabs and both input rows. For example, type 1 greys the password tab,
     * hides its underline with INVISIBLE so the tab keeps its size, removes the password row with
     * GONE, and shows the code row.
     */
    private void setType(){
        tv_pwdlogin_text.setTextColor(type == 0 ? Color.parseColor("#fdce03") : Color.parseColor("#aaaaaa"));
        v_pwdlogin_line.setVisibility(type == 0 ? View.VISIBLE : View.INVISIBLE);
        tv_mobilelogin_text.setTextColor(type == 1 ? Color.parseColor("#fdce03") : Color.parseColor("#aaaaaa"));
        v_mobilelogin_line.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
        ll_password.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        ll_verify_code.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
    }

    /*获取登录验证码*/
    private void getCode(final String phone) {
        Request<String> request = NoHttp.createStringRequest(Api.getSmsCode, RequestMethod.POST);
        try {
            // The mobile number is DES3-encoded before sending. If encoding throws, the exception
            // is only printed and the request still goes out without a mobile parameter.
            request.add("mobile", AndroidDes3Util.encode(phone));
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.add("useType", "LOGIN");
        request.add("handlerName", "myAliSmsHandler");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Code 100 is the success value this screen checks in every response; on any
                    // other code the server's message is shown as a toast.
                    if (obj.getInt("code") == 100) {
                        // phone is final so the listener can capture it, and it is recorded only
                        // on success so a failed request does not unlock SMS login.
                        codePhone = phone;
                        timer.start();
                    } else {
                        MyUtils.showToast(mActivity, obj.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络/NETWORK ERROR. ");
            }
        }, true);
    }

    /*登录请求*/
    private void login(String mobile, String pwd) {
        Request<String> request = NoHttp.createStringRequest(Api.login, RequestMethod.POST);
        // The phone number goes out in plain text as username here, unlike getCode, which encodes
        // it.
        request.add("username", mobile);
        // type is read while the request is being built, not when the response arrives, so the
        // credential field matches the tab selected at click time.
        if (type == 1) {
            request.add("smsCode", et_code.getText().toString().trim());
        } else {
            request.add("password", pwd);
        }
        request.add("accountType", "USERNAME");
        request.add("avatar", "");
        request.add("nickName", "");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.getInt("code");
                    if (code == 100) {
                        JSONObject jsonObject = obj.getJSONObject("data");
                        // The token is written to both keys with commit, which writes
                        // synchronously, so notifyLogin reads the new value from "user_id2" right
                        // after.
                        SpUtils.getDefaultSharedPreferences(mActivity).edit()
                                .putString("user_id", jsonObject.optString("access_token"))
                                .putString("user_id2", jsonObject.optString("access_token"))
                                .commit();
                        notifyLogin();

                    } else {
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
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络/NETWORK ERROR. ");
            }
        }, true);
    }

    /***
     * 三方登陆
     */
    private void thirdLogin(String[] flag){
        Request<String> request = NoHttp.createStringRequest(Api.login, RequestMethod.POST);
        // flag is indexed as [id, name, avatar], the order in which umAuthListener builds the
        // array.
        request.add("username", flag[0]);
        request.add("password", "123456");
        request.add("accountType", "WEIXIN");
        request.add("avatar", flag[2]);
        request.add("nickName", flag[1]);
        // The profile values are saved before the request is sent, so they stay stored even if the
        // sign-in fails.
        SpUtils.putData(mActivity, "weixin_openid", flag[0]);
        SpUtils.putData(mActivity, "weixin_name", flag[1]);
        SpUtils.putData(mActivity, "weixin_ava", flag[2]);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.getInt("code");
                    if (code == 100) {
                        JSONObject jsonObject = obj.getJSONObject("data");
                        String token = jsonObject.optString("access_token");
                        // Only "user_id2" is set here; notifyLogin copies it into "user_id" once
                        // the account turns out to have a userId.
                        SpUtils.getDefaultSharedPreferences(mActivity).edit()
                                .putString("user_id2", token)
                                .commit();
                        notifyLogin();
                    } else {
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
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络/NETWORK ERROR. ");
            }
        }, true);
    }

    /*后台服务器 登录注册*/
    private void notifyLogin(){
        // The token saved by login or thirdLogin is sent as the Authorization header; the log line
        // records only whether a token is present, not its value.
        Request<String> request = NoHttp.createStringRequest(Api.userInit, RequestMethod.GET);
        request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id2", ""));
        MyUtils.log("asstoken set:" + !TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id2", "")));
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String message = obj.optString("message");
                    int code = obj.getInt("code");
                    if (code == 100) {
                        JSONObject jsonObject = obj.getJSONObject("data");
                        // An empty userId marks an account that is not registered yet. The profile
                        // is stored, but "user_id" and "uid" are not, and the user is sent to bind
                        // a phone number.
                        if (TextUtils.isEmpty(jsonObject.optString("userId"))){
                            //未注册
                            SpUtils.getDefaultSharedPreferences(mActivity).edit()
                                    .putString("ava", jsonObject.optString("avatar"))
                                    .putString("Name", jsonObject.optString("nickName"))
                                    .putString("mobile", jsonObject.optString("mobile"))
                                    .putString("accountId", jsonObject.optString("accountId"))
                                    .commit();
                            // Request code 17 brings control back to onActivityResult, which calls
                            // notifyLogin again with the same stored token.
                            startActivityForResult(new Intent(mActivity, BindPhoneActivity.class)
                                    .putExtra("accountId", jsonObject.optString("accountId")), 17);
                        }else {
                            //已注册
                            SpUtils.getDefaultSharedPreferences(mActivity).edit()
                                    .putString("user_id", SpUtils.getString(mActivity, "user_id2", ""))
                                    .putString("ava", jsonObject.optString("avatar"))
                                    .putString("Name", jsonObject.optString("nickName"))
                                    .putString("mobile", jsonObject.optString("mobile"))
                                    .putString("accountId", jsonObject.optString("accountId"))
                                    .putString("uid", jsonObject.optString("userId"))
                                    .commit();
                            // The push alias is set from the "uid" just committed, with sequence
                            // number 1, before finish closes the screen.
                            JPushInterface.setAlias(mActivity, 1,SpUtils.getString(mActivity, "uid", ""));

                            finish();
                        }
                    } else {
                        MyUtils.showToast(mActivity, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络/NETWORK ERROR. ");
            }
        }, true);
    }


    /**
     * Handles the first OAuth step; the data map it receives is not used, and on success it only
     * requests the user profile from the platform matching loginFlag.
     */
    UMAuthListener authListener = new UMAuthListener() {
        /**
         * @desc 授权开始的回调
         * @param platform 平台名称
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        /**
         * @desc 授权成功的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         * @param data 用户资料返回
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // The three checks are independent ifs, but loginFlag holds one value, so at most one
            // profile request is sent.
            if (loginFlag == 1){
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.QQ, umAuthListener);
            }
            if (loginFlag == 2){
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.WEIXIN, umAuthListener);
            }
            if (loginFlag == 3){
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.SINA, umAuthListener);
            }
        }

        /**
         * @desc 授权失败的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            MyUtils.log("授权失败:" + t.getMessage());
            showMessage("授权失败" + t.getMessage());
        }

        /**
         * @desc 授权取消的回调
         * @param platform 平台名称
         * @param action 行为序号，开发者用不上
         */
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            showMessage("取消授权");
        }
    };

    /**
     * Turns the platform profile into the [id, name, avatar] array that thirdLogin expects; flag 3
     * reads different keys from the map than flags 1 and 2.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // A key missing from data gives a null element in the array, which thirdLogin passes
            // on as is.
            String[] login = null;
            if (loginFlag == 1){
                Logger.d(data.toString());
                login = new String[]{
                        data.get("openid"),
                        data.get("screen_name"),
                        data.get("profile_image_url")};
                Logger.d(login);
                thirdLogin(login);
            }
            if (loginFlag == 2){
                Logger.d(data.toString());
                login = new String[]{
                        data.get("openid"),
                        data.get("screen_name"),
                        data.get("profile_image_url")};
                Logger.d(login);
                thirdLogin(login);
            }
            if (loginFlag == 3){
                Logger.d(data.toString());
                // Every key and value returned for flag 3 is logged before the array is built.
                Set<String> alldata = data.keySet();
                MyUtils.log("微博登录");
                for (String key : alldata){
                    MyUtils.log(key + ":" + data.get(key));
                }
                System.out.println("SinaData:\n" + data.toString());
                login = new String[]{
                        data.get("accessToken"),
                        data.get("name"),
                        data.get("avatar_hd")};
                Logger.d(login);
                thirdLogin(login);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            t.printStackTrace();
            showMessage("获取信息失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            showMessage("获取信息失败");
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The data != null check skips the rerun when BindPhoneActivity returns no Intent, for
        // example when the user backs out.
        if (requestCode == 17 && data != null){
            notifyLogin();
        }

        if (requestCode == 29 && data != null){
            // Credentials from RegisterActivity go through the same login path as a typed
            // password, so a successful registration signs the user in directly.
            String mobile = data.getStringExtra("mobile");
            String pwd = data.getStringExtra("pwd");
            login(mobile, pwd);
        }


        // Called for every result, whatever the request code, so the Umeng SDK receives the OAuth
        // results it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
