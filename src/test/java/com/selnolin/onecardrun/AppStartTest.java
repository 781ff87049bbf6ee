package com.selnolin.onecardrun;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.selnolin.onecardrun.activity.GuideActivity;
import com.selnolin.onecardrun.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start (README): a new user launches the app from the launcher and ends on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void newUserEndsOnMainWithTheHomePage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity welcome = Host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure); // agree to the protocol
        Host.idleFor(1000);
        GuideActivity guide = Host.next(welcome);
        ViewPager pages = guide.findViewById(R.id.vp_content);
        pages.setCurrentItem(2);
        Host.idle();
        pages.getChildAt(pages.getChildCount() - 1).performClick();
        MainActivity main = Host.next(guide);
        Host.waitForText(main, "海岸椰子鸡"); // a store of the home page, fetched from the shop server
        String screen = Host.screen(main);
        System.out.println(screen);
        assertTrue(screen, screen.contains("首页"));
    }
}
