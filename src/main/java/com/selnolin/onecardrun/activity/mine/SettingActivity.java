/*
 * Account settings screen. Rows for cache clearing, password change, account binding, two protocol
 * pages, support phone, update check and logout all route through one onClick switch keyed on view
 * id. A push checkbox mirrors the "TuiSong" preference and turns JPush on or off as it changes.
 * The update check posts to the version endpoint and shows a download dialog whose callback closes
 * the screen. Logout clears both preference stores, resets the global user id to "0", stops push
 * and sets result code 19 before finishing.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.FindPasswordActivity;
import com.selnolin.onecardrun.activity.login.RegistProtocolActivity;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.verison.VersupdateDialog;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable row, so a new row needs both a setOnClickListener
 * call in initViews and a case in onClick.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned in initViews and written later by initData and clearCache, so those methods need
     * initViews to have run first or they hit null views.
     */
    private TextView tv_cache_size, tv_version, tv_tel;
    private CheckBox ck_ts;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_setting);
        setTitlePadding();

        setTitleText("设置");
    }

    @Override
    public void initViews() {

        findViewById(R.id.ll_clear_cache).setOnClickListener(this);
        findViewById(R.id.ll_update).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.ll_update).setOnClickListener(this);
        findViewById(R.id.ll_contact).setOnClickListener(this);
        findViewById(R.id.ll_change_pwd).setOnClickListener(this);
        findViewById(R.id.ll_bind_account).setOnClickListener(this);
        findViewById(R.id.ll_protocol).setOnClickListener(this);
        findViewById(R.id.ll_protocol2).setOnClickListener(this);

        tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_tel = (TextView) findViewById(R.id.tv_tel);

        // The stored flag defaults to true, so push shows as on until the user first turns it off.
        // The box is checked before the listener is attached, so restoring the saved state does
        // not itself call resume or stop on JPush.
        final boolean isPush = (boolean) SpUtils.getData(mActivity, "TuiSong", true);
        ck_ts = (CheckBox) findViewById(R.id.ck_ts);
        ck_ts.setChecked(isPush);
        ck_ts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written on every change so the next visit restores the box;
                // JPush gets the application context rather than this activity.
                SpUtils.putData(mActivity, "TuiSong", isChecked);
                if (isChecked) {
                    JPushInterface.resumePush(MyApplication.mApplication);
                } else {
                    JPushInterface.stopPush(MyApplication.mApplication);
                }
            }
        });

        // Shows an empty label when no support phone has been stored; the ll_contact case in
        // onClick reads the same key and does nothing when it is empty.
        tv_tel.setText(SpUtils.getString(mActivity, "support_phone", ""));
    }

    @Override
    public void initData() {
        // Any exception from measuring the cache is only logged, leaving the size label as the
        // layout defines it.
        try {
            tv_cache_size.setText(AtyUtils.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version name gets a "v" prefix, so a version name of "1.2.0" shows as "v1.2.0".
        tv_version.setText("v" + AtyUtils.getVersionName(mActivity));
    }

    /**
     * 版本更新
     */
    private  void getUp(){
        Request<String> request = NoHttp.createStringRequest(Api.get_version, RequestMethod.POST);
        // The platform marker goes in the verCode field so the server returns the Android release.
        request.add("verCode", "ANDROID");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    int code = obj.getInt("code");
                    // Code 100 is this API's success value. Any other code shows the server's
                    // "msg" text, and optString gives "" when that key is absent.
                    if (code == 100) {
                        String urlxiazai = obj.getJSONObject("data").getString("verUrl");
                        String versionName = obj.getJSONObject("data").getString("verNo");
                        String content = obj.getJSONObject("data").getString("verContent");
                        obj.getJSONObject("data").getString("forceUpdate");
                        // A relative download path is made absolute against Api.IP. For example,
                        // "/apk/app.apk" becomes Api.IP + "/apk/app.apk". Anything starting with
                        // "http", https included, is used as is.
                        if(!urlxiazai.startsWith("http")){
                            urlxiazai = Api.IP + urlxiazai;
                        }
                        // The dialog is shown for any code-100 reply. Any callback from it
                        // finishes this activity, whatever type it reports.
                        new VersupdateDialog(mActivity,versionName,urlxiazai, false,content).setCallBack(new DialogCallback() {
                            @Override
                            public void onCallBack(final int type, final Object... values) {
                                finish();
                            }
                        }).show();

                    } else {
                        MyUtils.showToast(mActivity, obj.optString("msg"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(int what, Response<String> response) {
                // Logs the status code and exception text, then shows a generic network-failure
                // toast.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());

                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_clear_cache:
                clearCache();
                break;

            case R.id.ll_change_pwd:
                startActivity(new Intent(mActivity, FindPasswordActivity.class).putExtra("tag", 1));
                break;

            case R.id.ll_bind_account:
                startActivity(new Intent(mActivity, BindStatusActivity.class));
                break;

            case R.id.ll_contact:
                final String tel = SpUtils.getString(mActivity, "support_phone", "");

                // Returning here leaves onClick without a dialog when no number is stored. This
                // has the same effect as break, because nothing follows the switch.
                if (TextUtils.isEmpty(tel)) {
                    return;
                }

                // This callback dials whatever type value it receives, unlike the logout dialog,
                // which checks for 1.
                new Sure2DeleteDialog(mActivity, "拨打：" + tel, new DialogCallback() {
                    @Override
                    public void onCallBack(int type, Object... values) {
                        AtyUtils.callPhone(mActivity, tel);
                    }
                }).showDialog();

                break;

            case R.id.ll_protocol:
                startActivity(new Intent(mActivity, RegistProtocolActivity.class).putExtra("type", 0));
                break;

            case R.id.ll_protocol2:
                startActivity(new Intent(mActivity, RegistProtocolActivity.class).putExtra("type", 1));
                break;
            case R.id.ll_update:
                getUp();
                break;
            case R.id.btn_logout:
                new Sure2DeleteDialog(mActivity, "确定退出该帐号？", new DialogCallback() {
                    @Override
                    public void onCallBack(int type, Object... values) {
                        // Type 1 is the only value that logs out; any other callback type leaves
                        // the account as it is.
                        if (type == 1) {
                            // Both the default shared preferences and SpUtils' own store are
                            // wiped. commit writes the default store synchronously, before the
                            // next steps run.
                            SpUtils.getDefaultSharedPreferences(MyUtils.getContext()).edit().clear().commit();
                            SpUtils.clearData(mActivity);
                            // "0" is the value MyApplication.uId holds once no user is signed in.
                            MyApplication.uId = "0";
                            JPushInterface.stopPush(getApplicationContext());

                            // Result code 19 with an empty intent is set before finish(), so the
                            // launching screen receives it in onActivityResult.
                            setResult(19, new Intent());
                            // The alias and the single tag are both the stored user_id, read with
                            // "" as the default; the callback ignores the result.
                            Set<String> tags = new HashSet<String>();
                            tags.add(SpUtils.getString(mActivity, "user_id", ""));
                            JPushInterface.setAliasAndTags
                                    (getApplicationContext(),
                                            SpUtils.getString(mActivity, "user_id", ""),
                                            tags, new TagAliasCallback() {
                                                @Override
                                                public void gotResult(int i, String s, Set<String> set) {

                                                }
                                            });
                            finish();
                        }
                    }
                }).showDialog();
                break;
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        try {
            String cacheSize = AtyUtils.getTotalCacheSize(this);
            // The cache size is compared as formatted text, and "0.0Byte" is treated as empty. An
            // already empty cache just reports success without clearing anything.
            if (TextUtils.equals(cacheSize, "0.0Byte")) {
                AtyUtils.showShort(mActivity, "清除缓存成功~", true);
            } else {
                AtyUtils.clearAllCache(mActivity);
                final String cacheSizeAfter = AtyUtils.getTotalCacheSize(this);
                // After clearing, the size is measured again. The label and the centred toast
                // update only when it now reads "0.0Byte"; otherwise nothing is shown and the old
                // size stays on screen.
                if (TextUtils.equals(cacheSizeAfter, "0.0Byte")) {
                    tv_cache_size.setText(AtyUtils.getTotalCacheSize(this));

                    Toast toast = Toast.makeText(mActivity, "清除缓存成功~", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
