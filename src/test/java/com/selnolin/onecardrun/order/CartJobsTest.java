/*
 * Robolectric tests for the shopping cart, both as Main's second tab and as ShopCartActivity.
 * `shopper` gives each test a new logged-in user and fills the cart through the Api, checking each
 * answer code. `all` and `nth` find the visible views with a given id in screen order. This lets a
 * test tap the n-th row's button without knowing the list's structure. ConfirmPayJobsTest and
 * OrderJobsTest reuse `shopper` and `toasted`.
 */
package com.selnolin.onecardrun.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.ConfirmOrderActivity;
import com.selnolin.onecardrun.activity.goods.ShopCartActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.net.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The cart, in Main's cart tab and in ShopCartActivity. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

    /** A new logged-in user whose cart holds the given product ids, each with its count. */
    static void shopper(Object... goods) {
        // `goods` alternates product id and count, so ("101", 2, "201", 1) adds two of 101 and one
        // of 201. An odd number of arguments ends in an ArrayIndexOutOfBoundsException at `goods[i
        // + 1]`.
        Host.logIn(Host.newUser());
        // Stepping by 2 reads one id/count pair per loop. Each add must answer code 100, or the
        // test fails here instead of later on the screen.
        for (int i = 0; i < goods.length; i += 2)
            assertEquals(100, Host.call(Api.add_cart, "productId=" + goods[i] + "&number=" + goods[i + 1]).optInt("code"));
    }

    /** The visible views with this id, in screen order. */
    static List<View> all(View v, int id, List<View> out) {
        // Skips a hidden view and its whole subtree, so rows that are not visible are not counted.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Checks the view itself before its children. This pre-order walk gives parents before
        // children, top to bottom, which is the order `nth` indexes.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    static View nth(Activity a, int id, int n) {
        // Fails with IndexOutOfBoundsException when fewer than n + 1 matching views are visible.
        return all(a.getWindow().getDecorView(), id, new ArrayList<>()).get(n);
    }

    /** Waits for a toast of this test: the latest one may come from an earlier test's screen, still subscribed to EventBus. */
    static void toasted(String text) {
        // Accepts the text if it appears in any toast shown so far, not just the latest one.
        Host.waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static MainActivity cartTab() {
        MainActivity main = Host.start(MainActivity.class);
        // The second tab of Main holds the cart.
        Host.click(main, R.id.ll_tab2);
        return main;
    }

    @Test
    public void cartListsByStoreFollowsChecksAndCountsAndChecksOut() {
        // Worked numbers: 101 costs 128.00, so two of it make 256.00. One 201 at 199.00 brings the
        // total to 455.00.
        shopper("101", 2, "201", 1);
        MainActivity main = cartTab();
        Host.waitForText(main, "去结算（2）");
        String screen = Host.screen(main);
        assertTrue(screen, screen.matches(".*\\[海岸椰子鸡] \\[椰子鸡双人套餐] \\[128.00] \\[2] \\[福田老火锅] .*\\[455.00].*"));

        // The second visible ll_content is the hot-pot line, the only goods of the second store.
        nth(main, R.id.ll_content, 1).performClick(); // uncheck the hot pot
        Host.waitForText(main, "去结算（1）");
        // Only 2 × 128.00 = 256.00 is left checked.
        assertTrue(Host.screen(main).contains("[256.00]"));
        nth(main, R.id.iv_add, 0).performClick();
        // One more 101 gives 3 × 128.00 = 384.00.
        Host.waitForText(main, "[384.00]");
        Host.click(main, R.id.tv_allcheck_text);
        Host.waitForText(main, "去结算（2）");
        // Checking all again adds the hot pot: 384.00 + 199.00 = 583.00.
        assertTrue(Host.screen(main).contains("[583.00]"));

        Host.click(main, R.id.tv_count_and_pay);
        ConfirmOrderActivity confirm = Host.next(main);
        // The confirm screen lists the hot pot too, so it shows what was checked when checking
        // out.
        Host.waitForText(confirm, "麻辣锅底四人餐");
    }

    @Test
    public void editModeDeletesOnlyTheCheckedGoodsAfterConfirming() {
        shopper("101", 1, "102", 1, "201", 1);
        MainActivity main = cartTab();
        Host.waitForText(main, "去结算（3）");
        // In edit mode the top-right text changes and the total is hidden; the pay button becomes
        // a delete button.
        Host.click(main, R.id.tv_righttext);
        assertTrue(Host.screen(main), Host.screen(main).contains("[完成]"));
        assertFalse(Host.screen(main).contains("合计"));
        // Everything starts checked, so this tap unchecks all.
        Host.click(main, R.id.tv_allcheck_text); // uncheck all
        Host.waitForText(main, "删除（0）");
        Host.click(main, R.id.tv_count_and_pay);
        toasted("请选择要删除的商品");

        // The first store's check icon checks both of that store's goods, but not the other
        // store's.
        nth(main, R.id.iv_all_checked, 0).performClick(); // the first store: both its goods
        Host.waitForText(main, "删除（2）");
        Host.click(main, R.id.tv_count_and_pay);
        // Cancelling the dialog must delete nothing.
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_cancel);
        assertTrue(Host.screen(main).contains("竹笋拼盘"));
        Host.click(main, R.id.tv_count_and_pay);
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        toasted("删除成功");
        // After deleting, the count reads 0 because the only remaining line, the hot pot, is still
        // unchecked. Edit mode has ended.
        Host.waitForText(main, "去结算（0）");
        String screen = Host.screen(main);
        assertTrue(screen, screen.contains("[编辑]") && screen.contains("福田老火锅") && !screen.contains("海岸椰子鸡"));
    }

    @Test
    public void checkoutWithNothingCheckedIsRefusedAndQuantityStaysAtLeastOne() {
        shopper("103", 1);
        ShopCartActivity cart = Host.start(ShopCartActivity.class);
        Host.waitForText(cart, "去结算（1）");
        // The quantity is already 1, so the minus button must not lower it.
        nth(cart, R.id.iv_less, 0).performClick();
        // The quantity request reloads the cart. Without settling, the assertion could read the
        // screen from before the reload.
        Host.settle(); // the count's answer, which reloads the cart
        assertTrue(Host.screen(cart), Host.screen(cart).contains("[清补凉] [9.90] [1]"));
        // iv_less and the goods' check icon share a parent, so the icon of this row is found
        // through that parent.
        Host.tap(((View) nth(cart, R.id.iv_less, 0).getParent()).findViewById(R.id.iv_all_checked)); // the goods' check icon
        Host.waitForText(cart, "去结算（0）");
        assertTrue(Host.screen(cart).contains("[0.00]"));
        Host.click(cart, R.id.tv_count_and_pay);
        toasted("请选择要购买的商品");
        // Nothing is started, so `peekNextStartedActivity` gives null and "null" does not contain
        // the name.
        assertFalse(String.valueOf(shadowOf(cart).peekNextStartedActivity()).contains("ConfirmOrder"));
    }

    @Test
    public void mainsCartBadgeCountsTheCartsLinesEachTimeMainComesBack() {
        // The controller allows pause and resume to be driven by hand, which `Host.start` does not
        // offer.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView badge = main.get().findViewById(R.id.tv_oval_count4);
        Host.settle();
        assertEquals(View.GONE, badge.getVisibility());
        // No toast at all: a guest's badge count does not show an error.
        assertEquals(0, ShadowToast.shownToastCount()); // a guest's count is 0, not an error
        shopper("101", 1, "201", 2);
        // The badge is recounted on resume, after the cart was filled.
        main.pause().resume();
        Host.settle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Worked example: one 101 and two 201 make three items on two lines. The badge shows 2,
        // the number of lines.
        assertEquals("2", badge.getText().toString());

        // Main is paused while the cart screen is used, then resumed, which triggers the recount.
        main.pause();
        ShopCartActivity cart = Host.start(ShopCartActivity.class);
        Host.waitForText(cart, "去结算（2）");
        Host.click(cart, R.id.tv_righttext);
        // In edit mode all lines start checked, so deleting removes both and the badge must hide.
        Host.click(cart, R.id.tv_count_and_pay);
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        toasted("删除成功");
        main.resume();
        Host.settle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void anEmptyCartSendsTheShopperShopping() {
        Host.logIn(Host.newUser());
        MainActivity main = cartTab();
        Host.waitForText(main, "购物车空空如也");
        assertFalse(Host.screen(main).contains("编辑"));
        // In Main the shop button starts the store list and also switches Main to its home tab.
        Host.click(main, R.id.tv_2_shop);
        assertEquals(StoreListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Host.screen(main), Host.screen(main).contains("推荐商家")); // back on the home tab

        ShopCartActivity cart = Host.start(ShopCartActivity.class);
        Host.waitForText(cart, "购物车空空如也");
        Host.click(cart, R.id.tv_2_shop);
        // In ShopCartActivity the same button finishes the screen with result code 55 instead of
        // starting the list.
        assertTrue(cart.isFinishing());
        assertEquals(55, shadowOf(cart).getResultCode());
    }
}
