/*
 * A confirm box with both buttons asking whether to cancel the order.
 */
package com.selnolin.onecardrun.dialog;

import android.content.Context;

public class Sure2CancelOrderDialog extends Sure2DeleteDialog {
    public Sure2CancelOrderDialog(Context context, DialogCallback callback) {
        super(context, "确定取消该订单？", callback);
    }
}
