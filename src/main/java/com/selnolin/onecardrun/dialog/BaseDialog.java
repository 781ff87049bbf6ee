package com.selnolin.onecardrun.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The Dialog is built by initDialog on the first showDialog, unless a subclass builds it earlier.
 */
public abstract class BaseDialog {

    protected Context context;
    public Dialog dialog;

    public BaseDialog(Context context) {
        this.context = context;
    }

    public abstract Dialog initDialog(Context context);

    /** A full-width dialog with a transparent window: the view draws its own background. */
    public Dialog initMatchDialog(View view, Context context, int gravity, int animStyle) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(gravity);
        window.setWindowAnimations(animStyle);
        return dialog;
    }

    public void showDialog() {
        if (dialog == null)
            dialog = initDialog(context);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}
