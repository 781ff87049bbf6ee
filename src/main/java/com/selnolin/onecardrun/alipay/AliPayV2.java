/*
 * Runs an Alipay payment through the SDK's PayTask and reports the outcome to a listener. payV2
 * starts a worker thread that blocks on the payment call, then posts the result map as a message
 * to mHandler. mHandler turns that message into a success or failure callback. Set the listener
 * before calling payV2, because a result that arrives while the listener is null is dropped.
 */
package com.selnolin.onecardrun.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public final class AliPayV2 {

    private static final int SDK_PAY_FLAG = 1;

    private Activity mActivity = null;

    public interface OnAliPayV2ResultListener {
        void aliPayV2Success();
        void aliPayV2Failed();
    }

    private OnAliPayV2ResultListener onAliPayV2ResultListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AliPayV2. That
     * thread must therefore have a Looper, and the callbacks run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Log.e("TAG","支付返回码："+resultStatus);
                    Log.e("TAG","支付结果："+payResult.getResult());
                    Log.e("TAG","支付返回："+payResult.getMemo());
                    // Only the status "9000" counts as success. Any other status, or a missing
                    // one, goes to aliPayV2Failed.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (onAliPayV2ResultListener != null) {
                            onAliPayV2ResultListener.aliPayV2Success();
                        }
                    } else {
                        if (onAliPayV2ResultListener != null) {
                            onAliPayV2ResultListener.aliPayV2Failed();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public AliPayV2(Activity activity) {
        mActivity = activity;
    }

    /**
     * 发起支付宝支付，结果通过监听器回调
     */
    public void payV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // This call blocks until the payment flow ends, which is why it runs on its own
                // thread rather than the caller's.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void setOnAliPayV2ResultListener(OnAliPayV2ResultListener onAliPayV2ResultListener) {
        this.onAliPayV2ResultListener = onAliPayV2ResultListener;
    }
}
