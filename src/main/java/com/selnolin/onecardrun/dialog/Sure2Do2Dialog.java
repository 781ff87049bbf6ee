/*
 * A confirm box with a caller-given title and content and both buttons; an empty title is hidden.
 */
package com.selnolin.onecardrun.dialog;

import android.content.Context;

public class Sure2Do2Dialog extends Sure2DeleteDialog {
    public Sure2Do2Dialog(Context context, DialogCallback callback, String title, String content) {
        super(context, title, content, callback, false);
    }
}
