/*
 * Shows the product categories from the more_types endpoint in a grid and opens StoreListActivity
 * for a tapped category. initData throttles loads with cacheTime and ignores calls within 1000 ms
 * of the last accepted one. Pull-to-refresh waits one second, calls initData and ends the refresh
 * animation. On each successful response, getAllCate parses the data array into OrderMenu items
 * and replaces the grid's adapter and click listener.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.CateMenuAdapter;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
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

/**
 * 更多分类
 */
public class MoreCateActivity extends BaseActivity {

    private GridView gv_mall_list;
    /**
     * Time in milliseconds of the last accepted load. It starts at 0, so the first initData call
     * always passes the throttle.
     */
    private long cacheTime;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_more_cate);
        setTitlePadding();
        setTitleText("更多分类");
    }

    @Override
    public void initViews() {
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // The delay matches the throttle window. A load started before the refresh gesture
                // is at least 1000 ms old by the time initData runs, so the throttle lets the
                // refresh through.
                new Handler().postDelayed(() -> {
                    initData();
                    refreshLayout.finishRefreshing();
                }, 1000);
            }
        });


        gv_mall_list = (GridView) findViewById(R.id.gv_mall_list);

    }

    @Override
    public void initData() {
        // Calls less than 1000 ms after the previous accepted load return without a request. For
        // example, a load at t and a call at t+400 is dropped.
        if (System.currentTimeMillis() - cacheTime < 1000) return;
        cacheTime = System.currentTimeMillis();

        getAllCate();
    }

    public void getAllCate() {
        Request<String> request = NoHttp.createStringRequest(Api.more_types, RequestMethod.GET);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        // Each element becomes one OrderMenu built from typeLogo, typeName and
                        // typesId. optString yields "" for missing fields instead of throwing.
                        JSONArray jsonData = jsonObject.getJSONArray("data");
                        List<OrderMenu> datas = new ArrayList<>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject obj = jsonData.getJSONObject(i);
                            OrderMenu data = new OrderMenu();
                            data.img = obj.optString("typeLogo");
                            data.title = obj.optString("typeName");
                            data.id = obj.optString("typesId");
                            datas.add(data);
                        }
                        // A fresh adapter is set on every successful response, so the grid always
                        // reflects the latest list.
                        gv_mall_list.setAdapter(new CateMenuAdapter(mActivity, datas, 1));
                        gv_mall_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The listener captures this response's datas, so position indexes
                                // the same list the grid is showing. The category id and name are
                                // passed as extras.
                                startActivity(new Intent(mActivity, StoreListActivity.class)
                                        .putExtra("id", datas.get(position).id)
                                        .putExtra("name", datas.get(position).title));
                            }
                        });
                    } else {
                        // getString throws if message is absent, and that exception is caught and
                        // logged below.
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // On a transport failure, the status and exception are logged, a network-error
                // toast is shown, and the grid is left unchanged.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }


}
