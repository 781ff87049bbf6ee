/*
 * Bridges NoHttp's response events to an HttpListener while driving an optional wait dialog. The
 * constructor builds the dialog only when a context is given and isLoading is set. onStart shows
 * the dialog, onFinish closes it, and closing it by any route cancels the request. Success hands
 * the body string to the callback, and failure hands over the raw response.
 */
package com.selnolin.onecardrun.nohttp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.widget.WaitDialog;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

public class HttpResponseListener<T> implements OnResponseListener<T> {
    private HttpListener callback;
    private Request<?> mRequest;
    private WaitDialog mdialog;
    private Context context;
    private boolean isLoading;

    /**
     * @param context    context用来实例化dialog
     * @param request    请求对象
     * @param callback   回调对象
     * @param canCancel  是否允许用户取消请求
     * @param isLoading  是否显示dialog
     */
    public HttpResponseListener(Context context, Request<?> request, HttpListener callback, boolean canCancel, boolean isLoading) {
        this.mRequest = request;
        this.context = context;
        if (context != null) {
            if (isLoading){
                mdialog = new WaitDialog(context);
                mdialog.setCancelable(canCancel);
                // Fires on every dismissal, including the one onFinish triggers and the user
                // backing out when canCancel is true, so a user-closed dialog aborts the request.
                mdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mRequest.cancel();
                    }
                });
            }
        }
        this.callback = callback;
        this.isLoading = isLoading;
    }

    /**开始请求, 这里显示一个dialog*/
    @Override
    public void onStart(int what) {
        // Showing a dialog on a destroyed or finishing activity would fail, so the dialog is
        // skipped then.
        if (context instanceof Activity){
            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                return;
        }

        if (isLoading && mdialog != null && !mdialog.isShowing())
            mdialog.show();
    }

    /**请求结束, 这里关闭dialog*/
    @Override
    public void onFinish(int what) {
        if (isLoading && mdialog != null && mdialog.isShowing())
            mdialog.dismiss();
    }

    /**成功回调*/
    @Override
    public void onSucceed(int what, Response<T> response) {
        if (callback != null) {
            // The cast requires T to be String, so only String requests suit this listener; other
            // types throw ClassCastException here.
            String para = (String) response.get();
            MyUtils.log("解密后：" + para);
            callback.onSucceed(what, para);
        }
    }

    /**
     * 失败回调
     */
    @Override
    public void onFailed(int what, Response<T> response) {
        MyUtils.log("访问失败");
        if (callback != null) {
            callback.onFailed(what, (Response<String>) response);
        }
    }
}
