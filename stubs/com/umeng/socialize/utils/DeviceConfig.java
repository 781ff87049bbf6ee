// Stand-in for Umeng social's DeviceConfig: the application context (MyApplication sets it).
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {
    public static Context context;
}
