/*
 * Robolectric tests of what the app does at start and on its main screen: the protocol dialog and
 * guide on a first run, a later run going straight to Main, the login gate on tabs, the back-key
 * exit and the version and notification dialogs. The tests read Robolectric's shadows for started
 * intents, shown dialogs, toasts and logs. Since each started intent is consumed once, drain
 * clears intents no test looks at. assertTab checks a selection through five parallel per-tab
 * arrays. The forced-update case sets a system property only around one start of Main.
 */
package com.selnolin.onecardrun.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.GuideActivity;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.WelcomeActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.login.RegistProtocolActivity;
import com.selnolin.onecardrun.fragment.Fragment1;
import com.selnolin.onecardrun.fragment.Fragment2;
import com.selnolin.onecardrun.fragment.Fragment3;
import com.selnolin.onecardrun.fragment.Fragment4;
import com.selnolin.onecardrun.fragment.Fragment5;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.verison.VersupdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The protocol dialog, later runs, the main screen's tabs and back key, the version and notification checks. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Five parallel arrays indexed by tab number: the click target, icon view, label view,
     * selected and unselected icon resource, and the fragment class shown. Entry i of each array
     * belongs to tab i.
     */
    private static final int[] TABS = {R.id.ll_tab1, R.id.ll_tab2, R.id.ll_tab3, R.id.ll_tab4, R.id.ll_tab5};
    private static final int[] ICONS = {R.id.iv_tab1, R.id.iv_tab2, R.id.iv_tab3, R.id.iv_tab4, R.id.iv_tab5};
    private static final int[] TEXTS = {R.id.tv_tab1, R.id.tv_tab2, R.id.tv_tab3, R.id.tv_tab4, R.id.tv_tab5};
    private static final int[] SELECTED = {R.mipmap.main_s1, R.mipmap.main_s2, R.mipmap.main_s3, R.mipmap.main_s4, R.mipmap.main_s5};
    private static final int[] UNSELECTED = {R.mipmap.main_c1, R.mipmap.main_c2, R.mipmap.main_c3, R.mipmap.main_c4, R.mipmap.main_c5};
    private static final Class<?>[] FRAGMENTS = {Fragment1.class, Fragment2.class, Fragment3.class, Fragment4.class, Fragment5.class};

    @Test
    public void decliningTheProtocolClosesTheApp() {
        WelcomeActivity welcome = Host.start(WelcomeActivity.class);
        // A fresh start shows the protocol dialog; cancelling it must finish Welcome and open
        // nothing.
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_cancel);
        // The clock moves two seconds first, so a delayed finish also counts.
        Host.idleFor(2000);
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aLaterRunGoesStraightToMain() {
        WelcomeActivity first = Host.start(WelcomeActivity.class);
        Dialog protocol = Host.dialog();
        Host.click(protocol.getWindow().getDecorView(), R.id.tv_sure);
        assertNull("Welcome waits a second", shadowOf(first).getNextStartedActivity());
        Host.idleFor(1000);
        GuideActivity guide = Host.next(first);
        ViewPager pages = guide.findViewById(R.id.vp_content);
        pages.getChildAt(0).performClick(); // the first page turns to the second
        // The counter reads page over total, so one tap on the first page makes it 2/3.
        assertEquals("2/3", ((TextView) guide.findViewById(R.id.tv_timer)).getText().toString());
        // The jump to the last page is made without animation, so its view is the pager's last
        // child when it is tapped.
        pages.setCurrentItem(2, false);
        Host.idle();
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        assertMain(guide);

        // A second start must reuse the accepted protocol: the latest dialog is still the first
        // one, and after a second Main opens and Welcome finishes.
        WelcomeActivity later = Host.start(WelcomeActivity.class);
        assertSame("no protocol dialog again", protocol, Host.dialog());
        Host.idleFor(1000);
        assertMain(later);
        assertTrue(later.isFinishing());
    }

    @Test
    public void protocolLinksShowTheAgreementAndThePrivacyPolicy() {
        WelcomeActivity welcome = Host.start(WelcomeActivity.class);
        TextView content = Host.dialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Exactly two clickable spans are expected, agreement first and privacy second. Each is
        // checked for its bracketed text, the title of the page it opens and a sentence of the
        // HTML that page loads.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] expected = {{"《用户协议》", "用户协议", "使用本应用即表示您同意遵守本协议"},
                {"《隐私政策》", "隐私政策", "我们仅在提供服务所必需的范围内使用您的信息"}};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // The span is clicked through onClick, with the content view as the widget.
            links[i].onClick(content);
            RegistProtocolActivity page = Host.next(welcome);
            assertTrue(Host.screen(page), Host.screen(page).contains(expected[i][1]));
            WebView web = page.findViewById(R.id.web_agreement);
            // The page loads its text through loadDataWithBaseURL, so the wait lasts until the
            // shadow WebView has recorded such a call.
            Host.waitFor(expected[i][1] + " text", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(expected[i][2]));
        }
    }

    @Test
    public void cartOrdersAndMineAskForLoginUntilSomeoneIsLoggedIn() {
        MainActivity main = startMain();
        assertTab(main, 0);
        // Cart, orders and mine (tabs 1, 2 and 4) each start the login screen and leave tab 0
        // selected; tab 3 needs no login.
        for (int tab : new int[]{1, 2, 4}) {
            Host.click(main, TABS[tab]);
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTab(main, 0);
        }
        Host.click(main, TABS[3]);
        assertTab(main, 3);

        Host.logIn(Host.newUser());
        drain(main); // the login screen's request for permissions
        // Once logged in, every tab switches in place and starts nothing, including back to 0 and
        // then to 1 again.
        for (int tab : new int[]{1, 2, 4, 0, 1}) {
            Host.click(main, TABS[tab]);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTab(main, tab);
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        MainActivity main = Host.start(MainActivity.class);
        back(main);
        assertEquals("再按一次，退出程序", Host.toast());
        Thread.sleep(2000); // the app reads System.currentTimeMillis(), which Robolectric leaves real
        back(main);
        assertFalse("a second back after two seconds only warns", main.isFinishing());
        // Two toasts are counted: the one for the first back and the one for the back that came
        // too late.
        assertEquals(2, ShadowToast.shownToastCount());
        // This back comes within two seconds of the previous one, so Main finishes.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUpToDateAppWithNotificationsOnShowsNoDialog() {
        Host.start(MainActivity.class);
        // The wait ends at the logged version answer, and idling afterwards lets any dialog it
        // causes appear before the check.
        Host.waitFor("the version answer", () -> ShadowLog.getLogsForTag("onecardrun").stream()
                .anyMatch(l -> l.msg.contains("verNo")));
        Host.idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof VersupdateDialog || text(d).contains("通知"));
        }
    }

    @Test
    public void aNewerVersionOffersTheUpdateForcedAsTheServerSays() {
        // With the installed versionCode set to 0, the server's version counts as newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        MainActivity main = Host.start(MainActivity.class);
        VersupdateDialog update = versionDialog();
        // Without the force flag the dialog can be cancelled, and 以后再说 closes it while Main stays
        // open.
        assertTrue(shadowOf(update).isCancelable());
        click(update, "以后再说");
        assertFalse(update.isShowing() || main.isFinishing());

        // The property is cleared in finally, so it cannot reach later starts or other tests even
        // if the start throws.
        System.setProperty("shopstub.forceUpdate", "1");
        try {
            main = Host.start(MainActivity.class);
            update = versionDialog();
        } finally {
            System.clearProperty("shopstub.forceUpdate");
        }
        assertFalse(shadowOf(update).isCancelable());
        assertFalse(text(update).contains("以后再说"));
        click(update, "立即更新");
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The forced update opens the APK address under Api.IP with ACTION_VIEW and finishes Main.
        assertEquals(Api.IP + "/apk/onecardrun.apk", download.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationsOffOffersTheAppsSettings() {
        // With notifications off in the shadow NotificationManager, Main must show the settings
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity main = startMain();
        // findFirst().get() throws NoSuchElementException, failing the test, when no dialog
        // carries the prompt.
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> text(d).contains("您尚未允许通知栏消息，是否去设置开启？")).findFirst().get();
        Host.click(dialog.getWindow().getDecorView(), R.id.tv_sure);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The sure button must open this app's details page through a package: URI.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    private static MainActivity startMain() {
        MainActivity main = Host.start(MainActivity.class);
        drain(main); // its request for the manifest's permissions
        return main;
    }

    /**
     * Pops started intents until none is left, so the next getNextStartedActivity sees only what
     * comes later; an activity that started nothing returns at once.
     */
    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /**
     * Gathers the texts under the dialog's window into one string, so a dialog can be checked by
     * its words without knowing its ids.
     */
    private static String text(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView(), new StringBuilder());
    }

    private static void assertMain(Activity from) {
        // This consumes the next started intent and throws NullPointerException if nothing was
        // started.
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Checks a selection three ways. Only the fragment of the selected class is visible, the
     * selected tab uses its main_s icon and the others their main_c icon, and the selected label
     * is 0xff00cc99 while the rest are 0xff888888. For example, selected 3 expects main_s4 on tab
     * 3 and main_c1 on tab 0.
     */
    private static void assertTab(MainActivity main, int selected) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass().getSimpleName(), f.getClass() == FRAGMENTS[selected], f.isVisible());
        }
        for (int i = 0; i < 5; i++) {
            ImageView icon = main.findViewById(ICONS[i]);
            assertEquals("icon of tab " + i, i == selected ? SELECTED[i] : UNSELECTED[i],
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals("colour of tab " + i, i == selected ? 0xff00cc99 : 0xff888888,
                    ((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor());
        }
    }

    private static void back(Activity activity) {
        // Only the down event is sent, so each call counts as one press in these tests.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    private static VersupdateDialog versionDialog() {
        Dialog[] found = new Dialog[1];
        // peek stores each match into the one-element array, since a lambda cannot assign a local.
        // If several dialogs show, the last in stream order is returned.
        Host.waitFor("the version dialog", () -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof VersupdateDialog && d.isShowing()).peek(d -> found[0] = d).count() > 0);
        return (VersupdateDialog) found[0];
    }

    private static void click(Dialog dialog, String button) {
        // Matches a touchable TextView by exact label, clicks it and idles; an AssertionError
        // follows when no such view exists.
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && button.equals(((TextView) v).getText().toString())) {
                v.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }
}
