/*
 * A confirm box with both buttons asking whether to delete the address.
 */
package com.selnolin.onecardrun.dialog;

import android.content.Context;

public class Sure2DeleteAddressDialog extends Sure2DeleteDialog {
    public Sure2DeleteAddressDialog(Context context, DialogCallback callback) {
        super(context, "确定删除该地址？", callback);
    }
}
