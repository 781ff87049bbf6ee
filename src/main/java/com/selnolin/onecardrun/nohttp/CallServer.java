/*
 * Wraps a single app-wide NoHttp request queue and a separate shared download queue. Callers
 * obtain the instance through getRequestInstance and enqueue requests with add, which wraps their
 * HttpListener in an HttpResponseListener that manages the loading dialog. Cancelling and stopping
 * go through the same queue.
 */
package com.selnolin.onecardrun.nohttp;

import android.content.Context;

import com.selnolin.onecardrun.utils.MyUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.tools.MultiValueMap;

import java.util.Set;

public class CallServer {

    private static CallServer callServer;

    public static DownloadQueue getDownloadInstance() {
        if (downloadQueue == null)
            downloadQueue = NoHttp.newDownloadQueue();
        return downloadQueue;
    }

    private RequestQueue requestQueue;

    //下载队列，全局共用
    private static DownloadQueue downloadQueue;

    private CallServer() {
        requestQueue = NoHttp.newRequestQueue();
    }

    public static synchronized CallServer getRequestInstance() {
        if (callServer == null) {
            callServer = new CallServer();
        }
        return callServer;
    }

    /**
     * Always enqueues with what 0 and a cancelable dialog, so callers sharing one listener cannot
     * tell responses apart by what; use the other overload for that.
     */
    public <T> void add(Context context, Request<T> request, HttpListener callback, boolean isLoading) {
        MultiValueMap map = request.getParamKeyValues();
        Set<String> keys = map.keySet();
        // Logging sits in a try block so that a logging failure cannot stop the request from being
        // enqueued.
        try {
            MyUtils.log("url:::\n" + request.url());
            // 只记录参数名，不记录请求头和参数值（可能含有令牌或密码）
            for (String s : keys) {
                MyUtils.log(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestQueue.add(0, request, new HttpResponseListener<T>(context, request, callback, true, isLoading));
    }

    public <T> void add(Context context, int what, Request<T> request, HttpListener callback, boolean isCancelable, boolean isLoading) {
        requestQueue.add(what, request, new HttpResponseListener<T>(context, request, callback, isCancelable, isLoading));
    }

    public void cancelBySign(Object sign) {
        requestQueue.cancelBySign(sign);
    }

    public void cancelAll() {
        requestQueue.cancelAll();
    }

    public void stopAll() {
        requestQueue.stop();
    }

}
