package com.selnolin.onecardrun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.utils.SpUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import shopstub.ShopServer;

/** Robolectric's part as the app's host: starts screens as Android does, runs the main looper, reads screens. */
public final class Host {
    static {
        ShopServer.startOnce(); // sets onecardrun.ip before Api loads
    }

    private Host() {
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** A mobile number no account has yet (counted JVM-wide: a test's own @Config loads Host again). */
    public static String freshMobile() {
        int mobiles = Integer.getInteger("host.mobiles", 0);
        System.setProperty("host.mobiles", String.valueOf(mobiles + 1));
        return String.format("139%08d", mobiles);
    }

    /** A new account on the shop server, made the way the register screen makes one; its password is 123456. */
    public static String newUser() {
        String mobile = freshMobile();
        call(Api.getSmsCode, "mobile=" + mobile + "&useType=REG");
        call(Api.registerAccount, "telephone=" + mobile + "&password=123456&smsCode=" + ShopServer.smsTo(mobile));
        return mobile;
    }

    /** Logs in through the login screen. */
    public static void logIn(String mobile) {
        LoginActivity login = start(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_mobile)).setText(mobile);
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        click(login, R.id.btn_login);
        waitFor("login of " + mobile, () -> login.isFinishing()
                && !SpUtils.getString(login, "user_id", "").isEmpty());
    }

    /** A form POST straight to the shop server as the logged-in user (if any), for setting up what a test needs. */
    public static JSONObject call(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Authorization", SpUtils.getString(RuntimeEnvironment.getApplication(), "user_id", ""));
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked for last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger pulling the view down (dy > 0) or up (dy < 0), then the screens' one-second delay. */
    public static void drag(View v, float dy) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f, dy);
        idleFor(1000);
    }

    /** A finger tapping the middle of the view, as the window hands the touch down to whichever view takes it. */
    public static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        idle();
    }

    private static void touch(View v, float x, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while requests to the stub server come back. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the app has no request to the shop server in flight and no answer left to handle. */
    public static void settle() {
        Set<?> active = ReflectionHelpers.getField(ReflectionHelpers.getField(CallServer.getRequestInstance(), "requestQueue"), "active");
        waitFor("the app's requests", () -> active.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    public static void waitForText(Activity activity, String text) {
        waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> screen(activity).contains(text));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** The activity's name and the texts a person sees on it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public static String texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return out.toString();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }
}
