/*
 * Builds an update prompt in code: the version in the title, the release notes, and an update
 * button that opens the download link in another app. A forced update cannot be cancelled and has
 * no "later" button. Tapping update dismisses the dialog and then reports 1 to the callback, so
 * setCallBack must be called before the user can tap it.
 */
package com.selnolin.onecardrun.utils.verison;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.MyUtils;

public class VersupdateDialog extends Dialog {

    private DialogCallback callBack;

    public VersupdateDialog(Context context, String verNo, String url, boolean force, String content) {
        super(context);
        setTitle("发现新版本 v" + verNo);
        setCancelable(!force);
        int pad = MyUtils.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView tvContent = new TextView(context);
        tvContent.setText(content);
        root.addView(tvContent);
        LinearLayout buttons = new LinearLayout(context);
        root.addView(buttons);
        if (!force) {
            Button later = new Button(context);
            later.setText("以后再说");
            later.setOnClickListener(v -> dismiss());
            // Zero width with weight 1 lets the buttons share the row equally.
            buttons.addView(later, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        Button update = new Button(context);
        update.setText("立即更新");
        update.setOnClickListener(v -> {
            // A link that does not start with "http" (this test also covers https) is taken as a
            // path on Api.IP, so "/app.apk" becomes Api.IP + "/app.apk".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("http") ? url : Api.IP + url));
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            dismiss();
            callBack.onCallBack(1);
        });
        buttons.addView(update, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        setContentView(root);
    }

    public VersupdateDialog setCallBack(DialogCallback callBack) {
        this.callBack = callBack;
        return this;
    }
}
