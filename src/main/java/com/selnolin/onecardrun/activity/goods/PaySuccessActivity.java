/*
 * Screen shown after a successful payment. Building its views posts event 8, so screens subscribed
 * to that type, such as OrderDetailActivity, reload. Both buttons walk the application's
 * list_activities from newest to oldest, finishing screens, then switch MainActivity to a tab and
 * close this one.
 */
package com.selnolin.onecardrun.activity.goods;

import android.view.View;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.framework.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class PaySuccessActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_pay_success);
        setTitlePadding();
        setTitleText("订单支付");
    }

    @Override
    public void initViews() {
        findViewById(R.id.tv_2_order_list).setOnClickListener(this);
        findViewById(R.id.tv_continue_2_buy).setOnClickListener(this);
        // Posted from initViews, so it fires once when the screen is built, before any click.
        EventBus.getDefault().post(new MessageEvent(8));
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        MyApplication myApp = (MyApplication) this.myApp;

        switch (v.getId()) {
            case R.id.tv_2_order_list:             // 查看订单
                // Every entry except MainActivity is finished, this screen included; each
                // MainActivity entry instead switches the static MainActivity.activity to tab 2.
                for (int i = myApp.list_activities.size()-1; i >= 0 ; i--) {
                    if(myApp.list_activities.get(i) instanceof MainActivity) {
                        MainActivity.activity.toOtherFragment(2);
                    } else {
                        myApp.list_activities.get(i).finish();
                    }
                }
                finish();
                break;
            case R.id.tv_continue_2_buy:        // 继续购物
                // Keeps MainActivity and this screen, finishes all others, then switches to the home tab;
                // this screen is closed at the end of onClick.
                for (int i = myApp.list_activities.size()-1; i >= 0 ; i--) {
                    if(!(myApp.list_activities.get(i) instanceof MainActivity)
                            && !(myApp.list_activities.get(i) instanceof PaySuccessActivity)) {
                        myApp.list_activities.get(i).finish();
                    }
                }
                // Switches tab only after the loop has finished the other screens.
                MainActivity.activity.toOtherFragment(0);
                break;
        }
        // Reached for both buttons and for any other clicked id.
        finish();
    }
}
