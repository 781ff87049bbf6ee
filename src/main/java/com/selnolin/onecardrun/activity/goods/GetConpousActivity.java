/*
 * Paged list of coupons the user can claim in the current city. Pull-to-refresh resets pageIndex
 * to 1 and load-more advances it, and each calls getConpousList after a one-second delay. The
 * adapter callback and a result under request code 19 also reload from page 1. getConpousList
 * replaces the list on page 1, appends on later pages, then pushes conpousList into the adapter.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.NewConpousAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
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

public class GetConpousActivity extends BaseActivity{


    /**
     * One-based page number sent with each request. It steps back by one when a later page returns
     * nothing or fails, so the next load-more asks for the same page again.
     */
    private int pageIndex = 1;

    private List<Conpous> conpousList = new ArrayList<>();
    private NewConpousAdapter adapter;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_normal_list);
        setTitlePadding();
        setTitleText("领券");
    }

    @Override
    public void initViews() {

        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                pageIndex = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getConpousList();
                        // finishRefreshing runs right after the request is queued, so the spinner
                        // stops before the response arrives; finishLoadmore below behaves the same
                        // way.
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                pageIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getConpousList();
                        refreshLayout.finishLoadmore();
                    }
                }, 1000);
            }
        }, true);

        ListView lv_list = (ListView) findViewById(R.id.lv_list);

        // Any callback from the adapter, whatever its which value, reloads from page 1 so the list
        // reflects the change.
        lv_list.setAdapter(adapter = new NewConpousAdapter(mActivity, conpousList, new DialogCallback() {
            @Override
            public void onCallBack(int which, Object... paramers) {
                pageIndex = 1;
                getConpousList();
            }
        }));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 19) {
            pageIndex = 1;
            getConpousList();
        }
    }

    @Override
    public void initData() {
        getConpousList();
    }

    private void getConpousList() {

        Request<String> request = NoHttp.createStringRequest(Api.coupon_list, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        // MyApplication.city filters the coupons by city, and the page number selects the slice.
        request.add("cityName", MyApplication.city);
        request.add("page", pageIndex);

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {

                try {
                    // Clearing happens before parsing, so on page 1 the old list is dropped even
                    // when the response carries an error code or bad JSON.
                    if (pageIndex == 1) {
                        conpousList.clear();
                    }

                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 100) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        conpousList.addAll(ParseProtocol.parseConpous2(array));
                    } else if (pageIndex == 1) {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    } else {
                        MyUtils.showToast(mActivity, "没有更多了");
                        pageIndex--;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The adapter is refreshed on every success callback, including error codes and
                // parse failures, so a cleared page-1 list shows as empty.
                adapter.setData(conpousList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // A failure undoes a load-more increment but never takes pageIndex below 1.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

}
