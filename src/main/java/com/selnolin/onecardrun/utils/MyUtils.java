/*
 * Small static helpers: logging under the "onecardrun" tag, short toasts, dp-to-pixel conversion,
 * fixed-decimal formatting, the application context, the screen width and hiding the keyboard.
 */
package com.selnolin.onecardrun.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selnolin.onecardrun.application.MyApplication;

import java.util.Locale;

public class MyUtils {

    public static void log(Object msg) {
        Log.i("onecardrun", String.valueOf(msg));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: 10dp at density 2.75
        // gives 27.5 + 0.5 = 28px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String get1Point(float f) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f", f);
    }

    public static String get2Point(float f) {
        return String.format(Locale.US, "%.2f", f);
    }

    public static String get2Point(String s) {
        // Text that is not a number throws NumberFormatException, and null throws
        // NullPointerException.
        return String.format(Locale.US, "%.2f", Double.parseDouble(s));
    }

    public static Context getContext() {
        // This is null until MyApplication.onCreate has run.
        return MyApplication.mApplication;
    }

    public static int getWindowWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
