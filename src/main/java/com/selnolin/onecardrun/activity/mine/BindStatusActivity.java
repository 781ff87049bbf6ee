/*
 * Shows whether the signed-in account is linked to WeChat and lets the user link or unlink it from
 * a single button. initData asks the server for the link state, stores it in isBind and restyles
 * the button. A click either opens a confirm dialog (when linked) or starts the WeChat OAuth flow,
 * whose two UMShareAPI callbacks end in bindOrUnbind. Both directions post to the same endpoint,
 * and a code 100 reply reloads the state through initData, so isBind only changes after a server
 * round trip.
 */
package com.selnolin.onecardrun.activity.mine;

import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.yanzhenjie.nohttp.Logger;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindStatusActivity extends BaseActivity {

    /**
     * Obtained in initViews; used both to start OAuth and, once OAuth completes, to fetch the
     * WeChat profile.
     */
    private UMShareAPI mShareAPI;
    private TextView tv_bind_cancel;
    /**
     * Mirrors the server's WEIXIN flag from the last successful initData; it decides what a click
     * does and whether bindOrUnbind caches the account fields.
     */
    private boolean isBind = false;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_bind_status);
        setTitlePadding();
        setTitleText("账号绑定");
    }

    @Override
    public void initViews() {
        mShareAPI = UMShareAPI.get(this);

        tv_bind_cancel = (TextView) findViewById(R.id.tv_bind_cancel);
        tv_bind_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBind) {
                    new Sure2DeleteDialog(mActivity, "确定解绑微信？", new DialogCallback() {
                        @Override
                        public void onCallBack(int position, Object... args) {
                            // Unlinking resends the openid, name and avatar cached by an earlier
                            // successful link; each defaults to "" if nothing was cached on this
                            // device.
                            bindOrUnbind(SpUtils.getString(mActivity, "weixin_openid", ""),
                                    SpUtils.getString(mActivity, "weixin_name", ""),
                                    SpUtils.getString(mActivity, "weixin_ava", ""));
                        }
                    }).showDialog();
                } else {
                    mShareAPI.doOauthVerify(mActivity, SHARE_MEDIA.WEIXIN, authListener);
                }
            }
        });
    }

    /**
     * First stage of linking: authorization only. The token map it receives is ignored, and
     * success just chains into the profile request.
     */
    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.WEIXIN, umAuthListener);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            MyUtils.log("授权失败:" + throwable.getMessage());
            showMessage("授权失败" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            showMessage("取消授权");
        }
    };

    /**
     * Second stage: receives the WeChat profile and forwards its openid, screen_name and
     * profile_image_url to bindOrUnbind; Map.get returns null for any absent key, and that null is
     * passed on.
     */
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Logger.d(data.toString());
            bindOrUnbind(data.get("openid"), data.get("screen_name"), data.get("profile_image_url"));
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            t.printStackTrace();
            showMessage("获取信息失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            // A cancelled profile fetch shows the same message as an error, so the user cannot
            // tell the two apart.
            showMessage("获取信息失败");
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

    };

    /**
     * Posts the account fields with type WEIXIN to Api.thirdBind; the same request serves linking
     * and unlinking, differing only in where the values come from.
     */
    private void bindOrUnbind(final String openid, final String name, final String ava) {
        Request<String> request = NoHttp.createStringRequest(Api.thirdBind, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("accountName", openid);
        request.add("accountType", "WEIXIN");
        request.add("avatar", ava);
        request.add("nickName", name);

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // The server message is toasted before the code is checked, so failures also
                    // show the server's text.
                    MyUtils.showToast(mActivity, object.optString("message"));
                    if (object.getInt("code") == 100) {
                        // isBind still holds the state from before this request, so false here
                        // means this call was a link; its values are cached for a later unlink.
                        if (!isBind) {
                            SpUtils.putData(mActivity, "weixin_openid", openid);
                            SpUtils.putData(mActivity, "weixin_name", name);
                            SpUtils.putData(mActivity, "weixin_ava", ava);
                        }
                        // Re-queries the server instead of flipping isBind locally, so the button
                        // reflects what the server actually recorded.
                        initData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, true);
    }

    @Override
    public void initData() {
        Request<String> request = NoHttp.createStringRequest(Api.account_bind_status, RequestMethod.GET);
        request.addHeader("Authorization", getToken());

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("code") == 100) {
                        // optBoolean yields false when WEIXIN is absent, so a missing key shows as
                        // unlinked; a missing data object throws instead, is caught, and leaves
                        // the button as it was.
                        isBind = object.getJSONObject("data").optBoolean("WEIXIN");
                        if (isBind) {
                            tv_bind_cancel.setText("解绑");
                            tv_bind_cancel.setBackgroundResource(R.drawable.cccccc_5dp);
                        } else {
                            tv_bind_cancel.setText("未绑定");
                            tv_bind_cancel.setBackgroundResource(R.drawable.theme_5dp);
                        }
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
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, true);
    }
}
