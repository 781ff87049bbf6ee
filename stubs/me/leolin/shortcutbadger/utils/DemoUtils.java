// Stand-in for the app's badge helper: hands the count on to ShortcutBadger.
package me.leolin.shortcutbadger.utils;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class DemoUtils {
    public static void show(Context context, int count) {
        if (count > 0) ShortcutBadger.applyCount(context, count);
        else ShortcutBadger.removeCount(context);
    }
}
