/*
 * Keeps process-wide state in static fields. onCreate publishes the instance, a main-thread
 * Handler, the saved "uid" (default "0") and a default city, then initializes NoHttp and JPush.
 * Code that reads these statics sees them set only after onCreate.
 */
package com.selnolin.onecardrun.application;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.selnolin.onecardrun.utils.SpUtils;
import com.umeng.socialize.utils.DeviceConfig;
import com.yanzhenjie.nohttp.NoHttp;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static Handler handler;
    public static String uId;
    public static MyApplication mApplication;
    public static String city;
    public static double latitude, longitude;

    /**
     * BaseActivity adds each screen here in onCreate and removes it in onDestroy.
     */
    public List<Activity> list_activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        handler = new Handler(Looper.getMainLooper());
        uId = SpUtils.getString(this, "uid", "0");
        city = "深圳市";
        NoHttp.initialize(this);
        JPushInterface.init(this);
        DeviceConfig.context = this;
    }
}
