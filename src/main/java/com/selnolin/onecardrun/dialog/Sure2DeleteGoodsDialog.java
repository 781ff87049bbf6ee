/*
 * A confirm box with both buttons asking whether to delete the selected goods.
 */
package com.selnolin.onecardrun.dialog;

import android.content.Context;

public class Sure2DeleteGoodsDialog extends Sure2DeleteDialog {
    public Sure2DeleteGoodsDialog(Context context, DialogCallback callback) {
        super(context, "确定删除选中的商品？", callback);
    }
}
