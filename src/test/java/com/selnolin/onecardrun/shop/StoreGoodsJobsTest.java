/*
 * Robolectric tests for the store page, its comment list, the goods page, and the collect, call,
 * cart and buy actions those pages offer. store() opens the first store of the home page's second
 * section and waits for its three goods and its name. goods() goes one step further, to that
 * store's first goods. Both leave the MainActivity they started from in the main field, and the
 * cart test reads it afterwards. The helpers toggle, commentNo and pull hold the steps shared by
 * the collecting and comment paging tests. The rest relies on the static helpers of HomeJobsTest
 * and on Host.
 */
package com.selnolin.onecardrun.shop;

import static com.selnolin.onecardrun.Host.drag;
import static com.selnolin.onecardrun.shop.HomeJobsTest.home;
import static com.selnolin.onecardrun.shop.HomeJobsTest.items;
import static com.selnolin.onecardrun.shop.HomeJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.ConfirmOrderActivity;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.activity.goods.RecommendActivity;
import com.selnolin.onecardrun.activity.goods.StoreDescActivity;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.bgabanner.BGABanner;

/** The store page, its comments and the goods page. */
@RunWith(RobolectricTestRunner.class)
public class StoreGoodsJobsTest {

    /**
     * Set by store(), so tests that go through store() or goods() can reach their home activity.
     */
    private MainActivity main;

    /** 海岸椰子鸡, the first recommended store of the home page. */
    StoreDetailActivity store() {
        main = home();
        // Holder 1 of the home list is the recommended stores section, and the first row of its
        // ListView is the store clicked here.
        RecyclerView sections = main.findViewById(R.id.rv_first_goods);
        ((ListView) sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lv_mall_list)).getChildAt(0).performClick();
        StoreDetailActivity store = Host.next(main);
        ListView goods = store.findViewById(R.id.lv_goods);
        // Polls until the three goods rows and the store name are both on screen.
        Host.waitFor("the store and its goods", () -> goods.getCount() == 3 && Host.screen(store).contains("海岸椰子鸡"));
        return store;
    }

    /** Its 椰子鸡双人套餐. */
    GoodsDetailActivity goods() {
        StoreDetailActivity store = store();
        ((ListView) store.findViewById(R.id.lv_goods)).getChildAt(0).performClick();
        GoodsDetailActivity goods = Host.next(store);
        Host.waitForText(goods, "椰子鸡双人套餐");
        return goods;
    }

    static int icon(ImageView view) {
        // Returns the resource id that the ImageView's drawable was created from, so star states
        // compare as R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void toggle(Activity page) {
        // Needs a logged-in user and an uncollected item. It collects, then uncollects, checking
        // the toast and the icon after each click, so it leaves the item uncollected.
        ImageView collect = page.findViewById(R.id.iv_collect);
        collect.performClick();
        Host.waitForToast("收藏成功");
        assertEquals(R.mipmap.star2, icon(collect));
        collect.performClick();
        Host.waitForToast("已取消收藏");
        assertEquals(R.mipmap.star1, icon(collect));
    }

    @Test
    public void theStorePageShowsTheStoreAndItsCommentsAndItsGoodsOpenTheGoodsPage() {
        StoreDetailActivity store = store();
        String all = items(store.findViewById(R.id.rv_first_goods));
        // Covers the header, the notice, the three goods, and the first comment with its reply, in
        // list order. The comment count is left open as \d+.
        assertTrue(all, all.matches(".*海岸椰子鸡.*4.8分.*月销326.*10:00-22:00.*0755-86001001.*南山区海德三道100号"
                + ".*椰子鸡套餐限时八折.*椰子鸡双人套餐.*128.*竹笋拼盘.*清补凉.*用户评价（\\d+）.*阿杰.*汤底清甜.*感谢支持.*"));
        assertEquals(3, ((BGABanner) store.findViewById(R.id.sy_banner)).getItemCount());
        // With the 4.8 rating above, the fourth star uses star2 and the fifth uses a different
        // icon, star.
        assertEquals(R.mipmap.star2, icon(store.findViewById(R.id.iv_star_4)));
        assertEquals(R.mipmap.star, icon(store.findViewById(R.id.iv_star_5)));
        ((ListView) store.findViewById(R.id.lv_goods)).getChildAt(1).performClick();
        GoodsDetailActivity goods = Host.next(store);
        Host.waitForText(goods, "竹笋拼盘");
    }

    @Test
    public void aStoreIsCollectedAndUncollectedAfterLoggingIn() {
        StoreDetailActivity store = store();
        Host.click(store, R.id.iv_collect);
        // While logged out, collecting only opens login.
        assertEquals(LoginActivity.class.getName(), started(store));
        Host.logIn(Host.newUser());
        toggle(store);
    }

    @Test
    public void theStoreIsCalledAfterAskingAndItsDescriptionAndAllCommentsOpen() {
        StoreDetailActivity store = store();
        Host.click(store, R.id.tv_dial_call);
        // The call button first shows a dialog with the number. Only its confirm button starts the
        // dial intent.
        View box = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(box, new StringBuilder()).contains("0755-86001001"));
        Host.click(box, R.id.tv_sure);
        Intent dial = shadowOf(store).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-86001001", dial.getDataString());
        Host.click(store, R.id.ll_store_desc);
        StoreDescActivity desc = Host.next(store);
        assertTrue(Host.screen(desc).contains("海岸椰子鸡"));
        WebView web = desc.findViewById(R.id.web_agreement);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("现开椰青"));
        Host.click(store, R.id.ll_to_more);
        // The store's id, 1, is passed on to RecommendActivity.
        assertEquals("1", Host.<RecommendActivity>next(store).getIntent().getStringExtra("id"));
    }

    @Test
    public void theCommentsFilterByRatingWithTheirCountsAndLoadByPage() {
        StoreDetailActivity store = store();
        Host.click(store, R.id.ll_to_more);
        RecommendActivity comments = Host.next(store);
        RecyclerView rows = comments.findViewById(R.id.rv_first_goods);
        // The first page holds ten comments.
        Host.waitFor("page 1", () -> rows.getAdapter().getItemCount() == 10);
        int[] n = new int[4];
        String[] tabs = {"全部", "好评", "中评", "差评"};
        int[] ids = {R.id.tv_s_1, R.id.tv_s_2, R.id.tv_s_3, R.id.tv_s_4};
        for (int i = 0; i < 4; i++) {
            String tab = ((TextView) comments.findViewById(ids[i])).getText().toString();
            assertTrue(tab, tab.matches(tabs[i] + "（\\d+）"));
            // Strips every non-digit, so 好评（12） gives 12.
            n[i] = Integer.parseInt(tab.replaceAll("\\D", ""));
        }
        // The three rating tabs split all comments between them, so their counts add up to the 全部
        // count.
        assertEquals(n[0], n[1] + n[2] + n[3]);
        rows.scrollToPosition(9);
        Host.idle();
        // The list sits at its last row, so a negative drag pulls up and loads the next page.
        drag(comments.findViewById(R.id.refresh), -200);
        // With 14 comments in all, page 2 brings the list to 14; with 30, it stops at 20.
        Host.waitFor("page 2", () -> rows.getAdapter().getItemCount() == Math.min(n[0], 20));
        for (int i = 1; i < 4; i++) {
            // Copied into a local so the lambda can capture a fixed value.
            int want = n[i];
            Host.click(comments, ids[i]);
            // A single click is expected to bring all of the tab's comments.
            Host.waitFor(tabs[i], () -> rows.getAdapter().getItemCount() == want);
        }
        String bad = items(rows);
        // The 差评 tab is still active after the loop, so a bad comment shows and the praising one
        // does not.
        assertTrue(bad, bad.contains("等了四十分钟") && !bad.contains("汤底清甜"));
    }

    /** The page's comment count, from its "用户评价（n）". */
    static int commentNo(Activity page) {
        // Keeps only the digits, so 用户评价（25） gives 25. A title without digits throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) page.findViewById(R.id.tv_top_title)).getText().toString().replaceAll("\\D", ""));
    }

    /** Pulls the page's comments up at their end, or down at the top, and waits for the answer. */
    static void pull(Activity page, float dy) {
        RecyclerView rows = page.findViewById(R.id.rv_first_goods);
        // An upward pull (dy < 0) starts from the last row, for loading more. A downward pull
        // starts from row 0, for refreshing.
        rows.scrollToPosition(dy < 0 ? rows.getAdapter().getItemCount() - 1 : 0);
        Host.idle();
        drag(page.findViewById(R.id.refresh), dy);
        Host.settle();
    }

    @Test
    public void theStoreAndGoodsPagesPageTheirOwnCommentsAndShowEachOnce() {
        StoreDetailActivity store = store();
        Host.settle(); // shop_info's comments and page 1, in either order
        RecyclerView rows = store.findViewById(R.id.rv_first_goods);
        int n = commentNo(store);
        // One header item plus the first ten comments.
        assertEquals(1 + 10, rows.getAdapter().getItemCount());
        pull(store, -200);
        // Loading more adds up to ten: with 25 comments the list reaches 1 + 20.
        assertEquals(1 + Math.min(n, 20), rows.getAdapter().getItemCount());
        pull(store, 200);
        // Refreshing resets the list to page 1 instead of appending, so no comment shows twice.
        assertEquals(1 + 10, rows.getAdapter().getItemCount());

        ((ListView) store.findViewById(R.id.lv_goods)).getChildAt(0).performClick();
        GoodsDetailActivity goods = Host.next(store);
        Host.settle();
        RecyclerView goodsRows = goods.findViewById(R.id.rv_first_goods);
        int g = commentNo(goods);
        // The goods has fewer comments than its store, few enough to fit on one page.
        assertTrue(g + " of " + n, g < n && g <= 10);
        pull(goods, 200);
        // Refreshing reloads the same single page, so no comment is doubled.
        assertEquals(1 + g, goodsRows.getAdapter().getItemCount());
        pull(goods, -200);
        Host.waitForToast("没有更多数据了");
        // Past the end, loading more shows the no-more toast and leaves the count unchanged.
        assertEquals(1 + g, goodsRows.getAdapter().getItemCount());
    }

    @Test
    public void theGoodsPageShowsTheGoodsAndAddingToTheCartRaisesItsCount() {
        Host.logIn(Host.newUser());
        GoodsDetailActivity goods = goods();
        String all = items(goods.findViewById(R.id.rv_first_goods));
        assertTrue(all, all.matches(".*椰子鸡双人套餐.*128.*门市价：¥ 168.*月销\\d+.*用户评价（\\d+）.*阿杰.*"));
        assertEquals(3, ((BGABanner) goods.findViewById(R.id.sy_banner)).getItemCount());
        // The goods description is loaded as HTML into its own WebView.
        assertEquals("<p>椰子鸡双人套餐</p>", shadowOf((WebView) goods.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data);
        TextView count = goods.findViewById(R.id.tv_oval_count);
        // A new user's cart badge starts hidden.
        assertEquals(View.GONE, count.getVisibility());
        Host.click(goods, R.id.tv_add_cart);
        Host.waitForToast("已加入购物车");
        Host.waitFor("the cart count", () -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", count.getText().toString());
        toggle(goods);
    }

    @Test
    public void buyingNowConfirmsTheOrderAndTheStoreLinkOpensTheStore() {
        Host.logIn(Host.newUser());
        GoodsDetailActivity goods = goods();
        Host.click(goods, R.id.tv_buy);
        // ConfirmOrderActivity starts only after the buy step answers. The queue is therefore
        // peeked repeatedly and not popped until that intent appears.
        Host.waitFor("the order to confirm", () -> {
            Intent next = shadowOf(goods).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ConfirmOrderActivity.class.getName());
        });
        // Cleared so that Host.next below takes the store page and not the order.
        shadowOf(goods).clearNextStartedActivities();
        Host.click(goods, R.id.ll_2_store);
        assertEquals("1", Host.<StoreDetailActivity>next(goods).getIntent().getStringExtra("id"));
    }

    @Test
    public void theCartButtonShowsTheCartTabWithThePagesAboveClosed() {
        Host.logIn(Host.newUser());
        GoodsDetailActivity goods = goods();
        Host.click(goods, R.id.ll_shop_cart);
        // The test expects 1 in main.which after the cart button.
        assertEquals(1, main.which);
        // Each activity in the application's list is finishing, except MainActivity, which is not.
        for (Activity page : MyApplication.mApplication.list_activities) assertEquals(page instanceof MainActivity, !page.isFinishing());
    }

    @Test
    public void loggedOutTheGoodsButtonsOpenLogin() {
        GoodsDetailActivity goods = goods();
        for (int id : new int[]{R.id.iv_collect, R.id.tv_add_cart, R.id.tv_buy, R.id.ll_shop_cart}) {
            Host.click(goods, id);
            // started() pops the intent, so each button's login intent is checked on its own.
            assertEquals(LoginActivity.class.getName(), started(goods));
        }
    }

    @Test
    public void aStoreOrGoodsTheServerDoesNotKnowShowsItsMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // Both pages are started straight from intents carrying id 999, which the server answers
        // with its not-found messages.
        StoreDetailActivity store = Host.start(StoreDetailActivity.class, new Intent(app, StoreDetailActivity.class).putExtra("id", "999"));
        Host.start(GoodsDetailActivity.class, new Intent(app, GoodsDetailActivity.class).putExtra("id", "999"));
        Host.waitFor("both messages", () -> ShadowToast.showedToast("店铺不存在") && ShadowToast.showedToast("商品不存在"));
        Host.click(store, R.id.ll_store_desc); // no store, so no description to open
        // Nothing was started.
        assertNull(shadowOf(store).getNextStartedActivity());
    }
}
