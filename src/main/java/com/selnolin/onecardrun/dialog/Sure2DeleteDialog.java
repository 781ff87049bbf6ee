/*
 * Builds a centered, full-width confirm box from base_dialog_confirm with an optional title, the
 * message, 取消 and 确定. BaseDialog.showDialog calls initDialog on the first show, so the view is
 * inflated lazily and then reused.
 */
package com.selnolin.onecardrun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;

/**
 * A confirm box. Only 确定 calls back, with position 1; 取消 just closes it.
 */
public class Sure2DeleteDialog extends BaseDialog {

    private String title, msg;
    private DialogCallback callback;
    private boolean noCancel;

    public Sure2DeleteDialog(Context context, String msg, DialogCallback callback) {
        this(context, "", msg, callback, false);
    }

    /**
     * This constructor is package-private, so only classes in this package, such as the one-button
     * notice, can set a title or hide 取消.
     */
    Sure2DeleteDialog(Context context, String title, String msg, DialogCallback callback, boolean noCancel) {
        super(context);
        this.title = title;
        this.msg = msg;
        this.callback = callback;
        this.noCancel = noCancel;
    }

    @Override
    public Dialog initDialog(Context context) {
        View view = View.inflate(context, R.layout.base_dialog_confirm, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(title);
        // A null or empty title is hidden rather than shown as a blank row.
        tv_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_content)).setText(msg);
        View cancel = view.findViewById(R.id.tv_cancel);
        cancel.setVisibility(noCancel ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> dismissDialog());
        view.findViewById(R.id.tv_sure).setOnClickListener(v -> {
            // The box is dismissed before the callback runs. With a null callback, 确定 just closes
            // the box like 取消.
            dismissDialog();
            if (callback != null)
                callback.onCallBack(1);
        });
        return initMatchDialog(view, context, Gravity.CENTER, android.R.style.Animation_Dialog);
    }
}
