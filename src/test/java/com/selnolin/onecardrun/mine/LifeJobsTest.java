/*
 * Robolectric tests of Main's life tab, whose bank, living-service and government-service grids
 * fill in asynchronously. Bank 0 opens an InfoActivity page, while bank 2 and the first entry of
 * each service grid only show a not-yet-open notice.
 */
package com.selnolin.onecardrun.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.GridView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.life.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Main's life tab (生活): bank, living and government services from life_page. */
@RunWith(RobolectricTestRunner.class)
public class LifeJobsTest {

    private static MainActivity life() {
        MainActivity main = Host.start(MainActivity.class);
        Host.click(main, R.id.ll_tab4);
        // Starts recorded while switching tabs are cleared, so the final check that nothing was
        // started only covers the taps.
        shadowOf(main).clearNextStartedActivities();
        // The page counts as loaded once the bank grid has four children.
        Host.waitFor("the life page", () -> ((GridView) main.findViewById(R.id.lv_bank_list)).getChildCount() == 4);
        return main;
    }

    private static void tap(MainActivity main, int grid, int i) {
        GridView g = main.findViewById(grid);
        // The child view is passed with both position and id set to i, as a real tap on that cell
        // would report.
        g.performItemClick(g.getChildAt(i), i, i);
        Host.idle();
    }

    /** The text of the dialog shown last, closed after reading. */
    private static String notice() {
        Dialog d = Host.dialog();
        String text = Host.texts(d.getWindow().getDecorView(), new StringBuilder());
        // Each notice is closed after reading, before the next tap shows another.
        d.dismiss();
        return text;
    }

    @Test
    public void anOpenBankShowsItsPage() {
        MainActivity main = life();
        tap(main, R.id.lv_bank_list, 0);
        InfoActivity info = Host.next(main);
        String html = shadowOf((WebView) info.findViewById(R.id.web_agreement)).getLastLoadDataWithBaseURL().data;
        // The page's HTML goes into the WebView and must name 工商银行.
        assertTrue(html, html.contains("工商银行"));
    }

    @Test
    public void closedBanksAndEveryLivingOrGovernmentServiceAreNotOpenYet() {
        MainActivity main = life();
        String screen = Host.screen(main);
        assertTrue(screen, screen.contains("水费") && screen.contains("社保查询"));
        tap(main, R.id.lv_bank_list, 2);
        assertTrue(notice().contains("该功能暂未开放"));
        tap(main, R.id.lv_life_service, 0);
        assertTrue(notice().contains("该功能暂未开放"));
        tap(main, R.id.lv_g_service, 0);
        assertTrue(notice().contains("该功能暂未开放"));
        // None of the refused taps started an activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
