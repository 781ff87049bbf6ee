/*
 * Splash screen that gates entry on a one-time protocol consent, then routes the user after a
 * one-second pause. initViews either shows ProtocolDialog and stores consent on acceptance, or
 * goes straight to the delayed step. Both paths end in next(), which registers the push alias,
 * opens the guide or main screen and finishes itself. mActivity must be set in
 * onCreateThisActivity before initViews runs, because the preferences lookup and the dialog use
 * it.
 */
package com.selnolin.onecardrun.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.ProtocolDialog;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.TimeUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class WelcomeActivity extends BaseActivity {

    private WelcomeActivity mActivity;

    TextView tvTimer;
    private SharedPreferences sp;
    private Timer timer;
    private TimeUtils time;


    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_welcome);

        tvTimer = (TextView) findViewById(R.id.tv_timer);
        mActivity = this;
    }

    @Override
    public void initViews() {

        sp = mActivity.getSharedPreferences("just_protocol", MODE_PRIVATE);

        // An empty or absent PROTOCOL value means consent was never given; once it holds "1" the
        // dialog is skipped on every later launch.
        if (TextUtils.isEmpty(sp.getString("PROTOCOL", ""))) {
            new ProtocolDialog(mActivity, new DialogCallback() {
                @Override
                public void onCallBack(int which, Object... params) {
                    // Only which == 1 counts as acceptance; any other choice closes the splash
                    // without storing consent, so the dialog appears again on the next launch.
                    if (which == 1) {
                        sp.edit().putString("PROTOCOL", "1").apply();
                        MyApplication.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        }, 1000);
                    } else {
                        finish();
                    }
                }
            }).showDialog();
        } else {
            MyApplication.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            }, 1000);
        }
    }

    @Override
    public void initData() {

    }

    private void next() {
        //判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
        SharedPreferences preferences = getSharedPreferences("FIRSTOPEN_KEY_SP2", MODE_PRIVATE);
        String guide = preferences.getString("something", "");

        //将用户id当做Alias进行推送
        Set<String> tokenSet = new HashSet<>();
        tokenSet.add(SpUtils.getString(mActivity, "user_id", ""));
        // The stored user_id, or "" when none is saved, is used both as the alias and as the
        // single tag; the callback ignores the result.
        JPushInterface.setAliasAndTags(getApplicationContext(), SpUtils.getString(mActivity, "user_id", ""), tokenSet, new TagAliasCallback() {
            @Override
            public void gotResult(int i, String s, Set<String> set) {

            }
        });

        // An empty value under "something" in FIRSTOPEN_KEY_SP2 routes to GuideActivity; this
        // class only reads that key and never writes it.
        if (TextUtils.isEmpty(guide)) {
            startActivity(new Intent(mActivity, GuideActivity.class));
        } else {
            String uid = SpUtils.getString(mActivity, "user_id", "");
            startActivity(new Intent(mActivity, MainActivity.class));
        }
        // Finishing keeps the splash out of the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
