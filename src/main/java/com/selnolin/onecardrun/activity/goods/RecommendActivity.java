/*
 * Shows a paged list of reviews for a shop, optionally narrowed to one product, and filtered by a
 * rating tab. initData reads the shop and product ids and loads page 1. Pull-to-refresh reloads
 * page 1, load-more asks for the next page, and a tab click changes selectTag and reloads from
 * page 1 through select(). getRecommend reads pageIndex and selectTag when it builds each request.
 * Its success callback updates the four tab counts, appends the parsed reviews to recommendList
 * and hands that list to the adapter.
 */
package com.selnolin.onecardrun.activity.goods;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.recyl.StoreRecommendAdapter;
import com.selnolin.onecardrun.domin.Recommend;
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

public class RecommendActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Holds the 1-based page of the latest request. Refresh and tab changes set it to 1, and
     * load-more raises it by one.
     */
    private int pageIndex = 1;
    /**
     * id is sent as shopId and gid as productId.
     */
    private String id, gid;
    private List<Recommend> recommendList = new ArrayList<>();
    private StoreRecommendAdapter adapter;
    private TextView tv_s_1, tv_s_2, tv_s_3, tv_s_4;
    /**
     * Holds the index of the chosen tab, from 0 to 3. It sets both the request's type filter and
     * which tab is coloured.
     */
    private int selectTag = 0;
    private ImageView iv_collect;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_recommend_list);
        setTitlePadding();
        setTitleText("评价列表");
    }

    @Override
    public void initViews() {
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Waits 1000 ms before reloading. The refresh indicator is closed as soon as the
                // request is queued, not when the response arrives.
                new Handler().postDelayed(() -> {
                    pageIndex = 1;
                    getRecommend();
                    refreshLayout.finishRefreshing();
                }, 1000);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(() -> {
                    // pageIndex goes up before the request. The response adds to the list because
                    // only page 1 clears it, e.g. pages 1 and 2 show as one list. A page that fails
                    // or has no data takes pageIndex back, so the next pull asks for it again.
                    pageIndex++;
                    getRecommend();
                    refreshLayout.finishLoadmore();
                }, 1000);
            }
        }, true);
        RecyclerView rv_first = (RecyclerView) findViewById(R.id.rv_first_goods);
        rv_first.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new StoreRecommendAdapter(recommendList);
        rv_first.setAdapter(adapter);

        tv_s_1 = (TextView) findViewById(R.id.tv_s_1);
        tv_s_2 = (TextView) findViewById(R.id.tv_s_2);
        tv_s_3 = (TextView) findViewById(R.id.tv_s_3);
        tv_s_4 = (TextView) findViewById(R.id.tv_s_4);
        tv_s_1.setOnClickListener(this);
        tv_s_2.setOnClickListener(this);
        tv_s_3.setOnClickListener(this);
        tv_s_4.setOnClickListener(this);
    }

    @Override
    public void initData() {
        id = getIntent().getStringExtra("id");
        gid = getIntent().getStringExtra("gid");
        // A missing product extra becomes "", so productId is always sent as a string.
        if (TextUtils.isEmpty(gid)) gid = "";
        getRecommend();
    }

    public void getRecommend() {
        Request<String> mRequest = NoHttp.createStringRequest(Api.comment_list, RequestMethod.GET);
        mRequest.add("page", pageIndex);
        mRequest.add("productId", gid);
        mRequest.add("shopId", id);
        // Maps the tab to the type parameter: 0 sends "" for all reviews, 1 sends GOOD, 2 sends
        // COMMON and 3 sends BAD.
        switch (selectTag) {
            case 0: mRequest.add("type", ""); break;
            case 1: mRequest.add("type", "GOOD"); break;
            case 2: mRequest.add("type", "COMMON"); break;
            case 3: mRequest.add("type", "BAD"); break;
        }

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                // Clears before parsing, so page 1 always replaces the list. If page 1 then has a
                // non-100 code or bad JSON, the list is left empty.
                if (pageIndex == 1) recommendList.clear();
                try {
                    JSONObject object = new JSONObject(response);
                    // Only code 100 counts as success. Any other code shows the server message.
                    if (object.getInt("code") == 100) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        String totalNo = jsonObject.optString("totalNo");
                        // The counts are rewritten on every page. optString gives "" when a field
                        // is absent, so a totalNo of "12" shows as 全部（12）, while a missing one
                        // shows empty brackets.
                        tv_s_1.setText("全部（" + totalNo + "）");

                        String goodNo = jsonObject.optString("goodNo");
                        tv_s_2.setText("好评（" + goodNo + "）");

                        String commonNo = jsonObject.optString("commonNo");
                        tv_s_3.setText("中评（" + commonNo + "）");

                        String badNo = jsonObject.optString("badNo");
                        tv_s_4.setText("差评（" + badNo + "）");

                        // If commentList is missing, getJSONArray throws. The counts above are
                        // already set, and nothing is appended.
                        JSONArray jsonArray = jsonObject.getJSONArray("commentList");
                        recommendList.addAll(ParseProtocol.parseRecommend(jsonArray));
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                        if (pageIndex > 1) pageIndex--;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch as well, so the adapter gets the current list after every
                // success callback, parsed or not.
                adapter.setData(recommendList);
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // A network failure also steps back a load-more page and leaves the list
                // untouched.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_s_1:
                // Clicking the tab that is already chosen returns early, so no reload is sent.
                if (selectTag == 0) return;
                selectTag = 0;
                break;
            case R.id.tv_s_2:
                if (selectTag == 1) return;
                selectTag = 1;
                break;
            case R.id.tv_s_3:
                if (selectTag == 2) return;
                selectTag = 2;
                break;
            case R.id.tv_s_4:
                if (selectTag == 3) return;
                selectTag = 3;
                break;
        }

        select();
    }

    private void select() {
        // The chosen tab takes themeColor and the other three take #333333.
        tv_s_1.setTextColor(selectTag == 0 ? ContextCompat.getColor(mActivity, R.color.themeColor) : Color.parseColor("#333333"));
        tv_s_2.setTextColor(selectTag == 1 ? ContextCompat.getColor(mActivity, R.color.themeColor) : Color.parseColor("#333333"));
        tv_s_3.setTextColor(selectTag == 2 ? ContextCompat.getColor(mActivity, R.color.themeColor) : Color.parseColor("#333333"));
        tv_s_4.setTextColor(selectTag == 3 ? ContextCompat.getColor(mActivity, R.color.themeColor) : Color.parseColor("#333333"));

        // Restarting at page 1 lets onSucceed clear the reviews shown under the old filter.
        pageIndex = 1;
        getRecommend();
    }
}
