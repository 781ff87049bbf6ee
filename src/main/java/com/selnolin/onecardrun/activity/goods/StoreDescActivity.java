/*
 * Shows the text from the introduction extra in a WebView through WebUtils.loadData and uses the
 * title extra as the screen title; it loads no other data.
 */
package com.selnolin.onecardrun.activity.goods;

import android.webkit.WebView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.utils.WebUtils;

public class StoreDescActivity extends BaseActivity {

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_agreement);
        setTitlePadding();
    }

    @Override
    public void initViews() {
        WebView web_agreement = (WebView) findViewById(R.id.web_agreement);//取得WebView
        WebUtils.loadData(web_agreement, getIntent().getStringExtra("introduction"));

        setTitleText(getIntent().getStringExtra("title"));
    }

    @Override
    public void initData() {

    }
}
