/*
 * Builds a centered dialog whose message embeds two tappable document titles and reports the
 * user's choice through a callback. initDialog inflates the layout, builds the message around the
 * app name, adds click and color spans to both titles, and routes the cancel and confirm views to
 * onClick. A title tap opens RegistProtocolActivity with extra type 0 or 1. Cancel and confirm
 * dismiss the dialog and pass 0 or 1 to the callback, which may be null.
 */
package com.selnolin.onecardrun.domin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.RegistProtocolActivity;
import com.selnolin.onecardrun.dialog.BaseDialog;
import com.selnolin.onecardrun.dialog.DialogCallback;

/**
 * 定义协议的弹窗
 */
public class ProtocolDialog extends BaseDialog implements View.OnClickListener {

    private String appName;
    private DialogCallback callback;

    public ProtocolDialog(Context context, DialogCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public Dialog initDialog(final Context context) {
        View view = View.inflate(context, R.layout.dialog_protocol, null);
        appName = context.getResources().getString(R.string.app_name);

        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setHighlightColor(Color.TRANSPARENT);        //设置点击后的颜色为透明
        // Without a link movement method the clickable spans never receive taps.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());

        String text = "　　欢迎使用" + appName + "！" + appName + "非常重视您的隐私和个人信息保护，在您使用" + appName + "前，请认真阅读";
        String end = "，您同意并接受全部条款后方可开始使用" + appName + "。";
        SpannableString sp = new SpannableString(text + "《用户协议》及《隐私政策》" + end);

        //《用户协议》与《隐私政策》各占6个字符，中间隔一个“及”
        int start_u = text.length();
        int end_u = text.length() + 6;

        // Indexes are end-exclusive: if text is 40 chars, the first title spans 40 to 46, 及 is at
        // 46, and the second spans 47 to 53.
        int start_p = end_u + 1;
        int end_p = start_p + 6;

        //给一部分文字增加可点击
        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // The superclass applies the link color and underline; only the underline is
                // removed afterwards.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);       //不显示下划线
            }

            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context, RegistProtocolActivity.class)
                        .putExtra("type", 0));
            }
        }, start_u, end_u, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Both titles get the same opaque ARGB color over exactly their clickable ranges.
        sp.setSpan(new ForegroundColorSpan(0xff1770ff), start_u, end_u, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);       //不显示下划线
            }

            @Override
            public void onClick(View widget) {
                context.startActivity(new Intent(context, RegistProtocolActivity.class)
                        .putExtra("type", 1));
            }
        }, start_p, end_p, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(0xff1770ff), start_p, end_p, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_content.setText(sp);

        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_sure).setOnClickListener(this);

        // Hands the view to the base class to build a centered dialog with the platform
        // input-method animation.
        return initMatchDialog(view, context, Gravity.CENTER, android.R.style.Animation_InputMethod);
    }

    //空的点击事件
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    @Override
    public void onClick(View v) {
        // Dismissal comes first, so the dialog closes even when the callback is null.
        dismissDialog();

        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel reports 0, confirm reports 1.
                if (callback != null)
                    callback.onCallBack(0);
                break;

            case R.id.tv_sure:
                if (callback != null)
                    callback.onCallBack(1);
                break;
        }
    }
}
