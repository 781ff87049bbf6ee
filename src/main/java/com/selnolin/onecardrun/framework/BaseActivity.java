/*
 * Base class for screens. onCreate registers the activity in MyApplication's list and makes the
 * status bar transparent with content drawn beneath it. It then calls onCreateThisActivity, wires
 * the optional iv_back view to finish, and calls initViews and initData in that order. onDestroy
 * unregisters the activity, and permission results are forwarded to PermissionsManager. The static
 * padTitle and initRefresh helpers are shared with BaseFragment.
 */
package com.selnolin.onecardrun.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.permission.PermissionsManager;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;

/**
 * Every screen draws under a transparent status bar; setTitlePadding moves the title bar below it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Activity mActivity;
    protected Application myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        myApp = getApplication();
        // This needs MyApplication.onCreate to have set mApplication; if it is null, this line
        // throws NullPointerException.
        MyApplication.mApplication.list_activities.add(this);
        // From API 21 the window draws its own transparent status bar and lays content under it.
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so on 21 and 22 isDark() has no
        // effect. Below 21 a translucent status bar is used instead.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | (isDark() && Build.VERSION.SDK_INT >= 23 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Subclasses must call setContentView inside onCreateThisActivity, because iv_back is
        // looked up right after it. A layout without iv_back simply gets no back handler.
        onCreateThisActivity();
        View back = findViewById(R.id.iv_back);
        if (back != null)
            back.setOnClickListener(v -> finish());
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.mApplication.list_activities.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its requestCode, goes to the shared manager, which matches
        // pending actions by permission name.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public abstract void onCreateThisActivity();

    public abstract void initViews();

    public abstract void initData();

    /** true: dark status-bar text, for screens with a light background behind the status bar. */
    public boolean isDark() {
        return false;
    }

    public void setTitlePadding() {
        padTitle(findViewById(R.id.rl_title));
    }

    static void padTitle(View title) {
        if (title == null)
            return;
        // The height comes from the platform's status_bar_height dimen; if that dimen is not
        // found, id is 0 and the title is left unchanged.
        int id = title.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id <= 0)
            return;
        int h = title.getResources().getDimensionPixelSize(id);
        ViewGroup.LayoutParams lp = title.getLayoutParams();
        // A fixed height grows by the bar height so the extra top padding does not squeeze the
        // content; wrap_content and match_parent (negative values) are left alone. Example: a 48px
        // title with a 24px bar becomes 72px high with 24px more top padding.
        if (lp != null && lp.height > 0)
            lp.height += h;
        // Padding is added to the current value, so calling this twice pads twice.
        title.setPadding(title.getPaddingLeft(), title.getPaddingTop() + h, title.getPaddingRight(), title.getPaddingBottom());
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    public void setRefresh(RefreshListenerAdapter listener) {
        setRefresh(listener, false);
    }

    public void setRefresh(RefreshListenerAdapter listener, boolean loadMore) {
        // The layout must contain a TwinklingRefreshLayout with id refresh; otherwise findViewById
        // returns null and initRefresh throws NullPointerException.
        initRefresh(findViewById(R.id.refresh), listener, loadMore);
    }

    static void initRefresh(TwinklingRefreshLayout refresh, RefreshListenerAdapter listener, boolean loadMore) {
        refresh.setOnRefreshListener(listener);
        refresh.setEnableLoadmore(loadMore);
    }

    public String getToken() {
        // The token is stored under "user_id" and is an empty string when nothing is saved.
        return SpUtils.getString(this, "user_id", "");
    }

    public void showMessage(String msg) {
        MyUtils.showToast(this, msg);
    }

    public void startNewActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}
