/*
 * Robolectric tests for the entries in the main screen's fifth tab. Each test runs against a user
 * made and logged in before it. Most tests seed data through direct Api calls, then open a screen
 * by tapping its menu entry. They act on the screen and check either what it shows and starts, or
 * what the server later reports. The static helpers (`mine`, `fromMine`, `row`, `back`) are
 * shared: `mine` opens the tab, `fromMine` opens an entry's screen, `row` reaches a list row even
 * after scrolling, and `back` returns a child screen's result.
 */
package com.selnolin.onecardrun.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.activity.mine.FeedBackActivity;
import com.selnolin.onecardrun.activity.mine.MessageBeforeActivity;
import com.selnolin.onecardrun.activity.mine.MessageDetailActivity;
import com.selnolin.onecardrun.activity.mine.MyCollectionActivity;
import com.selnolin.onecardrun.activity.mine.MyConpousActivity;
import com.selnolin.onecardrun.activity.mine.StoreRegisterActivity;
import com.selnolin.onecardrun.adapter.SystemMessageListAdapter;
import com.selnolin.onecardrun.domin.Message;
import com.selnolin.onecardrun.net.Api;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Arrays;


/** The Mine tab's entries: collections, coupons, recruiting, feedback, messages and the hotline. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * Runs before every test, so each one starts with its own user and no collections, coupons,
     * orders or messages from another test.
     */
    @Before
    public void logIn() {
        Host.logIn(Host.newUser());
    }

    /**
     * Opens Main and taps its fifth tab; `fromMine` and the hotline test both build on it.
     */
    static MainActivity mine() {
        MainActivity main = Host.start(MainActivity.class);
        Host.click(main, R.id.ll_tab5);
        return main;
    }

    /** Taps entry {@code n} of the Mine tab's menu and returns the screen it opens. */
    static <T extends Activity> T fromMine(int n) {
        // The menu must be on screen before its rows exist, so the tab is opened first.
        MainActivity main = mine();
        ListView menu = main.findViewById(R.id.lv_other_menu);
        // Uses the entry's index as both the position and the id of the click.
        menu.performItemClick(menu.getChildAt(n), n, n);
        // The screen started by the click, typed by the caller: for example, entry 0 is expected
        // to open MyCollectionActivity.
        return Host.next(main);
    }

    /** Hands the finished child's result back to the parent, as Android does. */
    static void back(Activity parent, Activity child) {
        // Delivers the child's result code and data to the parent, keyed by the intent the child
        // was started with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.idle();
    }

    /** Row {@code i} of the screen's list, scrolled into view. */
    static View row(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.lv_list);
        // Lets the list load and lay out its rows before selecting.
        Host.idle();
        // The list may not have laid out a row beyond the screen, so it is scrolled to the row
        // first.
        list.setSelection(i);
        Host.idle();
        // A ListView only holds children for visible rows. Row i is therefore child i minus the
        // first visible position: with rows 3 to 9 shown, row 5 is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /**
     * Counts the adapter's items, not the laid-out children, so rows scrolled off screen still
     * count.
     */
    private static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.lv_list)).getAdapter().getCount();
    }

    /** Pulls the list up, as a person does for the next page. */
    private static void loadMore(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_list);
        // Selects the last row so the list is at its bottom. The drag that follows then counts as
        // a pull for more rather than a refresh.
        list.setSelection(list.getCount() - 1);
        Host.idle();
        // A negative drag moves the refresh layout upward, as a finger pulling up would.
        Host.drag(activity.findViewById(R.id.refresh), -200);
    }

    private static String html(Activity activity) {
        WebView web = activity.findViewById(R.id.web_agreement);
        // Returns "" until the WebView has been given data, so the `contains` checks that poll
        // this method do not throw while the page is still loading.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void collectionsArePagedOpenedAndUncollected() {
        // Collects shops 1 to 11, one more than the first page shows, and then one product. The
        // product is in another list, behind tab rl_2.
        for (int i = 1; i <= 11; i++) Host.call(Api.add_collect, "targetType=SHOP&targetId=" + i);
        Host.call(Api.add_collect, "targetType=PRODUCT&targetId=101");
        MyCollectionActivity list = fromMine(0);
        Host.waitForText(list, "龙岗烧烤");
        // The first page holds 10 of the 11 shops.
        assertEquals(10, rows(list));
        loadMore(list);
        // After the pull for more, the 11th shop joins the list.
        Host.waitFor("page 2", () -> rows(list) == 11);
        // Row 0 is expected to be shop 11, the last one collected, so the list puts the newest
        // first.
        row(list, 0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Strips the package from the class name with `.*\.` and appends the id extra, so one
        // assertion checks both the screen started and the shop it opens.
        assertEquals("StoreDetailActivity 11", open.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + open.getStringExtra("id"));
        // The collect icon asks for confirmation in a dialog; the collection is only removed after
        // the dialog's tv_sure.
        row(list, 0).findViewById(R.id.iv_collect_icon).performClick();
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        Host.waitForToast("已取消收藏");
        Host.waitFor("龙岗烧烤 gone", () -> !Host.screen(list).contains("龙岗烧烤"));
        // Switches to the product collections, which hold just the one product collected above.
        Host.click(list, R.id.rl_2);
        Host.waitForText(list, "椰子鸡双人套餐");
        assertTrue(Host.screen(list), Host.screen(list).contains("门市价：168") && rows(list) == 1);
    }

    @Test
    public void myCouponsOpenTheirStoreOrTheStoreList() {
        // Takes two coupons; the first row's button is expected to open a store, the second row's
        // the store list.
        Host.call(Api.get_coupon, "couponId=1");
        Host.call(Api.get_coupon, "couponId=3");
        MyConpousActivity list = fromMine(1);
        Host.waitForText(list, "满50减5");
        // The coupon's use button opens the store it belongs to, whose id is checked next.
        row(list, 0).findViewById(R.id.tv_useing_now).performClick();
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals("1", store.getStringExtra("id"));
        // This coupon opens the general store list instead of one store.
        row(list, 1).findViewById(R.id.tv_useing_now).performClick();
        assertEquals(StoreListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeRecruitingShowsItsText() {
        StoreRegisterActivity page = fromMine(2);
        // The recruiting page's text is loaded into the WebView as data, so the test polls `html`
        // for it.
        Host.waitFor("the recruiting text", () -> html(page).contains("欢迎优质商家入驻"));
    }

    @Test
    public void feedbackRefusesAnEmptyTextAndThanksForOne() {
        FeedBackActivity feedback = fromMine(3);
        EditText text = feedback.findViewById(R.id.et_fill_content);
        // Text of only spaces is treated as empty: the first commit must give the empty-text
        // toast.
        text.setText("  ");
        Host.click(feedback, R.id.btn_commit);
        assertEquals("请输入您的反馈意见！", Host.toast());
        text.setText("希望多些商家");
        Host.click(feedback, R.id.btn_commit);
        Host.waitForToast("提交成功，感谢您的反馈！");
        // A successful submission also closes the feedback screen.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void messagesShowTheLatestAndOpenTheirOrderOrText() {
        // Places one order so that an order message exists. The new user also has a welcome system
        // message.
        Host.call(Api.add_cart, "productId=101&number=1");
        Host.call(Api.add_order_from_cart, "");
        MessageBeforeActivity before = fromMine(4);
        Host.waitForText(before, "订单已提交");
        // The first screen shows the latest message of each kind, one order message and one system
        // message.
        assertTrue(Host.screen(before), Host.screen(before).contains("欢迎加入一卡通"));
        // Both unread markers show before either list is opened.
        assertEquals(View.VISIBLE, before.findViewById(R.id.iv_read).getVisibility());
        assertEquals(View.VISIBLE, before.findViewById(R.id.iv_read2).getVisibility());

        Host.click(before, R.id.ll_order_message);
        Activity orders = Host.next(before);
        Host.waitForText(orders, "订单已提交");
        row(orders, 0).performClick();
        Activity order = Host.next(orders);
        Host.waitForText(order, "椰子鸡双人套餐");

        Host.click(before, R.id.ll_system_message);
        Activity system = Host.next(before);
        Host.waitForText(system, "平台服务升级");
        // Row 1 of the system messages is opened, the one with the welcome text, not row 0.
        row(system, 1).performClick();
        MessageDetailActivity detail = Host.next(system);
        Host.waitFor("the message text", () -> html(detail).contains("新人优惠券"));
        assertTrue(Host.screen(detail), Host.screen(detail).contains("欢迎加入一卡通"));
        // Asks the server for the unread counts after the two lists and one system message were
        // opened.
        JSONObject counts = Host.call(Api.message_page, "").optJSONObject("data");
        // Worked example: the order message was read through its list and one of the two system
        // messages through its detail, leaving counts of 0 and 1.
        assertEquals("0 1", counts.optInt("orderMsgNo") + " " + counts.optInt("systemMsgNo"));
    }

    @Test
    public void orderMessagesLoadAgainThePageWhoseLoadFailed() throws Exception {
        // Eleven single-item orders produce eleven order messages, which is one more than a page
        // of 10.
        for (int i = 0; i < 11; i++) {
            Host.call(Api.add_cart, "productId=101&number=1");
            Host.call(Api.add_order_from_cart, "");
        }
        MessageBeforeActivity before = fromMine(4);
        Host.waitForText(before, "订单已提交");
        Host.click(before, R.id.ll_order_message);
        Activity orders = Host.next(before);
        // Only the first page loads, with 10 rows.
        Host.waitFor("page 1", () -> rows(orders) == 10);
        int closed;
        // Port 0 asks for a free port, and the try-with-resources closes the socket at once. The
        // result is a port on which nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        ProxySelector direct = ProxySelector.getDefault();
        // Sends connections that use the default ProxySelector to the closed port, so the page-2
        // request fails to connect.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed))); // the network is down
        // The `finally` restores the proxy selector even if loading throws, so later tests get the
        // network back.
        try {
            loadMore(orders);
            Host.settle();
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The failed load leaves the list at its first page.
        assertEquals(10, rows(orders));
        // The next pull must ask for page 2 again. If the failed load had advanced the page
        // number, this wait would not reach 11 rows.
        loadMore(orders);
        Host.waitFor("page 2", () -> rows(orders) == 11);
    }

    @Test
    public void aReusedSystemMessageRowShowsItsOwnShortDate() {
        // Two messages whose dates differ in form: one has a time part, the other is already
        // date-only.
        Message upgrade = new Message(), welcome = new Message();
        upgrade.title = "平台服务升级";
        upgrade.date = "2026-12-01 10:00:00";
        welcome.title = "欢迎加入一卡通";
        welcome.date = "2026-12-02";
        SystemMessageListAdapter adapter = new SystemMessageListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(upgrade, welcome));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Row 1 is built by reusing the view returned for row 0, as a ListView does when it
        // recycles rows.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        // The reused row must show its own message's date, not the text left over from row 0.
        assertEquals("2026-12-02", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
    }

    @Test
    public void theHotlineIsOfferedForDialling() {
        MainActivity main = mine();
        ListView menu = main.findViewById(R.id.lv_other_menu);
        // The tap is repeated inside the wait until the dialog is showing with the number, because
        // the menu's row 6 may not be ready on the first attempt.
        Host.waitFor("the hotline offered", () -> {
            menu.performItemClick(menu.getChildAt(6), 6, 6);
            Host.idle();
            return Host.dialog().isShowing() && Host.texts(Host.dialog().getWindow().getDecorView(), new StringBuilder()).contains("400-800-1234");
        });
        // Confirming the dialog starts the dial intent that is checked next.
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        Intent dial = shadowOf(main).getNextStartedActivity();
        // Action and data are joined into one string, so one assertion checks that the app offers
        // to dial without placing the call.
        assertEquals(Intent.ACTION_DIAL + " tel:400-800-1234", dial.getAction() + " " + dial.getData());
    }
}
