/*
 * Runs a resend countdown on a TextView. While it runs, the view is disabled and shows the whole
 * seconds left. On finish it is enabled again with a retry label. Call start() to begin.
 */
package com.selnolin.onecardrun.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

public class TimeCount extends CountDownTimer {

    private final TextView button;

    public TimeCount(Context context, long millisInFuture, long countDownInterval, TextView button, boolean unused) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setEnabled(false);
        // Integer division rounds down: 59999 ms left shows 59.
        button.setText(millisUntilFinished / 1000 + "秒后重发");
        button.setTextColor(Color.parseColor("#888888"));
    }

    @Override
    public void onFinish() {
        button.setText("重新获取");
        button.setEnabled(true);
        button.setTextColor(Color.parseColor("#e5710e"));
    }
}
