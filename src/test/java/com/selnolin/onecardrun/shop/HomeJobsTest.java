/*
 * Robolectric tests that drive the home screen of MainActivity and the screens it opens: the
 * slider banner, the sectioned recommendation list, the category grid, the message and coupon
 * entries, and city choice. Each test starts from home(). It waits for a known store name and then
 * drains every intent started during startup, so started() and Host.next see only what the test's
 * own clicks start. The tests read or set the static MyApplication.city. Setting it to 广州市 makes
 * 天河早茶 appear on reload, so it decides which stores load. The static helpers home, items and
 * started are also used by StoreGoodsJobsTest.
 */
package com.selnolin.onecardrun.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.GetConpousActivity;
import com.selnolin.onecardrun.activity.goods.MoreCateActivity;
import com.selnolin.onecardrun.activity.goods.SelectCityActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.mine.MessageBeforeActivity;
import com.selnolin.onecardrun.activity.mine.MessageDetailActivity;
import com.selnolin.onecardrun.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bingoogolapple.bgabanner.BGABanner;

/** The home page, choosing a city, categories and the coupons to collect. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Waits until a store from the recommendation list shows, so the home data has loaded. The
     * empty-bodied loop then pops started intents until none is left, which leaves the queue empty
     * for later started() checks.
     */
    static MainActivity home() {
        MainActivity main = Host.start(MainActivity.class);
        Host.waitForText(main, "海岸椰子鸡");
        while (shadowOf(main).getNextStartedActivity() != null) ; // its permission request
        return main;
    }

    static void clickItem(AdapterView<?> list, int position) {
        // The row view is built fresh from the adapter instead of taken from the on-screen
        // children, so rows below the visible area can be clicked too. The position doubles as the
        // row id, and the looper is idled afterwards.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.idle();
    }

    /** The texts of every row of a list, those off the screen too. */
    static String rows(AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        // Each row is prefixed with " |" before its texts are appended, so rows [美食] and [休闲娱乐]
        // read " | [美食] | [休闲娱乐]". The expected strings in the tests depend on this exact
        // separator.
        for (int i = 0; i < list.getCount(); i++) Host.texts(list.getAdapter().getView(i, null, list), out.append(" |"));
        return out.toString();
    }

    /** The texts of every item of a RecyclerView, scrolled through. */
    static String items(RecyclerView rv) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A RecyclerView only lays out holders near the screen, and
            // findViewHolderForAdapterPosition returns null for items that are not laid out. Each
            // position is therefore scrolled to and idled before its holder is read.
            rv.scrollToPosition(i);
            Host.idle();
            Host.texts(rv.findViewHolderForAdapterPosition(i).itemView, out.append(" |"));
        }
        // Returns to the top so later lookups of holder 1, and pulls that start at the top, find
        // the list where they expect it.
        rv.scrollToPosition(0);
        Host.idle();
        return out.toString();
    }

    static String started(Activity from) {
        // Pops the next started intent and returns its target class name. It throws
        // NullPointerException when nothing was started.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static ListView listIn(View root) {
        // Depth-first search that returns the first ListView at or under root, or null when there
        // is none.
        if (root instanceof ListView) return (ListView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) root).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The screens drop a second request within a second of the last (System.currentTimeMillis). */
    static void pause() {
        try {
            // Sleeps 1050 ms of real time, 50 ms past the one-second window. An interrupt fails
            // the test instead of being swallowed.
            Thread.sleep(1050);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeShowsItsThreeSectionsAndAnHtmlSliderOpensItsPage() {
        MainActivity main = home();
        BGABanner banner = main.findViewById(R.id.sy_banner);
        assertEquals(3, banner.getItemCount());
        String all = items(main.findViewById(R.id.rv_first_goods));
        // String.matches must cover the whole string, so each .* absorbs the text between two
        // expected names and only their order is checked.
        assertTrue(all, all.matches(".*推荐商家.*悦美美甲.*书香咖啡.*潮流品牌展示区.*星光KTV.*万象潮品店.*折扣展示区.*罗湖茶餐厅.*童趣乐园.*"));
        assertEquals("深圳市", MyApplication.city); // the location finds nothing and changes nothing
        banner.setCurrentItem(0); // the first slider shown, as the banner moves on by itself
        Host.idle();
        // The first slider opens MessageDetailActivity. Its WebView content comes from
        // loadDataWithBaseURL, which the shadow records for the check below.
        banner.getItemView(0).performClick();
        MessageDetailActivity page = Host.next(main);
        Host.waitForText(page, "新人专享");
        WebView web = page.findViewById(R.id.web_agreement);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("注册即送优惠券"));
    }

    @Test
    public void pullingTheHomePageDownReloadsIt() {
        MainActivity main = home();
        // Bound connections are counted after the first location, so the final check shows that
        // the two pulls add no lasting bindings.
        int located = shadowOf(main.getApplication()).getBoundServiceConnections().size();
        // The city changes before the pull, so the reload is visible: 天河早茶 only shows once the 广州市
        // data loads.
        MyApplication.city = "广州市";
        Host.drag(main.findViewById(R.id.refresh), 300);
        Host.waitForText(main, "天河早茶");
        Host.drag(main.findViewById(R.id.refresh), 300);
        // The second pull shows no new text to wait for, so all pending work is settled instead.
        Host.settle();
        // each pull locates anew and lets the last location client go
        assertEquals(located, shadowOf(main.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void aCategoryOnTheHomePageOrInMoreCategoriesOpensItsStores() {
        MainActivity main = home();
        AdapterView<?> grid = main.findViewById(R.id.gv_cate_menus);
        assertEquals(" | [美食] | [休闲娱乐] | [丽人] | [酒店] | [购物] | [生活服务] | [运动健身] | [亲子] | [教育培训] | [更多]", rows(grid));
        clickItem(grid, 0);
        StoreListActivity food = Host.next(main);
        ListView stores = food.findViewById(R.id.lv_mall_list);
        Host.waitFor("4 stores", () -> stores.getCount() == 4);
        assertTrue(rows(stores), rows(stores).matches(".*海岸椰子鸡.*福田老火锅.*罗湖茶餐厅.*龙岗烧烤.*"));
        // Position 9 is 更多, the last cell, which opens MoreCateActivity and not a store list.
        clickItem(grid, 9);
        MoreCateActivity more = Host.next(main);
        AdapterView<?> all = more.findViewById(R.id.gv_mall_list);
        Host.waitFor("10 categories", () -> all.getCount() == 10);
        // The title check below expects position 7 of the ten categories to be 亲子.
        clickItem(all, 7);
        StoreListActivity kids = Host.next(more);
        Host.waitForText(kids, "童趣乐园");
        assertEquals("亲子", ((TextView) kids.findViewById(R.id.tv_text_left)).getText().toString());
    }

    @Test
    public void theUnreadCountShowsOnTheMessageEntryWhichOpensTheMessagesOnceLoggedIn() {
        Host.logIn(Host.newUser());
        MainActivity main = home();
        TextView count = main.findViewById(R.id.tv_msg_count);
        // The count view stays hidden until the unread count arrives.
        Host.waitFor("unread count", () -> count.getVisibility() == View.VISIBLE);
        assertEquals("2", count.getText().toString());
        Host.click(main, R.id.ll_msg_list);
        assertEquals(MessageBeforeActivity.class.getName(), started(main));
    }

    @Test
    public void loggedOutTheMessageAndCouponEntriesOpenLoginAndNoCountShows() {
        MainActivity main = home();
        assertEquals(View.GONE, main.findViewById(R.id.tv_msg_count).getVisibility());
        Host.click(main, R.id.ll_msg_list);
        assertEquals(LoginActivity.class.getName(), started(main));
        Host.click(main, R.id.iv_conpous);
        assertEquals(LoginActivity.class.getName(), started(main));
    }

    @Test
    public void aChosenCityBecomesTheHomeCityWithItsStores() {
        MainActivity main = home();
        Host.click(main, R.id.ll_my_location);
        // Peeks without removing, so the same intent stays available to Host.next and is later
        // passed back through receiveResult.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        SelectCityActivity cities = Host.next(main);
        ListView list = cities.findViewById(R.id.lv_list);
        Host.waitFor("4 cities", () -> list.getCount() == 4);
        assertEquals(" | [B] [北京市] | [G] [广州市] | [S] [上海市] | [深圳市]", rows(list));
        View bar = cities.findViewById(R.id.sidrbar);
        long t = SystemClock.uptimeMillis();
        // Touches the middle of the 19th of 27 equal slots of the index bar, which the next
        // assertion expects to be S.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 18.5f / 27, 0));
        Host.idle();
        assertEquals(2, list.getSelectedItemPosition()); // S: 上海市
        // Without the sleep, the search request falls within a second of the city list request and
        // is dropped.
        pause();
        ((TextView) cities.findViewById(R.id.et_search)).setText("广");
        Host.click(cities, R.id.tv_search);
        Host.waitFor("one city", () -> list.getCount() == 1);
        clickItem(list, 0);
        // Picking a city finishes the list with result code 15. That result is then handed to
        // MainActivity by hand, together with the intent peeked earlier.
        assertEquals(15, shadowOf(cities).getResultCode());
        shadowOf(main).receiveResult(asked, 15, shadowOf(cities).getResultIntent());
        Host.waitForText(main, "天河早茶");
        assertEquals("广州市", ((TextView) main.findViewById(R.id.tv_city_name)).getText().toString());
    }

    @Test
    public void aLoggedInUserCollectsACouponOfTheCity() {
        Host.logIn(Host.newUser());
        MainActivity main = home();
        Host.click(main, R.id.iv_conpous);
        GetConpousActivity coupons = Host.next(main);
        ListView list = coupons.findViewById(R.id.lv_list);
        Host.waitFor("5 coupons", () -> list.getCount() == 5);
        assertFalse(rows(list).contains("早茶满60减8"));
        list.getChildAt(1).findViewById(R.id.tv_useing_now).performClick();
        Host.waitForToast("领取成功");
        // Afterwards 满50减5 still offers 立即领取 and 满100减15 shows 已领取, which shows that the click on
        // child 1 collected the second coupon.
        Host.waitFor("collected", () -> rows(list).matches(".*满50减5.*立即领取.*满100减15.*已领取.*"));
    }
}
