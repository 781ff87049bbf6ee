/*
 * Drives the account screens under Robolectric against the stub shop server. Each test starts a
 * screen, types into its fields, clicks, and then runs the main looper while waiting for toasts,
 * finishing screens or stored preferences. Local field checks show their toast right after a
 * click, because Host.click runs the looper, but answers from the server need a waitFor. Fresh
 * mobiles keep the accounts of different tests apart. Where one screen returns to another, the
 * test hands the result over with receiveResult. A WeChat sign-in is faked by swapping the share
 * API's static instance, which the @After step clears.
 */
package com.selnolin.onecardrun.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.login.BindPhoneActivity;
import com.selnolin.onecardrun.activity.login.FindPasswordActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.login.RegisterActivity;
import com.selnolin.onecardrun.utils.SpUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import shopstub.ShopServer;

/** Register, log in (password and WeChat), bind a phone and find the password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Sets a view's text as if typed. An id missing from the screen throws NullPointerException.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the last activity started (by any screen) is {@code cls}. */
    static boolean started(Activity from, Class<?> cls) {
        // peek leaves the intent queued, so Host.next can still start that screen afterwards.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
    }

    /** A private String field of a screen. */
    static String field(Object screen, String name) {
        try {
            // getDeclaredField sees only fields declared on the screen's own class, not inherited
            // ones. A value that is not a String throws ClassCastException.
            Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (String) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Asks the screen for an SMS code, waits until the countdown runs and reads the code on the mobile's phone. */
    static String getCode(Activity activity, int button, String mobile) {
        Host.click(activity, button);
        // The countdown label shows that the screen's code request went through, so waiting for it
        // comes before reading the code from the stub server.
        Host.waitFor("sms code", () -> text(activity, button).endsWith("秒后重发"));
        String code = ShopServer.smsTo(mobile);
        assertNotNull(code);
        return code;
    }

    /** Stands for a WeChat account that signs in, in place of the sign-in stand-in that always cancels. */
    static void weChatSignsIn(String openId) {
        Map<String, String> profile = new HashMap<>();
        profile.put("openid", openId);
        profile.put("screen_name", "微信" + openId);
        profile.put("profile_image_url", "http://wx.example/a.png");
        // An anonymous subclass answers both the authorisation and the profile request at once
        // with the same profile, so no WeChat app is involved.
        setShareApi(new UMShareAPI() {
            @Override
            public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
                listener.onComplete(platform, 0, profile);
            }

            @Override
            public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
                listener.onComplete(platform, 2, profile);
            }
        });
    }

    static void setShareApi(UMShareAPI api) {
        try {
            // Writes the static field instance of UMShareAPI directly through reflection; passing
            // null clears a replacement.
            Field f = UMShareAPI.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, api);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void signInStandIn() {
        // Clearing the replacement keeps a signed-in WeChat account from carrying over into the
        // next test.
        setShareApi(null);
    }

    @Test
    public void registerFromLoginThenLogsInWithTheNewAccount() {
        LoginActivity login = Host.start(LoginActivity.class);
        Host.click(login, R.id.tv_login_reg);
        // tv_login_reg makes the login screen start the register screen, which Host.next builds
        // from the queued intent.
        RegisterActivity register = Host.next(login);
        String mobile = Host.freshMobile();
        type(register, R.id.et_mobile, mobile);
        type(register, R.id.et_code, getCode(register, R.id.tv_getcode, mobile));
        type(register, R.id.et_password, "abc123");
        Host.click(register, R.id.btn_register);
        Host.waitFor("register", register::isFinishing);
        assertEquals("注册成功", Host.toast());
        // Robolectric does not return the register screen's result to login by itself, so the test
        // passes the result code and intent in. Login then signs in with the new account and
        // finishes.
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        Host.waitFor("login after register", () -> login.isFinishing());
        assertEquals(mobile, SpUtils.getString(login, "mobile", ""));
        assertTrue(!SpUtils.getString(login, "user_id", "").isEmpty());
    }

    @Test
    public void registerChecksItsFieldsAndShowsTheServersRefusal() {
        RegisterActivity register = Host.start(RegisterActivity.class);
        Host.click(register, R.id.tv_getcode);
        assertEquals("请输入手机号~", Host.toast());
        // Ten digits starting with 2 fail the local format check before anything reaches the
        // server.
        type(register, R.id.et_mobile, "2380013800");
        Host.click(register, R.id.btn_register);
        assertEquals("请输入正确的手机号~", Host.toast());
        type(register, R.id.et_mobile, "13800138000");
        Host.click(register, R.id.btn_register);
        // A well-formed number with no code requested yet is refused on the screen.
        assertEquals("请先获取手机验证码~", Host.toast());
        Host.click(register, R.id.tv_getcode);
        // The stub server already holds 13800138000, so its refusal of the code request arrives
        // later and needs waiting for.
        Host.waitForToast("该手机号已注册");

        String mobile = Host.freshMobile();
        type(register, R.id.et_mobile, mobile);
        String code = getCode(register, R.id.tv_getcode, mobile);
        Host.click(register, R.id.btn_register);
        assertEquals("请输入验证码~", Host.toast());
        // A code with an extra leading x passes every local check and is refused only by the
        // server at the end.
        type(register, R.id.et_code, "x" + code);
        type(register, R.id.et_password, "12345");
        Host.click(register, R.id.btn_register);
        assertEquals("密码最少为6位~", Host.toast());
        type(register, R.id.et_password, "123456");
        // iv_check toggles agreement to the terms: this click turns it off, and the next one turns
        // it back on.
        Host.click(register, R.id.iv_check);
        Host.click(register, R.id.btn_register);
        assertEquals("请先同意通《服务协议》", Host.toast());
        Host.click(register, R.id.iv_check);
        Host.click(register, R.id.btn_register);
        Host.waitForToast("验证码错误");
        assertTrue(!register.isFinishing());
    }

    @Test
    public void knownUserLogsInFromTheMineTabAndItsTabsOpen() {
        // Host.newUser registers straight through the server, so only the login goes through the
        // screens.
        String mobile = Host.newUser();
        MainActivity main = Host.start(MainActivity.class);
        // Tapping the mine tab while logged out opens the login screen.
        Host.click(main, R.id.ll_tab5);
        LoginActivity login = Host.next(main);
        type(login, R.id.et_mobile, mobile);
        type(login, R.id.et_password, "123456");
        Host.click(login, R.id.btn_login);
        Host.waitFor("login", login::isFinishing);
        Host.click(main, R.id.ll_tab5);
        // which is the zero-based tab index: the fifth tab is 4 and the third is 2.
        assertEquals(4, main.which);
        // The mine tab shows 用户 followed by the mobile's last four digits, so 13900000003 gives
        // 用户0003.
        Host.waitForText(main, "用户" + mobile.substring(7));
        Host.click(main, R.id.ll_tab3);
        assertEquals(2, main.which);
    }

    @Test
    public void loginChecksItsFieldsAndShowsAWrongPassword() {
        LoginActivity login = Host.start(LoginActivity.class);
        Host.click(login, R.id.btn_login);
        assertEquals("请输入手机号码~", Host.toast());
        // Ten digits are caught by the local format check.
        type(login, R.id.et_mobile, "1380013800");
        Host.click(login, R.id.btn_login);
        assertEquals("请输入正确手机号码~", Host.toast());
        type(login, R.id.et_mobile, "13800138000");
        Host.click(login, R.id.btn_login);
        assertEquals("请输入密码", Host.toast());
        // 13800138000 exists on the stub server, so the server refuses the wrong password and no
        // user_id is stored.
        type(login, R.id.et_password, "654321");
        Host.click(login, R.id.btn_login);
        Host.waitForToast("账号或密码错误");
        assertTrue(!login.isFinishing());
        assertEquals("", SpUtils.getString(login, "user_id", ""));
    }

    @Test
    public void smsCodeLoginAsksForTheCodeAndLogsInWithIt() {
        String mobile = Host.newUser();
        LoginActivity login = Host.start(LoginActivity.class);
        // ll_mobile_login switches the login screen from password entry to SMS-code entry.
        Host.click(login, R.id.ll_mobile_login);
        type(login, R.id.et_mobile, mobile);
        Host.click(login, R.id.btn_login);
        assertEquals("请先获取手机验证码~", Host.toast());
        String code = getCode(login, R.id.tv_login_yzm, mobile);
        // A digit added in front of the real code passes the local checks, but the server rejects
        // it. Retrying with the right code on the same screen then logs in.
        type(login, R.id.et_code, "1" + code);
        Host.click(login, R.id.btn_login);
        Host.waitForToast("验证码错误");
        type(login, R.id.et_code, code);
        Host.click(login, R.id.btn_login);
        Host.waitFor("login by sms code", login::isFinishing);
        assertEquals(mobile, SpUtils.getString(login, "mobile", ""));
    }

    @Test
    public void weChatIsHiddenWithoutWeChatAndItsSignInStandInCancels() {
        LoginActivity login = Host.start(LoginActivity.class);
        // No WeChat package is installed in this test, so the third-party login row stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.ll_layout_third).getVisibility());
        // performClick still fires on a hidden view. With no replacement set, the sign-in ends in
        // the cancel toast.
        Host.click(login, R.id.ll_wx);
        assertEquals("取消授权", Host.toast());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void weChatAccountWithoutPhoneBindsOneAndLogsIn() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm makes the login screen show the WeChat row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // A fresh open id has no phone bound on the server, so this WeChat login must go through
        // the bind screen.
        weChatSignsIn("wx" + Host.freshMobile());
        LoginActivity login = Host.start(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_layout_third).getVisibility());
        Host.click(login, R.id.ll_wx);
        // The bind screen starts only after the sign-in and the server's reply, so the test waits
        // on the queued intent without consuming it.
        Host.waitFor("bind phone", () -> started(login, BindPhoneActivity.class));
        BindPhoneActivity bind = Host.next(login);
        String mobile = Host.freshMobile();
        type(bind, R.id.et_mobile, mobile);
        type(bind, R.id.et_code, getCode(bind, R.id.tv_getcode, mobile));
        Host.click(bind, R.id.btn_register);
        Host.waitFor("bind", bind::isFinishing);
        assertEquals("绑定成功", Host.toast());
        // As with register, the bind screen's result is handed to login by hand. Login then
        // completes the WeChat login and finishes.
        shadowOf(login).receiveResult(new Intent(login, BindPhoneActivity.class), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        Host.waitFor("login after bind", login::isFinishing);
        assertEquals(mobile, SpUtils.getString(login, "mobile", ""));
        // After the WeChat login, the keys user_id2 and user_id hold the same value.
        assertEquals(SpUtils.getString(login, "user_id2", ""), SpUtils.getString(login, "user_id", ""));
    }

    @Test
    public void bindPhoneChecksItsFieldsAndShowsTheServersRefusal() {
        BindPhoneActivity bind = Host.start(BindPhoneActivity.class);
        // Twelve digits fail the format check before any code is requested.
        type(bind, R.id.et_mobile, "138001380001");
        Host.click(bind, R.id.tv_getcode);
        assertEquals("请输入正确的手机号~", Host.toast());
        // A registered mobile lets the code request succeed, so the final refusal comes from the
        // missing WeChat login and not from the number.
        String mobile = Host.newUser();
        type(bind, R.id.et_mobile, mobile);
        Host.click(bind, R.id.btn_register);
        assertEquals("请先获取手机验证码~", Host.toast());
        String code = getCode(bind, R.id.tv_getcode, mobile);
        Host.click(bind, R.id.btn_register);
        assertEquals("请输入验证码~", Host.toast());
        type(bind, R.id.et_code, code);
        // Because no WeChat login is pending, the server answers with a request to log in first,
        // and the bind screen stays open.
        Host.click(bind, R.id.btn_register); // no pending WeChat login behind this screen
        Host.waitForToast("请先登录");
        assertTrue(!bind.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetBySmsAndTheNewOneLogsIn() {
        String mobile = Host.newUser();
        LoginActivity login = Host.start(LoginActivity.class);
        Host.click(login, R.id.tv_login_miss_pwd);
        FindPasswordActivity find = Host.next(login);
        type(find, R.id.et_findPwd_phone, mobile);
        type(find, R.id.et_findPwd_yzm, getCode(find, R.id.tv_findPwd_yzm, mobile));
        type(find, R.id.et_findPwd_password, "new789");
        type(find, R.id.et_findPwd_surepwd, "new789");
        Host.click(find, R.id.btn_findPwd);
        Host.waitFor("reset", find::isFinishing);
        // The reset screen finishes back onto the same login screen, which is still open to take
        // the new password.
        assertEquals("成功找回密码，请重新登录", Host.toast());
        type(login, R.id.et_mobile, mobile);
        type(login, R.id.et_password, "new789");
        Host.click(login, R.id.btn_login);
        Host.waitFor("login with the new password", login::isFinishing);
    }

    @Test
    public void findPasswordChecksItsFieldsAndShowsTheServersRefusal() {
        FindPasswordActivity find = Host.start(FindPasswordActivity.class);
        Host.click(find, R.id.tv_findPwd_yzm);
        assertEquals("请输入手机号码!", Host.toast());
        type(find, R.id.et_findPwd_phone, "12345");
        Host.click(find, R.id.tv_findPwd_yzm);
        assertEquals("手机号码格式错误!", Host.toast());
        // A fresh mobile has no account, so the server refuses the code request.
        type(find, R.id.et_findPwd_phone, Host.freshMobile());
        Host.click(find, R.id.tv_findPwd_yzm);
        Host.waitForToast("该手机号未注册");

        String mobile = Host.newUser();
        type(find, R.id.et_findPwd_phone, mobile);
        String code = getCode(find, R.id.tv_findPwd_yzm, mobile);
        Host.click(find, R.id.btn_findPwd);
        assertEquals("请输入验证码", Host.toast());
        type(find, R.id.et_findPwd_yzm, "0" + code);
        // Switching to a different number after the code was sent is caught on the screen itself:
        // the toast comes at once, with no wait for the server.
        type(find, R.id.et_findPwd_phone, Host.newUser());
        Host.click(find, R.id.btn_findPwd);
        assertEquals("手机号与验证码不匹配", Host.toast());
        type(find, R.id.et_findPwd_phone, mobile);
        Host.click(find, R.id.btn_findPwd);
        assertEquals("请输入新密码", Host.toast());
        type(find, R.id.et_findPwd_password, "12345");
        Host.click(find, R.id.btn_findPwd);
        // Five characters fall below the 6-to-18-character range the screen accepts.
        assertEquals("请输入6-18位密码", Host.toast());
        type(find, R.id.et_findPwd_password, "new789");
        type(find, R.id.et_findPwd_surepwd, "new780");
        Host.click(find, R.id.btn_findPwd);
        assertEquals("两次输入的密码不一致", Host.toast());
        type(find, R.id.et_findPwd_surepwd, "new789");
        Host.click(find, R.id.btn_findPwd);
        // With every local check passed, the code prefixed with 0 is refused by the server, and
        // the screen stays open.
        Host.waitForToast("验证码错误");
        assertTrue(!find.isFinishing());
    }
}
