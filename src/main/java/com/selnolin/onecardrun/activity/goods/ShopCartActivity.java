/*
 * Hosts Fragment2 in the fl_content frame and sets result code 55 with an empty Intent as soon as
 * the views are set up, so a caller waiting for a result gets 55 unless a later setResult replaces
 * it.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.fragment.Fragment2;
import com.selnolin.onecardrun.framework.BaseActivity;

/**
 * 购物车
 */
public class ShopCartActivity extends BaseActivity {

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_frame);
    }

    /**
     * 视图相关的初始化
     */
    @Override
    public void initViews() {
        // commitAllowingStateLoss lets the fragment swap go through even after the activity's
        // state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, new Fragment2())
                .commitAllowingStateLoss();

        setResult(55, new Intent());
    }

    /**
     * 业务数据相关的初始化
     */
    @Override
    public void initData() {

    }

}
