/*
 * Robolectric tests for Main's orders tab and the order screens it opens. `ordered` makes a new
 * user's orders through the cart and the Api. `page` selects one status tab of the orders screen
 * and returns that tab's list view. `waitIn` and `row` then read the text of rows and find a row
 * by its text. The list reloads at most once a second, so `settle` sleeps that long before any
 * step whose reload the test checks. Refund and evaluation both use `pickPhoto`, which feeds a PNG
 * to the screen's image picker and waits for the upload.
 */
package com.selnolin.onecardrun.order;

import static com.selnolin.onecardrun.order.CartJobsTest.shopper;
import static com.selnolin.onecardrun.order.CartJobsTest.toasted;
import static com.selnolin.onecardrun.order.ConfirmPayJobsTest.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.activity.goods.GoodsRecomActivity;
import com.selnolin.onecardrun.activity.goods.OrderDetailActivity;
import com.selnolin.onecardrun.activity.goods.SelectPayActivity;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.activity.goods.ToRecommendActivity;
import com.selnolin.onecardrun.activity.goods.TuiKuanActivity;
import com.selnolin.onecardrun.activity.mine.MessageListActivity;
import com.selnolin.onecardrun.fragment.Fragment3;
import com.selnolin.onecardrun.net.Api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The orders tab, an order's detail, cancel, delete, pay, refund and evaluate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough for two orders, or an order's detail, on one screen
public class OrderJobsTest {

    /** A new logged-in user's orders for the given goods (id, count...), newest first. */
    static JSONArray ordered(Object... goods) {
        // One order is made from the whole cart. Goods of two stores end up as two orders, one per
        // store.
        shopper(goods);
        Host.call(Api.add_order_from_cart, "applyType=ANDROID&couponSendId=&remark=少放辣");
        // The returned array is newest first, so in `ordered("101", 1, "201", 2)` index 0 is the
        // hot-pot order.
        return Host.call(Api.my_order_list, "page=1").optJSONArray("data");
    }

    static MainActivity ordersTab() {
        MainActivity main = Host.start(MainActivity.class);
        // The third tab of Main holds the orders.
        Host.click(main, R.id.ll_tab3);
        return main;
    }

    /** The list of the orders tab's page i, after choosing its tab. */
    static View page(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(i).select();
        // Selecting a tab switches the shown fragment; idling lets that settle before its view is
        // read.
        Host.idle();
        // Reads the list through Main's field for the orders fragment, by tab index.
        return main.fragmentThird.fragmentList.get(i).getView();
    }

    static String text(View v) {
        return Host.texts(v, new StringBuilder());
    }

    static void waitIn(View v, String s) {
        try {
            // On a timeout, the AssertionError is rethrown with the view's text, so a failure
            // shows what was on screen.
            Host.waitFor(s, () -> text(v).contains(s));
        } catch (AssertionError e) {
            throw new AssertionError(s + " not in" + text(v));
        }
    }

    static View row(View page, String s) {
        ListView list = page.findViewById(R.id.lv_list);
        // Only rows laid out on screen are searched; a row scrolled away is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(s)) return list.getChildAt(i);
        throw new AssertionError("no row with " + s + " in " + text(page));
    }

    /** The orders list reloads its first page at most once a second (of real time). */
    static void settle() throws InterruptedException {
        // Real time is needed because the limit is measured by the clock, not by Robolectric's
        // looper.
        Thread.sleep(1000);
    }

    static void sure() {
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
    }

    /** Picks a photo in the screen's image grid and waits for its upload. */
    static void pickPhoto(Activity screen) throws Exception {
        GridView grid = screen.findViewById(R.id.gv_images);
        // The last cell is the add button, so `cells` counts the images already there plus that
        // button.
        int cells = grid.getChildCount();
        // Tapping the add button starts the photo picker for a result.
        grid.getChildAt(cells - 1).findViewById(R.id.iv_img2).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        File photo = new File(screen.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 8×8 PNG is written, so the upload has a file to read.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Returns the file as if the picker had chosen it, under the key the screen reads.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        // One more cell means the upload finished and the image was added.
        Host.waitFor("upload", () -> grid.getChildCount() == cells + 1);
        List<String> ids = ReflectionHelpers.getField(screen, "ids");
        // Worked example: a grid with only the add cell has cells = 1. After the upload it has 2
        // cells, and `ids` holds one id, at index 0, made of digits.
        assertTrue(ids.toString(), ids.size() == cells && ids.get(cells - 1).matches("\\d+"));
    }

    @Test
    public void ordersTabsListEachStatusWithItsButtons() {
        // Makes two orders: 101 and 102 from the coconut store, two 201 from the hot-pot store.
        JSONArray orders = ordered("101", 1, "102", 1, "201", 2);
        // Index 0 is the newer hot-pot order, which is cancelled.
        Host.call(Api.order_cancel, "orderId=" + orders.optJSONObject(0).optString("orderId")); // the hot pot
        MainActivity main = ordersTab();
        View all = page(main, 0);
        waitIn(all, "[删除订单]");
        String s = text(all);
        // Worked numbers: 2 × 199.00 = 398.00 for the hot pot, and 128.00 + 22.50 = 150.50 for the
        // other order. The cancelled order only offers delete; the unpaid one offers cancel and
        // pay.
        assertTrue(s, s.matches(".*\\[福田老火锅] \\[已取消] .*\\[麻辣锅底四人餐] \\[199.00] \\[x2] \\[共2件商品  应付款：] \\[¥398.00] \\[删除订单] "
                + "\\[海岸椰子鸡] \\[待付款] .*\\[椰子鸡双人套餐] .*\\[竹笋拼盘] .*\\[¥150.50] \\[取消订单] \\[立即支付].*"));
        // Tab 1 lists the unpaid order only.
        View unpaid = page(main, 1);
        waitIn(unpaid, "海岸椰子鸡");
        assertFalse(text(unpaid).contains("福田老火锅"));
        // Tab 4 lists the cancelled order only.
        View closed = page(main, 4);
        waitIn(closed, "福田老火锅");
        assertFalse(text(closed).contains("海岸椰子鸡"));
        // Tab 2 has no orders for this user.
        waitIn(page(main, 2), "暂无订单");
    }

    @Test
    public void pullingUpLoadsTheNextPageOfOrdersUntilTheLast() {
        // No goods, so `shopper` only makes and logs in a new user.
        shopper();
        for (int i = 0; i < 11; i++) {
            Host.call(Api.add_cart, "productId=103&number=1");
            Host.call(Api.add_order_from_cart, "applyType=ANDROID&couponSendId=&remark=");
        }
        MainActivity main = ordersTab();
        View all = page(main, 0);
        ListView list = all.findViewById(R.id.lv_list);
        // The list counts one item besides the orders, so the first page of 10 orders gives 11.
        Host.waitFor("page 1", () -> list.getCount() == 1 + 10);
        list.setSelection(list.getCount() - 1);
        Host.idle();
        Host.drag(all.findViewById(R.id.refresh), -200);
        // The pull for more brings in the 11th order.
        Host.waitFor("page 2", () -> list.getCount() == 1 + 11);
        list.setSelection(list.getCount() - 1);
        Host.idle();
        Host.drag(all.findViewById(R.id.refresh), -200);
        // A third pull finds no more orders, says so in a toast and leaves the count unchanged.
        Host.waitForToast("已加载全部");
        assertEquals(1 + 11, list.getCount());
    }

    @Test
    public void afterTheScreenIsRecreatedEachOrderTabListsAndReloadsItsOwnOrders() throws Exception {
        JSONArray orders = ordered("101", 1, "201", 1);
        Host.call(Api.order_cancel, "orderId=" + orders.optJSONObject(0).optString("orderId")); // the hot pot
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.click(main.get(), R.id.ll_tab3);
        Host.settle();
        // Recreates Main the way a rotation does. The tab fragments are restored from saved state
        // rather than made anew.
        main.recreate(); // the phone turned: the orders screen and its tabs come back from their saved state
        Host.settle();
        // The remaining order is cancelled from outside the app after the recreation.
        Host.call(Api.order_cancel, "orderId=" + orders.optJSONObject(1).optString("orderId")); // on another phone
        // Waits out the one-second reload limit, so resuming is allowed to reload.
        settle();
        main.pause().stop().start().resume(); // away and back: the tab shown reloads
        Fragment3 tabs = null;
        // Finds the orders fragment through the fragment manager after the recreation.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) if (f instanceof Fragment3) tabs = (Fragment3) f;
        View all = tabs.fragmentList.get(0).getView(), unpaid = tabs.fragmentList.get(1).getView();
        // The shown tab 0 reloads on resume and shows both orders cancelled.
        Host.waitFor("both cancelled", () -> text(all).matches(".*已取消.*已取消.*"));
        // Tab 1 was not reloaded, so it still lists the order as unpaid, as loaded after the
        // recreation.
        assertTrue(text(unpaid), text(unpaid).contains("海岸椰子鸡") && !text(unpaid).contains("福田老火锅")); // as loaded after the turn
    }

    @Test
    public void cancelAnUnpaidOrderThenDeleteItAndTheListFollows() throws Exception {
        ordered("103", 1);
        MainActivity main = ordersTab();
        View all = page(main, 0);
        waitIn(all, "[取消订单]");
        // Lets the reload limit pass before the cancel, so the list can reload with the new
        // status.
        settle();
        Host.click(all, R.id.tv_white_bg_btn);
        // Cancelling the dialog must leave the order as it was, which the second tap then checks.
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_cancel);
        Host.click(all, R.id.tv_white_bg_btn);
        assertTrue(text(Host.dialog().getWindow().getDecorView()).contains("确定取消该订单？"));
        sure();
        toasted("订单已取消");
        waitIn(all, "[已取消]");
        settle();
        // On a cancelled order the same white button deletes it, after another dialog.
        Host.click(all, R.id.tv_white_bg_btn);
        sure();
        toasted("订单已删除");
        waitIn(all, "暂无订单");
    }

    @Test
    public void payAnUnpaidOrderFromTheList() {
        String id = ordered("202", 1).optJSONObject(0).optString("orderId");
        MainActivity main = ordersTab();
        View all = page(main, 0);
        waitIn(all, "[立即支付]");
        // The theme-coloured button pays for the unpaid order.
        Host.click(all, R.id.tv_theme_bg_btn);
        SelectPayActivity pay = Host.next(main);
        // The pay screen is given the order's id as "oid".
        assertEquals(id, pay.getIntent().getStringExtra("oid"));
        Host.waitForText(pay, "支付宝");
        Host.click(pay, R.id.tv_pay);
        toasted("订单支付失败！");
        assertEquals("OS_UNPAID", Host.call(Api.my_order_list, "page=1").optJSONArray("data").optJSONObject(0).optString("orderStatus"));
    }

    @Test
    public void detailShowsTheOrderLinksItsStoreAndCancelsLikeTheList() throws Exception {
        String id = ordered("101", 1, "102", 2).optJSONObject(0).optString("orderId");
        MainActivity main = ordersTab();
        View all = page(main, 0);
        waitIn(all, "海岸椰子鸡");
        ((ListView) all.findViewById(R.id.lv_list)).getChildAt(1).performClick();
        OrderDetailActivity detail = Host.next(main);
        Host.waitForText(detail, "订单编号");
        String s = Host.screen(detail);
        assertTrue(s, s.matches(".*\\[待付款] \\[海岸椰子鸡] \\[椰子鸡双人套餐] \\[128.00] \\[x1] \\[竹笋拼盘] \\[22.50] \\[x2] \\[商品总价] \\[¥173.00] "
                + "\\[优惠券] \\[0.00元] \\[实付款] \\[¥173.00] \\[备注：] \\[少放辣] \\[订单编号：] \\[\\d+" + id + "] \\[下单时间：] .*\\[取消订单] \\[立即支付].*"));
        // An unpaid order shows no pay method.
        assertFalse(s.contains("支付方式"));

        // The goods card opens their store, store 1.
        Host.click(detail, R.id.cv_content);
        StoreDetailActivity store = Host.next(detail);
        assertEquals("1", store.getIntent().getStringExtra("id"));
        Host.click(detail, R.id.tv_theme_bg_btn);
        SelectPayActivity pay = Host.next(detail);
        assertEquals(id, pay.getIntent().getStringExtra("oid"));

        // Waits out the reload limit, so the list in Main shows the cancel.
        settle();
        Host.click(detail, R.id.tv_white_bg_btn);
        sure();
        toasted("订单已取消");
        // Cancelling from the detail screen also closes it.
        assertTrue(detail.isFinishing());
        // The list under the detail screen reloads and shows the order cancelled.
        waitIn(all, "[已取消]");
    }

    @Test
    public void detailFromAnOrderMessageDeletesTheClosedOrder() {
        String id = ordered("302", 1).optJSONObject(0).optString("orderId");
        Host.call(Api.order_cancel, "orderId=" + id);
        MessageListActivity messages = Host.start(MessageListActivity.class);
        Host.waitForText(messages, "订单已提交");
        ((ListView) messages.findViewById(R.id.lv_list)).getChildAt(0).performClick();
        OrderDetailActivity detail = Host.next(messages);
        Host.waitForText(detail, "[已取消]");
        Host.click(detail, R.id.tv_white_bg_btn);
        // On a cancelled order the white button deletes it, after its own confirmation.
        assertTrue(text(Host.dialog().getWindow().getDecorView()).contains("是否确定删除订单？"));
        sure();
        toasted("订单已删除");
        assertTrue(detail.isFinishing());
        // The server has no orders left for this user.
        assertEquals(0, Host.call(Api.my_order_list, "page=1").optJSONArray("data").length());
    }

    @Test
    public void refundWithAReasonAndAPhotoMakesTheOrderRefunding() throws Exception {
        // Logs in an account whose orders are already seeded on the server.
        Host.logIn("13800138000");
        MainActivity main = ordersTab();
        View unused = page(main, 2);
        // Tab 2 lists the seeded order whose number ends in 1006.
        waitIn(unused, "1006]"); // seeded: store 1, 101 x2, unused
        row(unused, "1006]").findViewById(R.id.tv_white_bg_btn).performClick();
        TuiKuanActivity refund = Host.next(main);
        pickPhoto(refund);
        ((TextView) refund.findViewById(R.id.et_fill_content)).setText(" 临时有事去不了 ");
        // The top-right text submits the refund.
        Host.click(refund, R.id.tv_righttext);
        toasted("退款申请已提交");
        assertTrue(refund.isFinishing());
        View closed = page(main, 4);
        waitIn(closed, "1006]");
        // After the refund the order is in tab 4, marked as refunding, and offers no delete.
        assertTrue(text(row(closed, "1006]")).contains("[退款中]"));
        assertFalse(text(row(closed, "1006]")).contains("删除订单"));
    }

    @Test
    public void evaluateAProductWithStarsTextAndAPhotoShowsOnItsPages() throws Exception {
        Host.logIn("13800138000");
        MainActivity main = ordersTab();
        View finished = page(main, 3);
        // Tab 3 lists the seeded order ending in 1014.
        waitIn(finished, "1014]"); // seeded: store 1, 101 and 102, finished
        row(finished, "1014]").findViewById(R.id.tv_recommend).performClick();
        ToRecommendActivity products = Host.next(main);
        Host.waitForText(products, "竹笋拼盘");
        // Opens the evaluation of the first product listed.
        Host.click(products, R.id.tv_is_recommend);
        GoodsRecomActivity recom = Host.next(products);
        // The fourth star sets the star level to 4, which the server's comment list checks below.
        Host.click(recom, R.id.iv_star_4);
        pickPhoto(recom);
        ((TextView) recom.findViewById(R.id.et_fill_content)).setText("鸡汤很鲜，下次再来");
        Host.click(recom, R.id.tv_righttext);
        toasted("提交成功！");
        // The evaluation screen's result reaches the product list, which then marks the product as
        // evaluated.
        back(products, recom);
        Host.waitForText(products, "[已评价]");
        JSONObject comment = Host.call(Api.comment_list, "shopId=1&productId=101&page=1&type=").optJSONObject("data")
                .optJSONArray("commentList").optJSONObject(0);
        assertEquals(4, comment.optInt("starLevel"));
        assertEquals(1, comment.optJSONArray("album").length());
        // Only 101 is marked evaluated; 102 still offers an evaluation.
        assertTrue(Host.screen(products).matches(".*椰子鸡双人套餐.*\\[已评价].*竹笋拼盘.*\\[去评价].*"));

        // The same check runs on the store page of store 1 and on the goods page of product 101.
        for (Activity page : new Activity[]{Host.start(StoreDetailActivity.class, new Intent(main, StoreDetailActivity.class).putExtra("id", "1")),
                Host.start(GoodsDetailActivity.class, new Intent(main, GoodsDetailActivity.class).putExtra("id", "101"))}) {
            Host.waitForText(page, "用户评价（"); // the page's own answer, which ll_to_more needs
            // Opens the full comment list, where the new comment's text must appear.
            Host.click(page, R.id.ll_to_more);
            Host.waitForText(Host.next(page), "鸡汤很鲜，下次再来");
        }
    }

    @Test
    public void emptyReasonsAndTheServersRefusalsAreShown() {
        // The order stays unpaid, which is why the server refuses both the refund and the
        // evaluation below.
        String id = ordered("402", 1).optJSONObject(0).optString("orderId");
        TuiKuanActivity refund = Host.start(TuiKuanActivity.class, new Intent().putExtra("id", id));
        // An empty reason is refused on the screen before any request is sent.
        Host.click(refund, R.id.tv_righttext);
        toasted("请输入退款原因");
        ((TextView) refund.findViewById(R.id.et_fill_content)).setText("不想要了");
        Host.click(refund, R.id.tv_righttext);
        // The server's refusal is shown as a toast, and the screen stays open.
        toasted("当前订单不能退款"); // still unpaid
        assertFalse(refund.isFinishing());

        // The evaluation screen takes the order line's id, read from the order detail, as "goid".
        String productId = Host.call(Api.order_detail, "orderId=" + id).optJSONObject("data").optJSONArray("productList").optJSONObject(0).optString("orderProductId");
        GoodsRecomActivity recom = Host.start(GoodsRecomActivity.class, new Intent().putExtra("goid", productId));
        Host.click(recom, R.id.tv_righttext);
        toasted("请输入您的评论内容！");
        ((TextView) recom.findViewById(R.id.et_fill_content)).setText("不错");
        Host.click(recom, R.id.tv_righttext);
        // The server refuses an evaluation of an order that is not finished, and the screen stays
        // open.
        toasted("订单完成后才能评价");
        assertFalse(recom.isFinishing());
    }
}
