/*
 * Static helpers for screens: opening the dialer, hiding the keyboard, measuring and clearing the
 * internal and external cache folders, reading version data, checking phone numbers, padding
 * badges, spacing TabLayout indicators and showing toasts. Cache size and cleanup walk the folder
 * trees recursively.
 */
package com.selnolin.onecardrun.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public class AtyUtils {

    public static void callPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. ACTION_DIAL
        // opens the dialer with the number filled in and does not place the call.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void closeSoftInput(Activity activity) {
        MyUtils.hideKeyboard(activity);
    }

    public static String getTotalCacheSize(Context context) throws Exception {
        // getExternalCacheDir can return null when external storage is unavailable; getFolderSize
        // counts that as 0.
        double size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        // Below 1024 the raw double is printed, so 512 bytes gives "512.0Byte".
        if (size < 1024) {
            return size + "Byte";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        int i = -1;
        // Divides by 1024 until the value is under 1024 or the unit is TB, with i as the unit
        // index. Example: 3145728 bytes becomes 3072 (i=0), then 3.0 (i=1), giving "3.00MB".
        // Larger sizes stay in TB, so 2048 TB prints "2048.00TB".
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", size, units[i]);
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for an unreadable folder or on an I/O error, and such folders
        // count as 0.
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteContents(f);
                // Children are deleted before their folder, and failed deletes are ignored. The
                // cache roots themselves are kept because only their contents are removed.
                f.delete();
            }
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Missing package info gives 0 here and "" in getVersionName.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static boolean isMobile(String mobile) {
        // Requires the whole string to be a 1 followed by exactly ten digits; spaces, dashes or a
        // country prefix fail.
        return mobile != null && mobile.matches("1\\d{10}");
    }

    public static void setOvalPadding(Context context, TextView tv, int count) {
        // Counts above 9 get 4dp side padding so the wider text fits; single digits get none.
        int h = MyUtils.dip2px(context, count > 9 ? 4 : 0);
        tv.setPadding(h, tv.getPaddingTop(), h, tv.getPaddingBottom());
    }

    public static void setTabLayoutIndicator(TabLayout tabs, int leftDip, int rightDip) {
        try {
            // Reads the private slidingTabIndicator field by reflection, and each child is cast to
            // LinearLayout.LayoutParams. If either step fails, the exception is printed and the
            // tabs stay as they were.
            Field field = TabLayout.class.getDeclaredField("slidingTabIndicator");
            field.setAccessible(true);
            ViewGroup strip = (ViewGroup) field.get(tabs);
            int left = MyUtils.dip2px(tabs.getContext(), leftDip);
            int right = MyUtils.dip2px(tabs.getContext(), rightDip);
            for (int i = 0; i < strip.getChildCount(); i++) {
                View child = strip.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showShort(Context context, String msg, boolean center) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        // center true places the toast in the middle of the screen, with no offset.
        toast.show();
    }
}
