/*
 * Shows one status tab of the user's orders as a paged list. Each instance reads a tab index from
 * its arguments, and getOrderList turns that index into an orderStatus filter and POSTs it with
 * the page number. Pull-to-refresh resets to page 1 and load-more moves to the next page, each
 * fetching after a one-second delay. Responses append to orderList, which the adapter shares, and
 * the empty view is swapped with the list depending on whether any orders remain. The adapter can
 * call back to reload from page 1, and the parent Fragment3's pager decides the last flag passed
 * to CallServer.
 */
package com.selnolin.onecardrun.fragment;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.adapter.OrderAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.OrderItem;
import com.selnolin.onecardrun.framework.BaseFragment;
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

public class OrderListFragment extends BaseFragment {

    /**
     * Shown instead of the refresh layout whenever orderList is empty after a response.
     */
    private View ll_nogoods;
    private TwinklingRefreshLayout refresh;

    private List<OrderItem> orderList = new ArrayList<>();
    private OrderAdapter adapter;
    /**
     * One-based number of the page to request next.
     */
    private int pageIndex = 1;
    private MainActivity mainActivity;
    /**
     * Time of the last page-1 request; only page 1 is throttled with it.
     */
    private long getDatatime;

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_normal_list, null);
    }

    @Override
    public void initViews(View view) {
        // The fragment must be created with an "index" argument from 0 to 4; getArguments()
        // returns null when no arguments were set.
        index = getArguments().getInt("index");
        // This cast requires the host activity to be MainActivity.
        mainActivity = (MainActivity) context;
        ListView lv = (ListView) view.findViewById(R.id.lv_list);
        refresh = (TwinklingRefreshLayout) view.findViewById(R.id.refresh);
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // finishRefreshing runs right after the request is queued, not when its response
                // arrives.
                pageIndex = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOrderList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // pageIndex is incremented before the fetch and is rolled back if the request
                // fails or the page has no data.
                pageIndex++;
                new Handler().postDelayed(() -> {
                    getOrderList();
                    refreshLayout.finishLoadmore();
                }, 1000);
            }
        }, true);

        ll_nogoods = view.findViewById(R.id.ll_nogoods);
        // Callback value 1 and value 2 both reset to page 1 and fetch again, with value 2 going
        // through initData; any other value is ignored.
        lv.setAdapter(adapter = new OrderAdapter(context, orderList, index, new DialogCallback() {
            @Override
            public void onCallBack(int fromIndex, Object... str) {
                if (fromIndex == 1) {
                    pageIndex = 1;
                    getOrderList();
                }
                if (fromIndex == 2)
                    initData();
            }
        }));

        // The header view takes list position 0, ahead of the first order row.
        lv.addHeaderView(View.inflate(context, R.layout.view_12, null));
    }

    private void getOrderList() {
        // For example, with getDatatime at 10000, a page-1 call at 10400 is dropped, while a call
        // at 11200 goes through and sets getDatatime to 11200.
        if (pageIndex == 1) {
            if (System.currentTimeMillis() - getDatatime < 1000)
                return;
            else
                getDatatime = System.currentTimeMillis();
        }
        Request<String> request = NoHttp.createStringRequest(Api.my_order_list, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        // The page is captured so the callbacks act on the page this request asked for, even if
        // pageIndex changes before the reply.
        final int page = pageIndex;
        request.add("page", page);
        // orderStatus：空表示全部
        switch (index) {
            case 0:
                request.add("orderStatus", "");
                break;
            case 1:
                request.add("orderStatus", "OS_UNPAID");
                break;
            case 2:
                request.add("orderStatus", "OS_UNUSED");
                break;
            case 3:
                request.add("orderStatus", "OS_FINISH");
                break;
            case 4:
                request.add("orderStatus", "OS_CLOSE");
                break;
        }
        // The last argument is true only while the parent's vp_content pager is showing this tab;
        // getParentFragment must be a Fragment3 or the cast throws.
        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                // The list is cleared only when the page-1 response arrives, so old rows stay
                // visible until then and remain unchanged on failure. The page is the one this
                // request asked for, whatever pageIndex has become since.
                if (page == 1)
                    orderList.clear();
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        orderList.addAll(ParseProtocol.parseOrder(jsonArray));
                    } else {
                        // A non-100 code on a later page is treated as the end of the data, and
                        // pageIndex goes back so the next load-more asks for that page again.
                        if (page == 1)
                            MyUtils.showToast(context, object.optString("message"));
                        else {
                            MyUtils.showToast(context, "已加载全部");
                            pageIndex = page - 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The empty view and the refresh layout are swapped as a pair, so exactly one of
                // them is visible after any successful reply.
                if (orderList.size() == 0) {
                    ll_nogoods.setVisibility(View.VISIBLE);
                    refresh.setVisibility(View.GONE);
                } else {
                    ll_nogoods.setVisibility(View.GONE);
                    refresh.setVisibility(View.VISIBLE);
                }
                // setData is given the same list object the adapter was built with, and
                // notifyDataSetChanged then redraws the rows.
                adapter.setData(orderList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
                // Undoes the increment from onLoadMore, so the next load-more asks for the same
                // page again; page 1 needs no rollback.
                if (page > 1) pageIndex = page - 1;
            }
        }, ((Fragment3) getParentFragment()).vp_content.getCurrentItem() == index);
    }

    @Override
    public void initData() {
        // Resets paging, then fetches page 1 subject to the one-second page-1 throttle.
        pageIndex = 1;
        getOrderList();
    }

}
