// Stand-in for NoHttp's entry point: a small HttpURLConnection client.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {
    private static Context context;

    public static void initialize(Context context) {
        NoHttp.context = context.getApplicationContext();
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method);
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }

    /**
     * The returned queue has no methods and downloads nothing, unlike NoHttp's.
     */
    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }
}
