/*
 * Shows the user's coupons as a paged list. Pull-to-refresh resets pageIndex to 1, load-more
 * raises it, and each load sends a GET with the token and the page. A page-1 reply replaces
 * conpousList and later pages append to it, after which the list is handed to the adapter and
 * redrawn. A return to request code 19 that carries a data Intent reloads page 1.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.MyConpousAdapter;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.MyUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 我的优惠卷
public class MyConpousActivity extends BaseActivity {

    private MyConpousAdapter adapter;
    /**
     * A 1-based page number sent as "page"; refresh and the code-19 return set it to 1, and
     * load-more raises it.
     */
    private int pageIndex = 1;
    private List<Conpous> conpousList = new ArrayList<>();

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_normal_list);
        setTitlePadding();
        setTitleText("我的优惠券");
    }

    @Override
    public void initViews() {
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                pageIndex = 1;
                // The request goes out 1000 ms after the pull, and finishRefreshing runs as soon
                // as the request is queued, not when its reply lands.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMyConpousList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Raised before the delayed request, so this load asks for the next page, e.g. 1
                // becomes 2.
                pageIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMyConpousList();
                        refreshLayout.finishLoadmore();
                    }
                }, 1000);
            }
        }, true);

        ListView listView = (ListView) findViewById(R.id.lv_list);
        // A fully transparent ColorDrawable hides the row dividers against the #f6f6f6 background.
        listView.setDivider(new ColorDrawable(0));
        listView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        listView.setAdapter(adapter = new MyConpousAdapter(mActivity, conpousList));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A return without a data Intent reloads nothing.
        if (null != intent) {
            switch (requestCode) {
                case 19:
                    pageIndex = 1;
                    getMyConpousList();
                    break;
            }
        }
    }

    @Override
    public void initData() {
        getMyConpousList();
    }

    // 获取我的优惠券列表
    private void getMyConpousList() {
        Request<String> request = NoHttp.createStringRequest(Api.my_coupons, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        request.add("page", pageIndex);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    // Clearing on page 1 before parsing means a page-1 reply with a non-100 code
                    // or bad JSON ends with an empty list.
                    if (pageIndex == 1) {
                        conpousList.clear();
                    }
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 100) {
                        JSONArray array = obj.getJSONArray("data");
                        conpousList.addAll(ParseProtocol.parseConpous(array));
                    } else {
                        if (pageIndex == 1) {
                            // This reply's error text is read from "msg"; past page 1, a non-100
                            // code is shown as the end of the list instead.
                            MyUtils.showToast(mActivity, obj.getString("msg"));
                        } else {
                            MyUtils.showToast(mActivity, "没有更多了");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached whether parsing succeeded or threw, so each reply received redraws the
                // adapter with the current list.
                adapter.setData(conpousList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }
}
