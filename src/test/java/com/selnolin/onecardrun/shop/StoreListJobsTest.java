/*
 * Robolectric tests that drive searching and the store list through the real screens, checking
 * store names in the rows text, the saved "search_history" value, toasts and the screens that get
 * opened. search() reaches the search screen from home. stores() blocks until the store ListView
 * holds an exact row count and then returns its rows text. pick() opens one of the three filter
 * dialogs and clicks an entry. Each result screen is taken with Host.next right after the click
 * that opened it, before the test acts on the screen that opened it again.
 */
package com.selnolin.onecardrun.shop;

import static com.selnolin.onecardrun.shop.HomeJobsTest.clickItem;
import static com.selnolin.onecardrun.Host.drag;
import static com.selnolin.onecardrun.shop.HomeJobsTest.home;
import static com.selnolin.onecardrun.shop.HomeJobsTest.listIn;
import static com.selnolin.onecardrun.shop.HomeJobsTest.pause;
import static com.selnolin.onecardrun.shop.HomeJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.SearchPreActivity;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching and the store list with its filters and pages. */
@RunWith(RobolectricTestRunner.class)
public class StoreListJobsTest {

    static SearchPreActivity search() {
        // Starts at the home screen and taps its search card; the search screen that tap opens is
        // returned.
        MainActivity main = home();
        Host.click(main, R.id.cv_search);
        return Host.next(main);
    }

    static String stores(StoreListActivity list, int count) {
        ListView stores = list.findViewById(R.id.lv_mall_list);
        // Waiting for an exact count keeps rows from the previous filter or page from passing. For
        // example, stores(list, 4) after a category pick does not return while the ten unfiltered
        // rows are still shown.
        Host.waitFor(count + " stores", () -> stores.getCount() == count);
        return rows(stores);
    }

    /** Opens a filter of the store list and picks one of its entries. */
    static void pick(StoreListActivity list, int filter, int entry) {
        Host.click(list, filter);
        // The dialog can show before its list is inside the window, so the wait checks both before
        // the entry is clicked.
        Host.waitFor("the filter's list", () -> Host.dialog() != null && Host.dialog().isShowing()
                && listIn(Host.dialog().getWindow().getDecorView()) != null);
        clickItem(listIn(Host.dialog().getWindow().getDecorView()), entry);
    }

    @Test
    public void aHotKeyTheHistoryOrTypedTextOpenTheStoresFound() {
        SearchPreActivity search = search();
        AdapterView<?> keys = search.findViewById(R.id.gv_keys);
        // Five hot keys are expected; key 0 finds a single store, the hot-pot one.
        Host.waitFor("hot keys", () -> keys.getCount() == 5);
        clickItem(keys, 0);
        assertTrue(stores(Host.next(search), 1).contains("福田老火锅"));
        pause();
        ((EditTextLinearLayout) search.findViewById(R.id.tv_search)).setText("拿铁");
        Host.click(search, R.id.tv_s);
        assertTrue(stores(Host.next(search), 1).contains("书香咖啡"));
        AdapterView<?> history = search.findViewById(R.id.gv_search_history);
        // The history grid lists the newest search first, so the typed 拿铁 stands ahead of the 火锅
        // hot key searched before it.
        assertEquals(" | [拿铁] | [火锅]", rows(history));
        pause();
        // Entry 1 is the older 火锅. The saved string stays 拿铁,火锅 afterwards, so searching a key
        // already in the history does not move it to the front.
        clickItem(history, 1);
        assertTrue(stores(Host.next(search), 1).contains("福田老火锅"));
        assertEquals("拿铁,火锅", SpUtils.getString(search, "search_history", ""));
    }

    @Test
    public void anEmptySearchIsRefusedAndTheHistoryIsKeptUntilCleared() {
        // The history is written to SpUtils before the screen opens, so the grid must read it when
        // the screen starts.
        SpUtils.putData(RuntimeEnvironment.getApplication(), "search_history", "美甲,KTV");
        SearchPreActivity search = search();
        // Searching with an empty box must show the prompt toast and open no screen.
        Host.click(search, R.id.tv_s);
        assertEquals("请输入搜索关键字", Host.toast());
        assertNull(shadowOf(search).getNextStartedActivity());
        AdapterView<?> history = search.findViewById(R.id.gv_search_history);
        assertEquals(" | [美甲] | [KTV]", rows(history));
        // Clearing must empty both the grid and the saved string.
        Host.click(search, R.id.tv_clear);
        assertEquals(0, history.getCount());
        assertEquals("", SpUtils.getString(search, "search_history", ""));
    }

    @Test
    public void theStoreListFiltersByCategoryDistrictAndSortAndOpensAStore() {
        MainActivity main = home();
        RecyclerView sections = main.findViewById(R.id.rv_first_goods);
        // Position 1 of the home sections holds the section whose more link opens the full store
        // list.
        sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_to_more).performClick();
        StoreListActivity list = Host.next(main);
        // Unfiltered, the list shows its first page of ten stores.
        stores(list, 10);
        // Entry 1 of the left, category filter leaves four stores.
        // searchingWithEnterKeepsTheCategoryPicked expects this category's label to read 美食.
        pick(list, R.id.rl_left, 1);
        assertTrue(stores(list, 4).matches(".*海岸椰子鸡.*福田老火锅.*罗湖茶餐厅.*龙岗烧烤.*"));
        // District entry 1 is 南山区 and leaves one store. Entry 0 then brings back all four of the
        // category, so the category stays applied when the district changes.
        pick(list, R.id.rl_middle, 1);
        assertEquals("南山区", ((TextView) list.findViewById(R.id.tv_text_middle)).getText().toString());
        assertTrue(stores(list, 1).contains("海岸椰子鸡"));
        pick(list, R.id.rl_middle, 0);
        stores(list, 4);
        pick(list, R.id.rl_right, 3);
        ListView rows = list.findViewById(R.id.lv_mall_list);
        // The sort keeps the count at four, so the wait is on the order of the names rather than
        // on the count.
        Host.waitFor("by sales", () -> rows(rows).matches(".*福田老火锅.*海岸椰子鸡.*罗湖茶餐厅.*龙岗烧烤.*"));
        rows.getChildAt(0).performClick();
        StoreDetailActivity store = Host.next(list);
        // After sorting by sales the top row is 福田老火锅, and its store id reaches the detail screen
        // as the string extra "2".
        assertEquals("2", store.getIntent().getStringExtra("id"));
    }

    @Test
    public void searchingWithEnterKeepsTheCategoryPicked() {
        StoreListActivity list = Host.start(StoreListActivity.class);
        stores(list, 10);
        pick(list, R.id.rl_left, 1);
        stores(list, 4);
        pause();
        EditText text = list.findViewById(R.id.et_search);
        text.setText("海");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.settle();
        ListView found = list.findViewById(R.id.lv_mall_list);
        // The category picked before the search stays applied, so only one of the stores matching
        // 海 is left.
        assertTrue(rows(found), found.getCount() == 1 && rows(found).contains("海岸椰子鸡")); // not 海景酒店
        // The left label still names the category after the search.
        assertEquals("美食", ((TextView) list.findViewById(R.id.tv_text_left)).getText().toString());
    }

    @Test
    public void pullingTheListUpLoadsTheNextPageUntilTheLastAndDownTheFirstAgain() {
        StoreListActivity list = Host.start(StoreListActivity.class);
        ListView rows = list.findViewById(R.id.lv_mall_list);
        stores(list, 10);
        // Selecting the last row leaves the list unable to scroll further down, which the refresh
        // layout needs before an upward drag can load more.
        rows.setSelection(9);
        Host.idle();
        // A negative drag pulls up; the second page adds five stores, giving fifteen.
        drag(list.findViewById(R.id.refresh), -200);
        stores(list, 15);
        rows.setSelection(14);
        Host.idle();
        drag(list.findViewById(R.id.refresh), -200);
        Host.waitForToast("没有更多了！"); // past the last page
        // The refused page leaves the fifteen rows in place.
        stores(list, 15);
        // Back at the top, a downward drag refreshes and reloads only the first ten.
        rows.setSelection(0);
        Host.idle();
        drag(list.findViewById(R.id.refresh), 200);
        stores(list, 10);
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyView() {
        SearchPreActivity search = search();
        ((EditTextLinearLayout) search.findViewById(R.id.tv_search)).setText("不存在的店");
        Host.click(search, R.id.tv_s);
        StoreListActivity list = Host.next(search);
        // The wait is on the empty view rather than on a count, since zero rows also holds before
        // any answer arrives.
        Host.waitFor("the empty view", () -> list.findViewById(R.id.ll_nogoods).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_mall_list)).getCount());
    }
}
