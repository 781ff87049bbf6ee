/*
 * Drives the profile tab: a header with avatar and nickname, a fixed seven-entry menu, and a
 * settings button. initData fetches the user's profile and the service phone number, and onStart
 * fetches the profile again whenever a user_id is stored. getUserInfo throttles itself to one
 * request per second, writes avatar, nickname and mobile into shared preferences, and then setUi
 * reads those preferences back to draw the header. Because setUi draws from stored values, the
 * header also shows cached data when a request fails. When SettingActivity returns data under
 * request code 19, the main activity switches to tab 0 and LoginActivity opens.
 */
package com.selnolin.onecardrun.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.mine.EditUserInfoActivity;
import com.selnolin.onecardrun.activity.mine.FeedBackActivity;
import com.selnolin.onecardrun.activity.mine.MessageBeforeActivity;
import com.selnolin.onecardrun.activity.mine.MyAddressActivity;
import com.selnolin.onecardrun.activity.mine.MyCollectionActivity;
import com.selnolin.onecardrun.activity.mine.MyConpousActivity;
import com.selnolin.onecardrun.activity.mine.SettingActivity;
import com.selnolin.onecardrun.activity.mine.StoreRegisterActivity;
import com.selnolin.onecardrun.adapter.MenuAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2Do2Dialog;
import com.selnolin.onecardrun.framework.BaseFragment;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment5 extends BaseFragment implements View.OnClickListener {

    private MenuAdapter adapter;
    /**
     * Time in milliseconds of the last getUserInfo call that went through. It starts at 0, so the
     * first call always goes through.
     */
    private long cacheTime;

    private ImageView iv_avater;
    private TextView tv_nickname;
    private ListView lv_other_menu;
    /**
     * Stays null until getKeFuTel succeeds; menu entry 6 checks it before dialing.
     */
    private String phoneNo;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The avatar and its surrounding layout both open the profile editor.
            case R.id.ll_ava:
            case R.id.iv_avater:
                startActivity(new Intent(context, EditUserInfoActivity.class));
                break;
            case R.id.iv_setting:
                // Request code 19 is the value onActivityResult matches.
                startActivityForResult(new Intent(context, SettingActivity.class), 19);
                break;
        }
    }

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_5, null);
    }

    @Override
    public void initViews(View view) {
        setTitlePadding();

        iv_avater = (ImageView) view.findViewById(R.id.iv_avater);
        tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);

        TwinklingRefreshLayout twinklingRefreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refresh);
        // Both pull gestures are disabled, so this refresh layout never starts a load by itself.
        twinklingRefreshLayout.setEnableRefresh(false);
        twinklingRefreshLayout.setEnableLoadmore(false);

        lv_other_menu = (ListView) view.findViewById(R.id.lv_other_menu);
        // The order of these names must match the positions 0 to 6 in the click switch below and
        // the getChildAt(6) lookup in getKeFuTel; reordering one means updating all three.
        List<String> menuNames = new ArrayList<>();
        menuNames.add("我的收藏");
        menuNames.add("我的优惠券");
        menuNames.add("商家招募");
        menuNames.add("意见反馈");
        menuNames.add("消息通知");
        menuNames.add("我的地址");
        menuNames.add("客服热线");
        lv_other_menu.setAdapter(adapter = new MenuAdapter(context, menuNames));
        lv_other_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View localView, int position, long id) {
                // The list has no header view, so position equals the index in menuNames.
                switch (position) {
                    case 0:
                        startActivity(new Intent(context, MyCollectionActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(context, MyConpousActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(context, StoreRegisterActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(context, FeedBackActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(context, MessageBeforeActivity.class));
                        break;
                    case 5:
                        startActivity(new Intent(context, MyAddressActivity.class));
                        break;
                    case 6:
                        // Covers a tap before getKeFuTel has answered, or after it failed or
                        // returned an empty number.
                        if (TextUtils.isEmpty(phoneNo)) {
                            MyUtils.showToast(context, "暂无法获取客服电话：");
                            return;
                        }
                        // The callback dials phoneNo whatever index the dialog passes back.
                        new Sure2Do2Dialog(context, new DialogCallback() {
                            @Override
                            public void onCallBack(int index, Object... str) {
                                AtyUtils.callPhone(context, phoneNo);
                            }
                        }, "", phoneNo).showDialog();
                        break;
                }
            }
        });

        view.findViewById(R.id.iv_avater).setOnClickListener(this);
        view.findViewById(R.id.ll_ava).setOnClickListener(this);
        view.findViewById(R.id.iv_setting).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // onStart also calls getUserInfo; if both calls come within one second, the throttle in
        // getUserInfo drops the second one.
        getUserInfo();
        getKeFuTel();
    }

    private void getKeFuTel() {
        // Asks for the phone number of type SERVICE; an empty result leaves phoneNo empty, which
        // menu entry 6 rejects.
        Request<String> sRequest = NoHttp.createStringRequest(Api.get_phone, RequestMethod.GET);
        sRequest.add("phoneType", "SERVICE");
        CallServer.getRequestInstance().add(context, sRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 100) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        phoneNo = jsonObject.optString("phoneNo");
                        // Also stored under "support_phone" in preferences.
                        SpUtils.putData(context, "support_phone", phoneNo);

                        // getChildAt counts only the row views currently laid out, so index 6 is
                        // the seventh visible row; it is null if that row is not laid out yet, and
                        // then the number is not written into the row here.
                        View view = lv_other_menu.getChildAt(6);
                        if (view != null) {
                            TextView tv_number = (TextView) view.findViewById(R.id.tv_number);
                            tv_number.setText(phoneNo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                // A failure is only logged; phoneNo keeps its previous value.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
            }
        }, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty stored user_id skips the fetch, so the header keeps whatever setUi last drew.
        if (!TextUtils.isEmpty(SpUtils.getString(context, "user_id", "")))
            getUserInfo();
    }


    private void setUi() {
        // context is an Activity here; this check keeps Glide from starting a load for an activity
        // that is finishing or destroyed, which Glide rejects.
        if (context.isDestroyed() || context.isFinishing())
            return;
        String str = SpUtils.getString(context, "ava", "");
        // Relative paths get the server prefix: "upload/a.png" becomes Api.IP + "upload/a.png",
        // while a value starting with "http" is used unchanged.
        if (!str.startsWith("http"))
            str = Api.IP + str;

        // The same default icon is shown while loading and when the load fails.
        Glide.with(context).load(str)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.icon_moren)
                        .error(R.mipmap.icon_moren))
                .into(iv_avater);

        tv_nickname.setText(SpUtils.getString(context, "Name", ""));
    }

    public void getUserInfo() {
        // For example, if cacheTime is 5000, a call at 5600 returns at once, while a call at 6200
        // goes through and sets cacheTime to 6200.
        if (System.currentTimeMillis() - cacheTime < 1000)
            return;
        else
            cacheTime = System.currentTimeMillis();
        Request<String> request = NoHttp.createStringRequest(Api.userInfo, RequestMethod.GET);
        // The token is sent because this profile belongs to the signed-in user.
        request.addHeader("Authorization", getToken());
        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 100) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        // commit writes synchronously, so the setUi call after it reads the new
                        // values.
                        SpUtils.getDefaultSharedPreferences(context).edit()
                                .putString("ava", jsonObject.optString("avatar"))
                                .putString("Name", jsonObject.optString("nickName"))
                                .putString("mobile", jsonObject.optString("mobile"))
                                .commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a non-100 code or a parse error, so the header shows the cached
                // values.
                setUi();
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                // A failed request still redraws the header from the cached preferences.
                setUi();
            }
        }, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null result Intent triggers this; the result code is not checked.
        if (data != null)
            switch (requestCode) {
                case 19:
                    // Uses the static MainActivity.activity to switch to tab 0 before opening the
                    // login screen on top.
                    MainActivity.activity.toOtherFragment(0);
                    startActivity(new Intent(context, LoginActivity.class));
                    break;
            }
    }


}
