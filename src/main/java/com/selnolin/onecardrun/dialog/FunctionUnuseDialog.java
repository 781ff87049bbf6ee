package com.selnolin.onecardrun.dialog;

import android.content.Context;

/** A notice with one 确定 button; callback may be null. */
public class FunctionUnuseDialog extends Sure2DeleteDialog {
    public FunctionUnuseDialog(Context context, DialogCallback callback) {
        super(context, "", "该功能暂未开放，敬请期待！", callback, true);
    }
}
