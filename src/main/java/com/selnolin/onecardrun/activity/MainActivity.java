/*
 * Hosts five bottom tabs, each backed by a fragment created on first use inside ll_container, and
 * runs start-up work. On creation it records a launch marker, registers with EventBus and binds
 * the JPush alias and tags to MyApplication.uId. initViews wires the tabs and opens tab 0.
 * initData opens message details from launch extras or a broadcast, prompts for notification
 * access and checks for a newer version. Each onResume reposts the cart count request, whose reply
 * drives the tab badge and the launcher icon badge. onDestroy undoes the receiver, the EventBus
 * registration and the static activity reference.
 */
package com.selnolin.onecardrun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.mine.MessageBeforeActivity;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.fragment.Fragment1;
import com.selnolin.onecardrun.fragment.Fragment2;
import com.selnolin.onecardrun.fragment.Fragment3;
import com.selnolin.onecardrun.fragment.Fragment4;
import com.selnolin.onecardrun.fragment.Fragment5;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.permission.PermissionsManager;
import com.selnolin.onecardrun.permission.PermissionsResultAction;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.encode.DESUtil;
import com.selnolin.onecardrun.utils.verison.VersupdateDialog;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.HashSet;
import java.util.Set;

import me.leolin.shortcutbadger.utils.DemoUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnClickListener {
    private FragmentManager fm = getSupportFragmentManager();
    private LinearLayout ll_tab1;
    private LinearLayout ll_tab2;
    private LinearLayout ll_tab3;
    private LinearLayout ll_tab4;
    private LinearLayout ll_tab5;
    private ImageView iv_tab1;
    private ImageView iv_tab2;
    private ImageView iv_tab3;
    private ImageView iv_tab4;
    private ImageView iv_tab5;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;

    /**
     * Count badge over the fourth tab, positioned by setPos and filled by setRedRound4.
     */
    private TextView tv_oval_count4;

    /**
     * Static handle to the live instance for other classes; set in onCreateThisActivity and
     * cleared in onDestroy.
     */
    public static MainActivity activity;
    public boolean isLoginChat;
    private Fragment1 fragmentFirst;
    private Fragment2 fragmentSecond;
    public Fragment3 fragmentThird;
    private Fragment4 fragmentFourth;
    private Fragment5 fragmentFifth;
    /**
     * Zero-based index of the selected tab, which onClick uses to ignore taps on the tab already
     * shown.
     */
    public int which = 0;
    private boolean isFous;
    /**
     * Label color of the selected tab; unselect_img first resets every label to tabunSelect.
     */
    private int selectTextColor = Color.parseColor("#00cc99");

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_main);
        activity = this;
        tv_oval_count4 = (TextView) findViewById(R.id.tv_oval_count4);

        setPos();
        requestPermissions();

        SharedPreferences preferences = getSharedPreferences("FIRSTOPEN_KEY_SP2", Context.MODE_PRIVATE);
        // Marks in FIRSTOPEN_KEY_SP2 that the main screen has been opened; commit writes
        // synchronously.
        preferences.edit().putString("isfist", "123").commit();
        // Paired with the unregister in onDestroy; onEvent receives MessageEvent posts on the main
        // thread.
        EventBus.getDefault().register(this);

        // Alias and the single tag are both the current user id, so pushes can be addressed to
        // this user.
        JPushInterface.setAlias(mActivity, 0, MyApplication.uId);
        Set<String> tags = new HashSet<>();
        tags.add(MyApplication.uId);
        JPushInterface.setTags(mActivity, 0, tags);

        // If push delivery was stopped, it is resumed so notifications reach this user again.
        if (JPushInterface.isPushStopped(MyApplication.mApplication)) {
            JPushInterface.resumePush(MyApplication.mApplication);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        int type = messageEvent.type;
        switch (type) {
            case 1:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reposts the cart count request every time the screen returns to the foreground, keeping
        // the badge current.
        getCartCount();
    }

    /**
     * Posts an encoded g_spcarcount request for the stored user id to Api.ROOT_URL and feeds the
     * returned scnum into setRedRound4. Any code other than 100 shows the server's msg as a toast.
     */
    public void getCartCount() {
        Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "g_spcarcount");
            String user_id = SpUtils.getString(mActivity, "user_id", "");
            jsonObject.put("uid", user_id);
            // The JSON payload is DES-encoded and sent as the single form field str; if building
            // or encoding throws, the request is still sent, without that field.
            request.add("str", DESUtil.encode(jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    if (code == 100) {
                        JSONObject data = jo.getJSONObject("data");
                        String scnum = data.optString("scnum");

                        setRedRound4(Integer.parseInt(scnum));
                    } else {
                        String msg = jo.optString("msg");
                        MyUtils.showToast(mActivity, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                // A failed request is logged with its HTTP code and exception and reported with a
                // toast; the badge keeps its previous value.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：" + "：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, false);
    }

    /**
     * Asks for each permission declared in the manifest that is not yet granted; results are only
     * logged, and a denial blocks nothing here.
     */
    private void requestPermissions() {
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(MainActivity.this, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                Log.i("Permissions", "All permissions have been granted");
            }

            @Override
            public void onDenied(String permission) {
                Log.i("Permissions", "Permission " + permission + " has been denied");
            }
        });
    }

    /**
     * Waits for the first global layout so the badge's RelativeLayout params exist, then sets its
     * right margin to one twelfth of the window width, so 1080 px gives 90 px.
     */
    private void setPos() {
        tv_oval_count4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the margin apply once instead of on every
                // layout pass.
                tv_oval_count4.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tv_oval_count4.getLayoutParams();
                param.rightMargin = MyUtils.getWindowWidth(MainActivity.this) / 12;
                tv_oval_count4.setLayoutParams(param);
            }
        });
    }

    /**
     * Clamps negative counts to 0 and pushes the count to the launcher icon badge. It shows the
     * tab badge with the number, or 99+ above 99, and hides it at 0. For example 150 shows 99+, 7
     * shows 7, and -2 hides the badge.
     */
    public void setRedRound4(int count) {
        if (count < 1) {
            count = 0;
        }
        DemoUtils.show(mActivity, count);
        if (count != 0) {
            tv_oval_count4.setVisibility(View.VISIBLE);
            if (count > 99) {
                tv_oval_count4.setText("99+");
                // The real count, not the capped text, is passed for padding.
                AtyUtils.setOvalPadding(mActivity, tv_oval_count4, count);
            } else {
                tv_oval_count4.setText(count + "");
                AtyUtils.setOvalPadding(mActivity, tv_oval_count4, count);
            }
        } else {
            tv_oval_count4.setVisibility(View.GONE);
        }
    }


    /**
     * Posts verCode=ANDROID to Api.get_version. When code is 100 and verNo parsed as a float
     * exceeds the local version code, it shows VersupdateDialog; verNo 12 against version code 11
     * shows the dialog, while 11 does not.
     */
    private void getUp() {
        Request<String> request = NoHttp.createStringRequest(Api.get_version, RequestMethod.POST);
        request.add("verCode", "ANDROID");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");

                    if (code == 100) {
                        JSONObject data = jo.getJSONObject("data");
                        String verUrl = data.getString("verUrl");
                        String verNo = data.getString("verNo");
                        String verContent = data.getString("verContent");
                        String forceUpdate = data.getString("forceUpdate");

                        // A forceUpdate of exactly 1 reaches the dialog as true; any other value
                        // reaches it as false.
                        boolean b = forceUpdate.equals("1");
                        if (Float.valueOf(verNo) > AtyUtils.getVersionCode(mActivity)) {
                            // A relative download path such as /app.apk gets Api.IP prepended;
                            // absolute http or https URLs are kept.
                            if (!verUrl.startsWith("http")) {
                                verUrl = Api.IP + verUrl;
                            }
                            new VersupdateDialog(mActivity, verNo, verUrl, b, verContent)
                                    .setCallBack((position, o) -> {
                                                // Any callback from the dialog finishes this
                                                // activity.
                                                finish();
                                            }
                                    ).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // A non-numeric verNo throws NumberFormatException, which lands here, so no
                    // dialog appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：" + "：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
            }
        }, false);
    }


    /**
     * Binds the five tab layouts, icons and labels and routes every tab click to onClick, then
     * opens tab 0 through setTabSelection while which is still 0.
     */
    @Override
    public void initViews() {
        ll_tab1 = (LinearLayout) findViewById(R.id.ll_tab1);
        ll_tab2 = (LinearLayout) findViewById(R.id.ll_tab2);
        ll_tab3 = (LinearLayout) findViewById(R.id.ll_tab3);
        ll_tab4 = (LinearLayout) findViewById(R.id.ll_tab4);
        ll_tab5 = (LinearLayout) findViewById(R.id.ll_tab5);

        iv_tab1 = (ImageView) findViewById(R.id.iv_tab1);
        iv_tab2 = (ImageView) findViewById(R.id.iv_tab2);
        iv_tab3 = (ImageView) findViewById(R.id.iv_tab3);
        iv_tab4 = (ImageView) findViewById(R.id.iv_tab4);
        iv_tab5 = (ImageView) findViewById(R.id.iv_tab5);

        tv1 = (TextView) findViewById(R.id.tv_tab1);
        tv2 = (TextView) findViewById(R.id.tv_tab2);
        tv3 = (TextView) findViewById(R.id.tv_tab3);
        tv4 = (TextView) findViewById(R.id.tv_tab4);
        tv5 = (TextView) findViewById(R.id.tv_tab5);

        ll_tab1.setOnClickListener(this);
        ll_tab2.setOnClickListener(this);
        ll_tab3.setOnClickListener(this);
        ll_tab4.setOnClickListener(this);
        ll_tab5.setOnClickListener(this);
        // 第一次启动时选中第0个tab
        setTabSelection(0);
    }

    /**
     * Created and registered in initData; onDestroy unregisters it, so initData has to have run by
     * then.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resets all five icons to their main_c images and all labels to tabunSelect, so
     * setTabSelection only highlights the chosen tab.
     */
    private void unselect_img() {
        iv_tab1.setImageResource(R.mipmap.main_c1);
        iv_tab2.setImageResource(R.mipmap.main_c2);
        iv_tab3.setImageResource(R.mipmap.main_c3);
        iv_tab4.setImageResource(R.mipmap.main_c4);
        iv_tab5.setImageResource(R.mipmap.main_c5);

        tv1.setTextColor(ContextCompat.getColor(mActivity, R.color.tabunSelect));
        tv2.setTextColor(ContextCompat.getColor(mActivity, R.color.tabunSelect));
        tv3.setTextColor(ContextCompat.getColor(mActivity, R.color.tabunSelect));
        tv4.setTextColor(ContextCompat.getColor(mActivity, R.color.tabunSelect));
        tv5.setTextColor(ContextCompat.getColor(mActivity, R.color.tabunSelect));
    }

    @Override
    public void initData() {
        String type;
        // A non-empty id extra on the launching intent opens MessageBeforeActivity for that id.
        String contentId = getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(contentId)) {
            startActivity(new Intent(mActivity, MessageBeforeActivity.class).putExtra("id", contentId));
            type = getIntent().getStringExtra("type");
            if (type.equals("10") || type.equals("1")) {
            }
        }

        // Handles the com.selnolin.xdrd.msg broadcast by opening MessageBeforeActivity with the
        // broadcast's id, the same path as a launch extra.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                String contentId = intent.getStringExtra("id");
                startActivity(new Intent(mActivity, MessageBeforeActivity.class).putExtra("id", contentId));
                if (type.equals("10") || type.equals("1")) {
                }
            }
        };

        registerReceiver(receiver, new IntentFilter("com.selnolin.xdrd.msg"));

        // When notifications are blocked, a dialog offers to open settings: from Lollipop on it
        // opens this app's details page, and before that the general settings screen.
        if (!NotificationManagerCompat.from(mActivity).areNotificationsEnabled()) {//没有通知权限的时候
            new Sure2DeleteDialog(mActivity, "您尚未允许通知栏消息，是否去设置开启？", new DialogCallback() {
                @Override
                public void onCallBack(int position, Object... o) {
                    Intent intent;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }
            }).showDialog();
        }
        // The version check runs last, after any message screen and notification prompt have been
        // started.
        getUp();
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);

        switch (v.getId()) {
            case R.id.ll_tab1:
                // Tapping the tab already shown returns early, so its fragment is not shown or
                // refreshed again.
                if (which == 0) return;
                which = 0;
                setTabSelection(0);
                break;
            case R.id.ll_tab2:
                // Tabs 1, 2 and 4 (zero-based) need a stored user_id; without one the login screen
                // opens and the selection and which stay unchanged.
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                    return;
                }
                if (which == 1) return;
                which = 1;
                setTabSelection(1);
                break;
            case R.id.ll_tab3:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                    return;
                }
                if (which == 2) return;
                which = 2;
                setTabSelection(2);
                break;
            case R.id.ll_tab4:
                if (which == 3) return;
                which = 3;
                setTabSelection(3);
                break;
            case R.id.ll_tab5:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                    return;
                }
                if (which == 4) return;
                which = 4;
                setTabSelection(4);
                break;
        }
    }

    /**
     * Hides each fragment that exists, so that after the switch only the one added or shown in the
     * same transaction is visible.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (fragmentFirst != null)
            transaction.hide(fragmentFirst);
        if (fragmentThird != null)
            transaction.hide(fragmentThird);
        if (fragmentSecond != null)
            transaction.hide(fragmentSecond);
        if (fragmentFourth != null)
            transaction.hide(fragmentFourth);
        if (fragmentFifth != null)
            transaction.hide(fragmentFifth);
    }

    /**
     * 根据传入的index参数来设置选中的tab页。
     */
    public void setTabSelection(int index) {
        // Each fragment is created and added on its first selection and only shown afterwards, so
        // it keeps its state across tab switches. On each later visit, tab 1 reruns
        // Fragment2.initData and tab 2 reruns Fragment3.refreshOrder.
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        unselect_img();

        switch (index) {
            case 0:
                if (fragmentFirst == null) {
                    fragmentFirst = new Fragment1();
                    transaction.add(R.id.ll_container, fragmentFirst);
                } else {
                    transaction.show(fragmentFirst);
                }
                iv_tab1.setImageResource(R.mipmap.main_s1);
                tv1.setTextColor(selectTextColor);
                break;
            case 1:
                if (fragmentSecond == null) {
                    fragmentSecond = new Fragment2();
                    transaction.add(R.id.ll_container, fragmentSecond);
                } else {
                    transaction.show(fragmentSecond);
                    fragmentSecond.initData();
                }
                iv_tab2.setImageResource(R.mipmap.main_s2);
                tv2.setTextColor(selectTextColor);
                break;
            case 2:
                if (fragmentThird == null) {
                    fragmentThird = new Fragment3();
                    transaction.add(R.id.ll_container, fragmentThird);
                } else {
                    transaction.show(fragmentThird);
                    fragmentThird.refreshOrder();
                }
                iv_tab3.setImageResource(R.mipmap.main_s3);
                tv3.setTextColor(selectTextColor);
                break;
            case 3:
                if (fragmentFourth == null) {
                    fragmentFourth = new Fragment4();
                    transaction.add(R.id.ll_container, fragmentFourth);
                } else {
                    transaction.show(fragmentFourth);
                }
                iv_tab4.setImageResource(R.mipmap.main_s4);
                tv4.setTextColor(selectTextColor);
                break;
            case 4:
                if (fragmentFifth == null) {
                    fragmentFifth = new Fragment5();
                    transaction.add(R.id.ll_container, fragmentFifth);
                } else {
                    transaction.show(fragmentFifth);
                }
                iv_tab5.setImageResource(R.mipmap.main_s5);
                tv5.setTextColor(selectTextColor);
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, in which case the change is not restored.
        transaction.commitAllowingStateLoss();
    }

    /*
     * 双击退出
     * */
    long touchTime = 0;
    /**
     * Largest gap in milliseconds between two back presses that still exits.
     */
    long waitTime = 2000;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int i = which;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            long currentTime = System.currentTimeMillis();
            // touchTime starts at 0, so the first press shows the hint. A press at 10000 ms sets
            // touchTime; another at 11500 ms is 1500 ms later and finishes, while one at 12500 ms
            // shows the hint again.
            if (currentTime - touchTime >= waitTime) {
                MyUtils.showToast(mActivity, "再按一次，退出程序");
                touchTime = currentTime;
            } else {
                finish();
            }
            // The back key is consumed here; every other key returns false without calling the
            // superclass.
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Switches tabs from outside the tab bar. Unlike onClick, it skips the login check and the
     * same-tab early return, so Fragment2 or Fragment3 refreshes even when already selected.
     */
    public void toOtherFragment(int which) {
        this.which = which;
        setTabSelection(which);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle so other classes stop reaching a destroyed instance, then
        // unregisters the receiver and the EventBus subscriber registered during creation.
        activity = null;
        unregisterReceiver(receiver);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
