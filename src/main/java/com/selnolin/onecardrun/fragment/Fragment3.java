/*
 * Shows the user's orders as five tabs, each an OrderListFragment told its tab index, paged by a
 * ViewPager linked to a TabLayout. Pages load through initData, which this class calls in several
 * cases: on a swipe to a neighbouring tab, on the first start after onStop, when MessageEvents
 * arrive, and through refreshOrder. fragmentList is shared by the pager adapter and all these
 * callers, and its positions match the tab titles.
 */
package com.selnolin.onecardrun.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.framework.BaseFragment;
import com.selnolin.onecardrun.utils.AtyUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment3 extends BaseFragment {

    private TabLayout tabLayout;
    private List<String> listTitle;
    public ViewPager vp_content;
    /**
     * -1 until the first page selection, so the first selection never triggers a reload.
     */
    private int lastPosition = -1;
    /**
     * Position i holds the page for tab i; instantiateItem replaces entries with restored pages.
     */
    public List<BaseFragment> fragmentList = new ArrayList<>();

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_3, null);
    }

    @Override
    public void initViews(View view) {
        view.findViewById(R.id.iv_back).setVisibility(View.GONE);
        // The arrow is hidden, yet its click would switch MainActivity back to tab 0.
        view.findViewById(R.id.iv_back).setOnClickListener(v -> MainActivity.activity.toOtherFragment(0));
        setTitlePadding();
        ((TextView) view.findViewById(R.id.tv_title)).setText("我的订单");
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Posted to the view's queue instead of being run at once, so the indicator change runs
        // after the current setup code.
        tabLayout.post(() -> AtyUtils.setTabLayoutIndicator(tabLayout, 8, 8));
        vp_content = (ViewPager) view.findViewById(R.id.vp_content);

        listTitle = new ArrayList<>();
        listTitle.add("全部订单");
        listTitle.add("待付款");
        listTitle.add("待使用");
        listTitle.add("已完成");
        listTitle.add("已取消/退款");

        for (int i = 0; i < listTitle.size(); i++) {
            OrderListFragment item = new OrderListFragment();
            item.index = i;
            // Also kept in the arguments, which a page restored after a rotation gets back.
            item.setArguments(new Bundle());
            item.getArguments().putInt("index", i);
            fragmentList.add(item);
        }

        // The adapter hands out the instances kept in fragmentList, and puts a restored page in
        // its place, so initData calls on that list reach the pages being shown.
        vp_content.setAdapter(new OrderListViewPager(getChildFragmentManager()));
        tabLayout.setupWithViewPager(vp_content);
        EventBus.getDefault().register(this);
        vp_content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reloads only when the new position is one away from the last. A swipe from 1 to
                // 2 reloads page 2, while tapping from tab 0 to tab 3 does not.
                if (lastPosition != -1 && (position == (lastPosition - 1) || (lastPosition + 1) == position)) {
                    fragmentList.get(position).initData();
                }
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen was stopped, so the next onStart reloads the visible page once.
        needRefresh = true;
    }

    private boolean needRefresh;

    @Override
    public void onStart() {
        super.onStart();
        if (needRefresh) {
            fragmentList.get(vp_content.getCurrentItem()).initData();
            needRefresh = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Type -8 reloads page 0 only if it is visible, type 8 reloads pages 0 and 1, and type 7
        // reloads pages 2 and 3. Types 6, 5 and -7 reload the visible page and its neighbours,
        // clamped at the ends: current 2 reloads 1, 2 and 3; current 4 reloads 4 and 3; current 0
        // reloads 0 and 1.
        if (event.type == -8) {

            int index = vp_content.getCurrentItem();
            if (index == 0) {
                fragmentList.get(0).initData();
            }
        } else if (event.type == 8) {
            fragmentList.get(0).initData();
            fragmentList.get(1).initData();

        } else if (event.type == 7) {
            fragmentList.get(2).initData();
            fragmentList.get(3).initData();
        } else if (event.type == 6 || event.type == 5 || event.type == -7) {
            int index = vp_content.getCurrentItem();
            if (index == 0) {
                fragmentList.get(0).initData();
                fragmentList.get(1).initData();
            } else if (index == fragmentList.size() - 1) {
                fragmentList.get(fragmentList.size() - 1).initData();
                fragmentList.get(fragmentList.size() - 2).initData();
            } else {
                fragmentList.get(index).initData();
                fragmentList.get(index - 1).initData();
                fragmentList.get(index + 1).initData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void refreshOrder() {
        // Lets other classes reload only the visible page.
        fragmentList.get(vp_content.getCurrentItem()).initData();
    }

    /**
     * Serves pages from fragmentList; its count and titles both come from listTitle, so there are
     * five pages.
     */
    class OrderListViewPager extends FragmentPagerAdapter {

        public OrderListViewPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        // After a restore the pager reuses the saved page instead of calling getItem, so that page
        // takes its place in fragmentList.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            fragmentList.set(position, (BaseFragment) item);
            return item;
        }

        @Override
        public int getCount() {
            return listTitle.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return listTitle.get(position);
        }
    }
}
