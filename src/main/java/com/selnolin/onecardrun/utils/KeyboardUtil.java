/*
 * Pads a view's bottom by the soft keyboard's height so its content stays above the keyboard. The
 * check runs on every global layout, and the listener stays attached.
 */
package com.selnolin.onecardrun.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class KeyboardUtil {

    public KeyboardUtil(Activity activity, final View root) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int height = root.getRootView().getHeight();
            int diff = height - r.bottom;
            // Only a gap larger than a quarter of the window height counts as the keyboard, which
            // keeps small gaps from padding the view. Example: a 2000px window with its visible
            // bottom at 1200 gets 800px of padding.
            int bottom = diff > height / 4 ? diff : 0;
            // Setting padding triggers another layout and this listener again, so padding is
            // changed only when the value differs.
            if (root.getPaddingBottom() != bottom) {
                root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottom);
            }
        });
    }
}
