/*
 * Lists the user's favourites in two tabs, shops (type 0) and products (type 1), paged through
 * pageIndex with pull-to-refresh and load-more. getMyCollectGoodsList posts the tab, the stored
 * latitude and longitude, and the page. A page-1 reply replaces goodsList, later pages append to
 * it, and each reply is parsed with the parser for its tab. Switching tabs through onClick and
 * select goes back to page 1, and a reply for a tab that is no longer selected is dropped. The
 * adapter reports a row position through its callback; uncollect posts that row and removes it
 * from goodsList when the reply's code is 100.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.MyCollectionAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.GoodsItem;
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

// 我的收藏
public class MyCollectionActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView tv_1, tv_2;
    private View v_1, v_2;
    private MyCollectionAdapter adapter;
    /**
     * This is the page requested next. It is reset to 1 by refresh, by a tab switch and by the
     * code-19 return, raised by load-more, and stepped back by one when a later page fails or
     * returns a non-100 code.
     */
    private int pageIndex = 1;
    private List<GoodsItem> goodsList = new ArrayList<>();
    private int type = 0; // 0 - 店铺 / 1 - 商品

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_collection_list);
        setTitlePadding();
        setTitleText("我的收藏");
    }

    @Override
    public void initViews() {
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // pageIndex is reset at once, but the request goes out 1000 ms later;
                // finishRefreshing runs right after the request is queued, before its reply
                // arrives.
                pageIndex = 1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMyCollectGoodsList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Raised before the delayed request, e.g. from 2 to 3; the reply handlers step it
                // back to 2 if page 3 yields nothing.
                pageIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMyCollectGoodsList();
                        refreshLayout.finishLoadmore();
                    }
                }, 1000);
            }
        }, true);

        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setAdapter(adapter = new MyCollectionAdapter(mActivity,
                goodsList, new DialogCallback() {
            @Override
            public void onCallBack(int type, Object... obj) {
                // The callback's int argument is used as a row position in goodsList, not as a tab
                // type.
                uncollect(type);
            }
        }, type));

        findViewById(R.id.rl_1).setOnClickListener(this);
        findViewById(R.id.rl_2).setOnClickListener(this);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        v_1 = findViewById(R.id.v_1);
        v_2 = findViewById(R.id.v_2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (null != intent) {
            switch (requestCode) {
                // Request code 19 reloads page 1, but only when the returning screen sets a data
                // Intent.
                case 19:
                    pageIndex = 1;
                    getMyCollectGoodsList();
                    break;
            }
        }
    }

    // 取消收藏
    private void uncollect(final int position) {
        // The request goes to add_collect; the row is removed locally only when the reply's code
        // is 100, and otherwise only the reply's message is shown.
        Request<String> request = NoHttp.createStringRequest(Api.add_collect, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        if (adapter.type == 0) {
            request.add("targetType", "SHOP");
        } else {
            request.add("targetType", "PRODUCT");
        }
        // targetId is taken from the row at this position, so targetType follows the adapter's
        // type: the tab whose rows are on screen.
        final GoodsItem item = goodsList.get(position);
        request.add("targetId",item.id);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // The message is shown for every reply; optString and optInt return "" and 0
                    // for keys that are absent, so a reply with no "code" key removes nothing.
                    MyUtils.showToast(mActivity, obj.optString("message"));
                    if (obj.optInt("code") == 100) {
                        // The row sent is removed, wherever it sits when the reply arrives.
                        goodsList.remove(item);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络~");
            }
        }, true);
    }

    @Override
    public void initData() {
        getMyCollectGoodsList();
    }

    // 获取我的收藏商品列表
    private void getMyCollectGoodsList() {
        Request<String> request = NoHttp.createStringRequest(Api.my_collect_list, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        if (type == 0) {
            request.add("targetType", "SHOP");
        } else {
            request.add("targetType", "PRODUCT");
        }
        request.add("latitude", MyApplication.latitude);
        request.add("longitude", MyApplication.longitude);
        request.add("page", pageIndex);
        // Captures the tab at send time for the stale-reply check in onSucceed.
        final int sentType = type;
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                // A reply for the tab left before it came back is dropped.
                if (sentType != type) {
                    return;
                }
                try {
                    // pageIndex is read when the reply arrives, so a page-1 reply clears the list
                    // even if its code is not 100 or its JSON fails to parse.
                    if (pageIndex == 1) {
                        goodsList.clear();
                    }
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 100) {
                        JSONArray array = obj.getJSONArray("data");
                        if (type == 0) {
                            goodsList.addAll(ParseProtocol.parseCollectStore(array));
                        } else {
                            goodsList.addAll(ParseProtocol.parseGoods(array));
                        }
                    } else {
                        // A non-100 code past page 1 is shown as the end of the list. pageIndex
                        // goes back to the last page with data, as after a failure.
                        if (pageIndex == 1) {
                            MyUtils.showToast(mActivity, obj.getString("message"));
                        } else {
                            pageIndex--;
                            MyUtils.showToast(mActivity, "没有更多了");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a success, an error code or a JSON failure alike; this is where the
                // adapter learns the current tab, which uncollect then reads.
                adapter.type = type;
                adapter.setData(goodsList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // Page 1 is never stepped below 1; e.g. a failed load of page 3 leaves pageIndex
                // at 2.
                if (pageIndex > 1) {
                    pageIndex--;
                }
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_1:
                // Tapping the tab already shown returns early, so no reload is sent.
                if (type == 0)
                    return;
                type = 0;
                break;
            case R.id.rl_2:
                if (type == 1)
                    return;
                type = 1;
                break;
        }
        select();
    }

    private void select() {
        // The selected tab's text is coloured #00cc99 and the other tab's text #555555.
        tv_1.setTextColor(type == 0 ? Color.parseColor("#00cc99") : Color.parseColor("#555555"));
        tv_2.setTextColor(type == 1 ? Color.parseColor("#00cc99") : Color.parseColor("#555555"));

        v_1.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        v_2.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

        // The list is not cleared here; the old tab's rows stay on screen until the new tab's
        // page-1 reply clears and refills goodsList.
        pageIndex = 1;
        getMyCollectGoodsList();
    }
}
