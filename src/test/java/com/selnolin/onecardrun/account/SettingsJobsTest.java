/*
 * Robolectric tests of the settings screen reached from the Mine tab: cache size and clearing, the
 * version check and download, changing the password, the agreement pages, the hotline call, WeChat
 * binding and logout. Tests that need a login reach SettingActivity through settings(), which logs
 * in a new user, opens Mine and keeps the MainActivity in main for later checks. The other tests
 * start SettingActivity directly. Dialogs and views are read and pressed through Host helpers and
 * the local clickText search. The share API set by LoginJobsTest is reset after every test.
 */
package com.selnolin.onecardrun.account;

import static com.selnolin.onecardrun.account.LoginJobsTest.getCode;
import static com.selnolin.onecardrun.account.LoginJobsTest.started;
import static com.selnolin.onecardrun.account.LoginJobsTest.text;
import static com.selnolin.onecardrun.account.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.login.FindPasswordActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.login.RegistProtocolActivity;
import com.selnolin.onecardrun.activity.mine.BindStatusActivity;
import com.selnolin.onecardrun.activity.mine.SettingActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.SpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Settings (reached from the Mine tab): cache, version, agreements, hotline, account binding and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set by settings() and by the hotline test, so that the logout test can check Main's stored
     * login and current tab after settings closes.
     */
    private MainActivity main;

    private SettingActivity settings() {
        main = ProfileJobsTest.mineTab(Host.newUser());
        Host.click(main, R.id.iv_setting);
        return Host.next(main);
    }

    /**
     * Depth-first search that checks a view before its children and clicks the first TextView
     * whose text equals text, returning that click's result; it returns false when nothing
     * matches, so callers can assert that a button was found.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        // The instanceof test sits in the loop condition, so a leaf view never enters the loop and
        // falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Passing null to setShareApi after every test keeps a WeChat sign-in set up by one test from
     * carrying into the next.
     */
    @After
    public void signInStandIn() {
        LoginJobsTest.setShareApi(null);
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        // 3000 bytes in the cache directory are shown as 3000 / 1024 = 2.93 KB, rounded to two
        // places; after clearing, the size reads 0.0Byte.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.bin").toPath(), new byte[3000]);
        SettingActivity settings = Host.start(SettingActivity.class);
        assertEquals("2.93KB", text(settings, R.id.tv_cache_size));
        Host.click(settings, R.id.ll_clear_cache);
        assertEquals("0.0Byte", text(settings, R.id.tv_cache_size));
        assertEquals("清除缓存成功~", Host.toast());
    }

    @Test
    public void versionIsShownAndChecked() {
        SettingActivity settings = Host.start(SettingActivity.class);
        assertEquals("v1.0", text(settings, R.id.tv_version));
        Host.click(settings, R.id.ll_update);
        // The update check answers asynchronously, so the dialog is awaited before its message and
        // title are read.
        Host.waitFor("update dialog", () -> Host.dialog() != null && Host.dialog().isShowing());
        String dialog = Host.texts(Host.dialog().getWindow().getDecorView(), new StringBuilder());
        assertTrue(dialog, dialog.contains("1. 修复已知问题"));
        assertEquals("发现新版本 v1", shadowOf(Host.dialog()).getTitle());
        // The update button is found by its label, not by an id; pressing it should open the APK
        // under Api.IP and finish settings.
        assertTrue(clickText(Host.dialog().getWindow().getDecorView(), "立即更新"));
        Host.idle();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Api.IP + "/apk/onecardrun.apk", download.getDataString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void passwordIsChangedFromSettingsForTheLoggedInMobile() {
        SettingActivity settings = settings();
        String mobile = SpUtils.getString(settings, "mobile", "");
        Host.click(settings, R.id.ll_change_pwd);
        FindPasswordActivity find = Host.next(settings);
        // The password screen opens with its phone field already holding the mobile stored at
        // login.
        assertEquals(mobile, text(find, R.id.et_findPwd_phone));
        type(find, R.id.et_findPwd_yzm, getCode(find, R.id.tv_findPwd_yzm, mobile));
        type(find, R.id.et_findPwd_password, "pass999");
        type(find, R.id.et_findPwd_surepwd, "pass999");
        Host.click(find, R.id.btn_findPwd);
        Host.waitFor("change password", find::isFinishing);
        assertEquals("修改成功！", Host.toast());
        // A direct API login with pass999 returning code 100 checks that the new password took
        // effect on the server.
        assertEquals(100, Host.call(Api.login, "accountType=USERNAME&username=" + mobile + "&password=pass999").optInt("code"));
    }

    @Test
    public void userAgreementAndPrivacyPolicyPagesLoad() {
        SettingActivity settings = Host.start(SettingActivity.class);
        // Each row pairs a page title with a phrase its HTML must contain; row 0 belongs to
        // ll_protocol and row 1 to ll_protocol2.
        String[][] pages = {{"用户协议", "使用本应用即表示"}, {"隐私政策", "我们仅在提供服务"}};
        for (int i = 0; i < 2; i++) {
            Host.click(settings, i == 0 ? R.id.ll_protocol : R.id.ll_protocol2);
            RegistProtocolActivity page = Host.next(settings);
            WebView web = page.findViewById(R.id.web_agreement);
            // The page puts its HTML into the WebView through loadDataWithBaseURL, so the test
            // waits until Robolectric's WebView shadow has recorded that call.
            Host.waitFor("agreement", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertEquals(pages[i][0], text(page, R.id.tv_title));
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(pages[i][1]));
        }
    }

    @Test
    public void customerServiceIsCalledWithTheHotlineTheMineTabFetched() {
        main = ProfileJobsTest.mineTab(Host.newUser());
        // Settings is opened only after the Mine tab has stored support_phone, the number settings
        // then shows in tv_tel and dials.
        Host.waitFor("hotline", () -> !SpUtils.getString(main, "support_phone", "").isEmpty());
        Host.click(main, R.id.iv_setting);
        SettingActivity settings = Host.next(main);
        assertEquals("400-800-1234", text(settings, R.id.tv_tel));
        Host.click(settings, R.id.ll_contact);
        View dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(dialog, new StringBuilder()).contains("拨打：400-800-1234"));
        Host.click(dialog, R.id.tv_sure);
        Intent call = shadowOf(settings).getNextStartedActivity();
        // Confirming the dialog must start ACTION_DIAL with a tel: URI holding the same number
        // shown in the dialog.
        assertEquals(Intent.ACTION_DIAL + " tel:400-800-1234", call.getAction() + " " + call.getData());
    }

    @Test
    public void weChatBindingIsShownBoundAndUnbound() {
        // A WeChat sign-in is set up first, with an id built from a fresh mobile, so the binding
        // screen has an account to bind.
        LoginJobsTest.weChatSignsIn("wx" + Host.freshMobile());
        SettingActivity settings = settings();
        Host.click(settings, R.id.ll_bind_account);
        BindStatusActivity bind = Host.next(settings);
        Host.settle(); // the bind status, or its late answer would undo the binding below
        assertTrue(Host.screen(bind).contains("未绑定"));
        // The same tv_bind_cancel button binds while the status reads 未绑定, and unbinds after a
        // confirm dialog once it reads 解绑.
        Host.click(bind, R.id.tv_bind_cancel);
        Host.waitForText(bind, "解绑");
        assertEquals("绑定成功", Host.toast());
        Host.click(bind, R.id.tv_bind_cancel);
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        Host.waitForText(bind, "未绑定");
        assertEquals("解绑成功", Host.toast());
    }

    @Test
    public void logoutClearsTheLoginAndTheGuardedTabsOpenLoginAgain() {
        SettingActivity settings = settings();
        Host.click(settings, R.id.btn_logout);
        View dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(dialog, new StringBuilder()).contains("确定退出该帐号？"));
        Host.click(dialog, R.id.tv_sure);
        // Confirming logout finishes settings at once and empties user_id.
        assertTrue(settings.isFinishing());
        assertEquals("", SpUtils.getString(main, "user_id", ""));
        // The settings result is handed to Main by hand; Main is then expected to switch back to
        // tab 0 and open the login screen.
        shadowOf(main).receiveResult(new Intent(main, SettingActivity.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Host.idle();
        assertEquals(0, main.which);
        assertTrue(started(main, LoginActivity.class));
        // Each recorded start is taken off the queue, so the next started() check only sees the
        // start caused by the following click.
        shadowOf(main).getNextStartedActivity();
        // After logout, tabs 2, 3 and 5 each open login instead of switching, so which stays 0 at
        // the end.
        for (int tab : new int[]{R.id.ll_tab2, R.id.ll_tab3, R.id.ll_tab5}) {
            Host.click(main, tab);
            assertTrue(started(main, LoginActivity.class));
            shadowOf(main).getNextStartedActivity();
        }
        assertEquals(0, main.which);
    }
}
