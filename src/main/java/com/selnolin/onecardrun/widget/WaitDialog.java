package com.selnolin.onecardrun.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while a request runs. A dialog needs an activity window: given any other context
 * it never shows.
 */
public class WaitDialog extends Dialog {

    private final boolean inActivity;

    public WaitDialog(Context context) {
        super(context);
        inActivity = context instanceof Activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void show() {
        if (inActivity)
            super.show();
    }
}
